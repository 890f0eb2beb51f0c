// Stand-in for PJSIP's pjsua2 Java binding (its native SIP stack cannot run here).
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The library: its state, transports, accounts and live calls; callbacks run on its own worker thread. */
public class Endpoint {
    private static volatile Endpoint instance;
    private volatile pjsua_state state = pjsua_state.PJSUA_STATE_NULL;
    private ScheduledExecutorService worker;
    private volatile Thread workerThread;
    private final List<pjsip_transport_type_e> transports = new ArrayList<>();
    private final AudDevManager audDevManager = new AudDevManager();
    final List<Account> accounts = new CopyOnWriteArrayList<>();
    final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    final Map<Integer, String> incoming = new ConcurrentHashMap<>(); // call id -> From of an INVITE not yet taken by a Call
    private int nextCallId;

    public Endpoint() { instance = this; }
    public static Endpoint instance() { return instance; }

    public void libCreate() {
        expect(pjsua_state.PJSUA_STATE_NULL);
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            workerThread = new Thread(r, "pjsua worker");
            workerThread.setDaemon(true);
            return workerThread;
        });
        state = pjsua_state.PJSUA_STATE_CREATED;
    }
    public void libInit(EpConfig cfg) { expect(pjsua_state.PJSUA_STATE_CREATED); state = pjsua_state.PJSUA_STATE_INIT; }
    public void libStart() { expect(pjsua_state.PJSUA_STATE_INIT); state = pjsua_state.PJSUA_STATE_RUNNING; }
    public pjsua_state libGetState() { return state; }
    public void libRegisterThread(String name) { if (state == pjsua_state.PJSUA_STATE_NULL) throw new IllegalStateException("library not created"); }
    public Version libVersion() { return new Version("2.14.1"); }
    public AudDevManager audDevManager() { return audDevManager; }

    public synchronized int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) {
        if (state != pjsua_state.PJSUA_STATE_INIT && state != pjsua_state.PJSUA_STATE_RUNNING) throw new IllegalStateException("library not initialised");
        transports.add(type);
        return transports.size() - 1;
    }
    synchronized pjsip_transport_type_e transport(int id) {
        if (id < 0 || id >= transports.size()) throw new IllegalArgumentException("invalid transport id " + id);
        return transports.get(id);
    }

    /** Hangs up every call (reported as usual), then ends the worker once its queued callbacks ran. */
    public void libDestroy() {
        state = pjsua_state.PJSUA_STATE_CLOSING;
        for (Call call : calls.values()) call.moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        accounts.clear();
        synchronized (this) { transports.clear(); }
        state = pjsua_state.PJSUA_STATE_NULL;
        if (worker != null) worker.shutdown();
    }
    public void delete() { if (instance == this) instance = null; }

    void expect(pjsua_state wanted) { if (state != wanted) throw new IllegalStateException("pjsua state " + state); }
    void post(Runnable r) { worker.execute(r); }
    /** A reply from the network: after a round trip. */
    void reply(Runnable r) { worker.schedule(r, 50, TimeUnit.MILLISECONDS); }
    /** Runs r on the worker and waits for it, or at once when already there (a callback acting, as in pjsua). */
    void run(Runnable r) {
        if (Thread.currentThread() == workerThread) { r.run(); return; }
        try {
            worker.submit(r).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
    synchronized int newCallId() {
        while (calls.containsKey(nextCallId) || incoming.containsKey(nextCallId)) nextCallId = (nextCallId + 1) % 32;
        int id = nextCallId;
        nextCallId = (id + 1) % 32;
        return id;
    }
}
