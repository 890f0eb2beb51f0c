// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public enum pj_qos_type {
    PJ_QOS_TYPE_VOICE(3);
    private final int value;
    pj_qos_type(int value) { this.value = value; }
    public final int swigValue() { return value; }
}
