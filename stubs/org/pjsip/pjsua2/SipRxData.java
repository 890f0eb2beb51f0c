// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public class SipRxData {
    private final String wholeMsg;
    SipRxData(String wholeMsg) { this.wholeMsg = wholeMsg; }
    public String getWholeMsg() { return wholeMsg; }
}
