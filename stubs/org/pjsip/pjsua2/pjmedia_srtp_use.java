// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public enum pjmedia_srtp_use {
    PJMEDIA_SRTP_DISABLED(0), PJMEDIA_SRTP_OPTIONAL(1), PJMEDIA_SRTP_MANDATORY(2);
    private final int value;
    pjmedia_srtp_use(int value) { this.value = value; }
    public final int swigValue() { return value; }
}
