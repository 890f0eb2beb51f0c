/*
 * Binds to SipService and registers a CallListener. On every call event it re-reads the service's
 * call list into the adapter, so calls is a snapshot that only refreshCalls replaces. Button
 * handlers and the CallActionListener methods choose a target through selectedCall. They act
 * either directly through pjsua2 (answer, hangup, mute) or through ApiHelper on pbxExecutor, keyed
 * by the call's channelId. PBX results update the call's flags and then post refreshCalls back to
 * the UI thread. onCreate sets up the views before binding, because onServiceConnected calls
 * refreshCalls, which uses adapter and the transfer buttons.
 */
package org.pjsip.pjsip.call.view

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import app.api.ApiHelper
import app.api.CallActionListener
import app.call.view.CallListAdapter
import app.call.view.DialPadFragment
import app.call.view.TransferDialPadFragment
import app.call.view.TransferDialogFragment
import app.call.view.TransferQueuesFragment
import app.call.view.TransferUsersFragment
import app.sip.CallListener
import app.sip.SipCall
import java.util.concurrent.Executors
import org.pjsip.pjsip.SipService
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_status_code
import se.diggi.unified.R

/**
 * The call screen. The buttons act on the selected call (or the only one); it closes when no call
 * is left. PBX requests run one at a time, in the order they are made, on one background thread.
 */
class CallActivity : FragmentActivity(), CallActionListener {
    private val logTag = CallActivity::class.java.simpleName

    /**
     * This is null until the service is bound and again after it disconnects. While it is null,
     * refreshCalls does nothing.
     */
    private var sipService: SipService? = null
    /**
     * The list stays empty until the first refresh, so actions tapped before binding find no call.
     */
    private var calls: List<SipCall> = emptyList()
    private lateinit var apiHelper: ApiHelper
    private lateinit var adapter: CallListAdapter
    private lateinit var confirmButton: Button
    private lateinit var cancelButton: Button
    private var dialPad: DialPadFragment? = null
    private var transferDialog: TransferDialogFragment? = null
    /**
     * A single thread keeps PBX requests in order, so a hold never overtakes an earlier transfer.
     * It is shut down in onDestroy.
     */
    private val pbxExecutor = Executors.newSingleThreadExecutor()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // This cast works only for the in-process local binder that SipService returns.
            val service = (binder as SipService.LocalBinder).getService()
            sipService = service
            service.setActivity(this@CallActivity)
            refreshCalls()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            sipService = null
        }
    }

    /**
     * Any call event, whatever its payload, triggers a full refresh. Registration and speaker
     * events are ignored.
     */
    private val callListener = object : CallListener() {
        override fun onCallDisconnected(state: Int) {
            refreshCalls()
        }

        override fun onRegistrationStatus(state: Int) {
        }

        override fun onSpeakerChanged(status: Boolean) {
        }

        override fun onCallCreate(state: Int) {
            refreshCalls()
        }

        override fun onCallInit(state: Int) {
            refreshCalls()
        }

        override fun onCallStateChanged(id: Int) {
            refreshCalls()
        }

        override fun onCallCount(count: Int) {
            refreshCalls()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.call_activity)
        // A dial pad that the system re-created after a configuration change is the one shown.
        dialPad = supportFragmentManager.findFragmentById(R.id.call_dial_pad_container) as? DialPadFragment

        // A missing host becomes an empty string before it is passed to ApiHelper.
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        apiHelper = ApiHelper.create(this, prefs.getString("flutter.api_host", "") ?: "", prefs)

        adapter = CallListAdapter(this)
        val listView: ListView = findViewById(R.id.call_list_view)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val tapped = adapter.getItem(position)
            // Selection is exclusive: the tapped call is matched by identity and every other call
            // is cleared. Tapping the second of three calls leaves only that one selected.
            calls.forEach { it.isSelected = it === tapped }
            refreshCalls()
        }

        confirmButton = findViewById(R.id.call_transfer_confirm_button)
        cancelButton = findViewById(R.id.call_transfer_cancel_button)
        confirmButton.setOnClickListener { endAttendedTransfer(true) }
        cancelButton.setOnClickListener { endAttendedTransfer(false) }
        findViewById<Button>(R.id.call_answer_button).setOnClickListener { answer() }
        findViewById<Button>(R.id.call_hangup_button).setOnClickListener { hangup() }
        findViewById<Button>(R.id.call_mute_button).setOnClickListener { toggleMute() }
        findViewById<Button>(R.id.call_hold_button).setOnClickListener { toggleHold() }
        findViewById<Button>(R.id.call_speaker_button).setOnClickListener { sipService?.toggleSpeaker() }
        findViewById<Button>(R.id.call_dial_pad_button).setOnClickListener { toggleDialPad() }
        findViewById<Button>(R.id.call_transfer_button).setOnClickListener { showTransferDialog() }

        // Events that arrive before the service connects reach refreshCalls while sipService is
        // null and are dropped. The refresh in onServiceConnected then picks up the current calls.
        callListener.register(this)
        bindService(Intent(this, SipService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        callListener.unregister(this)
        unbindService(connection)
        // shutdown accepts no new PBX requests but lets the queued ones run.
        pbxExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * Reads the calls again from the service and redraws them; with none left the screen closes.
     */
    private fun refreshCalls() {
        val service = sipService ?: return
        calls = service.getCalls().orEmpty()
        // When no call is left, the screen closes. This also happens if the service connects while
        // it has no calls.
        if (calls.isEmpty()) {
            finish()
            return
        }
        adapter.updateCalls(calls)
        // Confirm and cancel show only while the selected call has an attended transfer in
        // progress.
        val transferred = if (selectedCall()?.isTransferred == true) View.VISIBLE else View.GONE
        confirmButton.visibility = transferred
        cancelButton.visibility = transferred
    }

    /**
     * Returns the flagged call, else the only call when there is exactly one. With two or more
     * calls and none flagged it returns null, and every action that relies on it does nothing.
     */
    private fun selectedCall(): SipCall? = calls.firstOrNull { it.isSelected } ?: calls.singleOrNull()

    /**
     * Answers the selected ringing call, else the first one. An incoming call rings in the early
     * state once its 180 is sent.
     */
    private fun answer() {
        val ringing = calls.filter { it.state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING || it.state == pjsip_inv_state.PJSIP_INV_STATE_EARLY }
        // With two ringing calls and the second selected, the second is answered; with none
        // selected, the first is answered.
        val call = ringing.firstOrNull { it.isSelected } ?: ringing.firstOrNull() ?: return
        try {
            val op = CallOpParam()
            op.statusCode = pjsip_status_code.PJSIP_SC_OK
            call.answer(op)
            // Ringing stops only when answer did not throw.
            sipService?.stopRinging()
        } catch (e: Exception) {
            Log.e(logTag, "answer: ${e.localizedMessage}")
        }
        refreshCalls()
    }

    private fun hangup() {
        val call = selectedCall() ?: return
        try {
            call.hangup(CallOpParam())
        } catch (e: Exception) {
            Log.e(logTag, "hangup: ${e.localizedMessage}")
        }
        refreshCalls()
    }

    private fun toggleMute() {
        val call = selectedCall() ?: return
        // The setter starts or stops the microphone locally; no PBX request is made.
        call.isMuted = !call.isMuted
        refreshCalls()
    }

    private fun toggleHold() {
        val call = selectedCall() ?: return
        // The target state is worked out on the UI thread. isOnHold changes only when the PBX
        // reports success; otherwise the refresh redraws the old state.
        val hold = !call.isOnHold
        pbxExecutor.execute {
            if (apiHelper.holdCall(hold, call.channelId)) {
                call.isOnHold = hold
            }
            runOnUiThread { refreshCalls() }
        }
    }

    private fun toggleDialPad() {
        // dialPad tracks whether a dial pad is shown, so it is cleared when the fragment is
        // removed and set when it is added.
        val current = dialPad
        if (current != null) {
            supportFragmentManager.beginTransaction().remove(current).commit()
            dialPad = null
        } else {
            val fragment = DialPadFragment(this)
            supportFragmentManager.beginTransaction().replace(R.id.call_dial_pad_container, fragment).commit()
            dialPad = fragment
        }
    }

    /**
     * The dialog opens with empty lists; the users and queues fill in once the PBX has answered.
     */
    private fun showTransferDialog() {
        // Without a selected call, for example two calls with neither chosen, no dialog opens.
        selectedCall() ?: return
        val usersFragment = TransferUsersFragment(mutableListOf(), this)
        val queuesFragment = TransferQueuesFragment(emptyList(), this)
        // All three pages get this activity as their listener, so a choice made on any page comes
        // back through the CallActionListener methods below.
        val dialog = TransferDialogFragment(listOf(usersFragment, queuesFragment, TransferDialPadFragment(this)))
        dialog.show(supportFragmentManager, "transfer")
        transferDialog = dialog
        pbxExecutor.execute {
            // Both lookups run one after the other on the PBX thread, and the results reach the
            // dialog in a single UI update.
            val users = apiHelper.getUsers()
            val queues = apiHelper.getQueues()
            runOnUiThread {
                usersFragment.updateUsers(users.toMutableList())
                queuesFragment.updateQueues(queues)
            }
        }
    }

    private fun dismissTransferDialog() {
        // dismissAllowingStateLoss lets the dismissal go ahead even after the activity has saved
        // its state.
        transferDialog?.dismissAllowingStateLoss()
        transferDialog = null
    }

    private fun transfer(number: String) {
        val call = selectedCall() ?: return
        dismissTransferDialog()
        // false asks for a direct transfer, while transferAttended passes true.
        pbxExecutor.execute { apiHelper.transferCall(false, call.channelId, number) }
    }

    private fun endAttendedTransfer(confirm: Boolean) {
        val call = selectedCall() ?: return
        pbxExecutor.execute {
            // Confirming or cancelling clears isTransferred only when the PBX accepts it. The next
            // refresh then hides the confirm and cancel buttons.
            val done = if (confirm) apiHelper.confirmAttendedTransfer(call.channelId)
            else apiHelper.cancelAttendedTransfer(call.channelId)
            if (done) {
                call.isTransferred = false
            }
            runOnUiThread { refreshCalls() }
        }
    }

    override fun onDigitDialed(digit: String) {
        val call = selectedCall() ?: return
        // DTMF digits go to the PBX by channel id, not through the SIP stack.
        pbxExecutor.execute { apiHelper.sendDtmf(call.channelId, digit) }
    }

    override fun transferDirect(number: String) {
        transfer(number)
    }

    override fun transferAttended(number: String) {
        val call = selectedCall() ?: return
        dismissTransferDialog()
        pbxExecutor.execute {
            // isTransferred is set only on success, and refreshCalls then shows the confirm and
            // cancel buttons.
            if (apiHelper.transferCall(true, call.channelId, number)) {
                call.isTransferred = true
            }
            runOnUiThread { refreshCalls() }
        }
    }

    override fun transferWait(userId: String) {
        val call = selectedCall() ?: return
        dismissTransferDialog()
        pbxExecutor.execute { apiHelper.waitOnUser(call.channelId, userId) }
    }

    /**
     * This takes the same path as transferDirect: a direct transfer of the selected call.
     */
    override fun onTransferToNumber(number: String) {
        transfer(number)
    }
}
