// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public enum pjsua_ipv6_use {
    PJSUA_IPV6_DISABLED(0), PJSUA_IPV6_ENABLED(1);
    private final int value;
    pjsua_ipv6_use(int value) { this.value = value; }
    public final int swigValue() { return value; }
}
