// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

public class AuthCredInfo {
    private final String username, data; // any realm, plain-text password: the registrar checks only these
    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.username = username;
        this.data = data;
    }
    public String getUsername() { return username; }
    public String getData() { return data; }
}
