// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_RINGING(180), PJSIP_SC_OK(200), PJSIP_SC_UNAUTHORIZED(401), PJSIP_SC_BUSY_HERE(486);
    private final int value;
    pjsip_status_code(int value) { this.value = value; }
    public final int swigValue() { return value; }
}
