// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public class Version {
    private final String full;
    Version(String full) { this.full = full; }
    public String getFull() { return full; }
}
