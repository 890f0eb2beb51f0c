// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public class AccountIpChangeConfig {
    private boolean hangupCalls;
    public boolean getHangupCalls() { return hangupCalls; }
    public void setHangupCalls(boolean v) { hangupCalls = v; }
    private long reinviteFlags;
    public long getReinviteFlags() { return reinviteFlags; }
    public void setReinviteFlags(long v) { reinviteFlags = v; }
}
