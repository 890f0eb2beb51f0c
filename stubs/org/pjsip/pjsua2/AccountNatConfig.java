// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private boolean iceEnabled;
    public boolean getIceEnabled() { return iceEnabled; }
    public void setIceEnabled(boolean v) { iceEnabled = v; }
    private pjsua_stun_use mediaStunUse;
    public pjsua_stun_use getMediaStunUse() { return mediaStunUse; }
    public void setMediaStunUse(pjsua_stun_use v) { mediaStunUse = v; }
    private pjsua_stun_use sipStunUse;
    public pjsua_stun_use getSipStunUse() { return sipStunUse; }
    public void setSipStunUse(pjsua_stun_use v) { sipStunUse = v; }
}
