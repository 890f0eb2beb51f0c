// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public enum pjsua_stun_use {
    PJSUA_STUN_USE_DEFAULT(0);
    private final int value;
    pjsua_stun_use(int value) { this.value = value; }
    public final int swigValue() { return value; }
}
