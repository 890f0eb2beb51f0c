// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public class UaConfig {
    private String userAgent;
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String v) { userAgent = v; }
    private long threadCnt;
    public long getThreadCnt() { return threadCnt; }
    public void setThreadCnt(long v) { threadCnt = v; }
}
