// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;
    public long getPort() { return port; }
    public void setPort(long v) { port = v; }
    private pj_qos_type qosType;
    public pj_qos_type getQosType() { return qosType; }
    public void setQosType(pj_qos_type v) { qosType = v; }
}
