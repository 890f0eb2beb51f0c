// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final pjsip_status_code code;
    private final long expiration;
    OnRegStateParam(pjsip_status_code code, long expiration) { this.code = code; this.expiration = expiration; }
    public pjsip_status_code getCode() { return code; }
    public long getExpiration() { return expiration; }
}
