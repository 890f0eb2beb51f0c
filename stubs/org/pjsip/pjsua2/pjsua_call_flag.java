// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public enum pjsua_call_flag {
    PJSUA_CALL_UPDATE_CONTACT(2), PJSUA_CALL_REINIT_MEDIA(16);
    private final int value;
    pjsua_call_flag(int value) { this.value = value; }
    public final int swigValue() { return value; }
}
