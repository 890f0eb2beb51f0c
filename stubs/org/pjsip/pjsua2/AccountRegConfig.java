// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri;
    public String getRegistrarUri() { return registrarUri; }
    public void setRegistrarUri(String v) { registrarUri = v; }
    private long timeoutSec = 300;
    public long getTimeoutSec() { return timeoutSec; }
    public void setTimeoutSec(long v) { timeoutSec = v; }
}
