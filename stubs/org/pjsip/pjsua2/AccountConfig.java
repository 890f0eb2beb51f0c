// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

/**
 * Holds an account's settings; an unset id URI reads back as null here, unlike pjsua2, which gives
 * an empty string.
 */
public class AccountConfig {
    private String idUri;
    public String getIdUri() { return idUri; }
    public void setIdUri(String v) { idUri = v; }
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountMediaConfig mediaConfig = new AccountMediaConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();
    private final AccountIpChangeConfig ipChangeConfig = new AccountIpChangeConfig();
    public AccountRegConfig getRegConfig() { return regConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
    public AccountMediaConfig getMediaConfig() { return mediaConfig; }
    public AccountNatConfig getNatConfig() { return natConfig; }
    public AccountIpChangeConfig getIpChangeConfig() { return ipChangeConfig; }
}
