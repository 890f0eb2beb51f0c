// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

/** A call; each state change is reported through onCallState (active audio through onCallMediaState) on the worker. */
public class Call {
    private final Account account;
    private volatile int id;
    private volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private String remoteUri = "";
    private volatile AudioMedia audio;

    public Call(Account acc) { this(acc, -1); }
    /** Binds to a call the stack already has, such as an incoming INVITE. */
    public Call(Account acc, int callId) {
        account = acc;
        id = callId;
        String from = callId < 0 ? null : acc.endpoint().incoming.remove(callId);
        if (from != null) {
            remoteUri = from;
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            acc.endpoint().calls.put(callId, this);
        }
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        Endpoint ep = account.endpoint();
        ep.expect(pjsua_state.PJSUA_STATE_RUNNING);
        if (id >= 0) throw new IllegalStateException("call already made");
        id = ep.newCallId();
        remoteUri = dstUri;
        ep.calls.put(id, this);
        Network.sent("INVITE " + dstUri);
        moveTo(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }
    /** 1xx: early; 2xx: confirmed; 3xx and above: disconnected. */
    public void answer(CallOpParam prm) {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY)
            throw new IllegalStateException("no incoming call to answer");
        int code = prm.getStatusCode().swigValue();
        Network.sent(code + " call " + id);
        moveTo(code < 200 ? pjsip_inv_state.PJSIP_INV_STATE_EARLY
                : code < 300 ? pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED : pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }
    public void hangup(CallOpParam prm) {
        if (!isActive()) throw new IllegalStateException("call not active");
        Network.sent("BYE call " + id);
        moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }
    public CallInfo getInfo() {
        if (id < 0) throw new IllegalStateException("call not made");
        return new CallInfo(id, state, remoteUri);
    }
    public int getId() { return id; }
    public boolean isActive() { return id >= 0 && state != pjsip_inv_state.PJSIP_INV_STATE_NULL && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED; }
    public AudioMedia getAudioMedia(int medIdx) {
        AudioMedia media = audio;
        if (media == null) throw new IllegalStateException("no active audio media");
        return media;
    }

    public void onCallState(OnCallStateParam prm) {}
    public void onCallMediaState(OnCallMediaStateParam prm) {}

    /** Each change and its callbacks run on the worker; the actor waits for them. A disconnected call frees its id. */
    void moveTo(pjsip_inv_state next) {
        Endpoint ep = account.endpoint();
        ep.run(() -> {
            if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) return;
            state = next;
            audio = next == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ? new AudioMedia() : audio;
            if (next == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                audio = null;
                ep.calls.remove(id, this);
            }
            onCallState(new OnCallStateParam());
            if (next == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) onCallMediaState(new OnCallMediaStateParam());
        });
    }
}
