// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Not part of pjsua2: the far end, played by a test or the start example. It delivers what the
 * network does through the account's and call's own callbacks, and keeps what the stack sent
 * ("REGISTER <uri> <transport> expires=<s>", "INVITE <uri>", "<code> call <id>", "BYE call <id>").
 */
public final class Network {
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    static void sent(String message) { sent.add(message); }

    /**
     * An INVITE to the account toUri (e.g. "sip:100@pbx") from fromUri (e.g. "\"Alice\" <sip:200@pbx>")
     * with extra header lines ("X-GUID: ab"); returns its call id.
     */
    public static int incomingCall(String toUri, String fromUri, String... headers) {
        Endpoint ep = Endpoint.instance();
        ep.expect(pjsua_state.PJSUA_STATE_RUNNING);
        Account account = ep.accounts.stream().filter(a -> toUri.equals(a.idUri())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no account " + toUri));
        int id = ep.newCallId();
        StringBuilder msg = new StringBuilder("INVITE " + account.idUri() + " SIP/2.0\r\n")
                .append("From: ").append(fromUri).append(";tag=").append(id).append("\r\n")
                .append("To: <").append(account.idUri()).append(">\r\nCall-ID: call-").append(id).append("\r\n");
        for (String header : headers) msg.append(header).append("\r\n");
        msg.append("Content-Length: 0\r\n\r\n");
        ep.incoming.put(id, fromUri);
        ep.post(() -> account.onIncomingCall(new OnIncomingCallParam(id, new SipRxData(msg.toString()))));
        return id;
    }

    /** The called party answers an outgoing call. */
    public static void remoteAnswer(Call call) { call.moveTo(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED); }

    /** The far end hangs up. */
    public static void remoteHangup(Call call) { call.moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED); }
}
