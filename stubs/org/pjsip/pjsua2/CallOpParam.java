// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode;
    public pjsip_status_code getStatusCode() { return statusCode; }
    public void setStatusCode(pjsip_status_code v) { statusCode = v; }
}
