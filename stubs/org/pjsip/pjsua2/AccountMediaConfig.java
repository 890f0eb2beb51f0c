// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private pjmedia_srtp_use srtpUse;
    public pjmedia_srtp_use getSrtpUse() { return srtpUse; }
    public void setSrtpUse(pjmedia_srtp_use v) { srtpUse = v; }
    private pjsua_ipv6_use ipv6Use;
    public pjsua_ipv6_use getIpv6Use() { return ipv6Use; }
    public void setIpv6Use(pjsua_ipv6_use v) { ipv6Use = v; }
}
