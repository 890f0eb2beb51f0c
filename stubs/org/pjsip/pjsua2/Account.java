// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

/** A SIP account; the registrar's answers reach onRegState on the stack's worker thread. */
public class Account {
    private static int nextId;
    private int id = -1;
    private AccountConfig config;
    private Endpoint endpoint;

    public void create(AccountConfig cfg) {
        endpoint = Endpoint.instance();
        endpoint.expect(pjsua_state.PJSUA_STATE_RUNNING);
        config = cfg;
        id = nextId++;
        endpoint.accounts.add(this);
        register(true);
    }
    public void modify(AccountConfig cfg) { config = cfg; register(true); }
    public void setRegistration(boolean renew) { register(renew); }
    public void delete() {
        if (endpoint != null) endpoint.accounts.remove(this);
        id = -1;
        config = null;
    }
    public int getId() { return id; }
    Endpoint endpoint() { return endpoint; }
    String idUri() { return config.getIdUri(); }

    public void onIncomingCall(OnIncomingCallParam prm) {}
    public void onRegState(OnRegStateParam prm) {}

    /** Sends a REGISTER (expires 0 to unregister): 200 when the first credential has a user name and a password, else 401. */
    private void register(boolean renew) {
        if (config == null) throw new IllegalStateException("account not created");
        AccountRegConfig reg = config.getRegConfig();
        long expires = renew ? reg.getTimeoutSec() : 0;
        int transportId = config.getSipConfig().getTransportId();
        String transport = transportId < 0 ? "any" : endpoint.transport(transportId).name();
        AuthCredInfoVector creds = config.getSipConfig().getAuthCreds();
        boolean auth = !creds.isEmpty() && !creds.get(0).getUsername().isEmpty() && !creds.get(0).getData().isEmpty();
        Network.sent("REGISTER " + reg.getRegistrarUri() + " " + transport + " expires=" + expires);
        OnRegStateParam prm = auth || !renew ? new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, expires)
                : new OnRegStateParam(pjsip_status_code.PJSIP_SC_UNAUTHORIZED, 0);
        endpoint.reply(() -> onRegState(prm));
    }
}
