/*
 * Robolectric tests for the call screen, run against a SipService built by Robolectric and a
 * MockWebServer whose port is stored as the API host. setUp writes the flutter.-prefixed
 * preferences, starts the service with one outgoing and one incoming call, hands the activity that
 * service's binder and waits until both calls are listed. Each test then taps rows and buttons
 * through helpers that idle the main looper. It checks call state, row styling and the REST
 * requests the dispatcher recorded in sent, in order. Results arrive asynchronously, so every such
 * check goes through waitFor.
 */
package org.pjsip.pjsip.call.view

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.VibratorManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.api.ApiHelperTest
import app.call.view.TransferDialPadFragment
import app.call.view.TransferDialogFragment
import app.call.view.TransferQueuesFragment
import app.call.view.TransferUsersFragment
import app.model.ContactInfo
import app.model.Queue
import app.sip.SipActions
import java.time.Duration
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsip.SipService
import org.pjsip.pjsua2.Network
import org.pjsip.pjsua2.pjsip_inv_state
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import se.diggi.unified.R

/**
 * Every test starts from the state setUp builds: row 0 is the outgoing call to 200, row 1 is the
 * incoming call from Alice on channel ch-in, and sent is empty.
 */
@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    private lateinit var serviceController: ServiceController<SipService>
    private lateinit var controller: ActivityController<CallActivity>
    /**
     * A getter rather than a stored value, so after controller.recreate() it returns the new
     * activity instance and its new list.
     */
    private val activity get() = controller.get()
    /**
     * Synchronized because the dispatcher appends from MockWebServer's threads while the test
     * thread reads it; each entry is "METHOD path body".
     */
    private val sent = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Read afresh on each use; orEmpty turns a null call list into an empty one, so size checks
     * inside waitFor don't throw.
     */
    private val calls get() = serviceController.get().getCalls().orEmpty()
    private val list get() = activity.findViewById<ListView>(R.id.call_list_view)
    private val vibrator get() = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)

    @Before
    fun setUp() {
        server = ApiHelperTest.pbxServer()
        server.dispatcher = object : Dispatcher() {
            // Routed by path only: the two list endpoints get fixed JSON and are not recorded, and
            // every other request gets an empty object and is logged.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                // u1 has no first name: its row shows an empty initial
                "/company/users" -> MockResponse().setBody("""[{"id":"u2","firstName":"Bo","lastName":"Ek","number":"102","status":"active"},
                    {"id":"u1","firstName":"","lastName":"Ek","number":"101","status":""}]""")
                "/user/queues" -> MockResponse().setBody("""[{"name":"Support","number":"300","direct":true},{"name":"Sales","number":"301"}]""")
                else -> MockResponse().setBody("{}").also { sent += "${request.method} ${request.path} ${request.body.readUtf8()}" }
            }
        }
        // commit() writes synchronously, so the values are in place before the service is created;
        // the token expiry is one hour (3,600,000 ms) past now.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.api_host", "localhost:${server.port}")
            .putString("flutter.auth_token_key", "tok")
            .putLong("flutter.oauth_token_expires_at", System.currentTimeMillis() + 3_600_000)
            .putString("flutter.sip_connection_method", "any")
            .putString("flutter.sip_account_data", """{"pbx_account_id":"1","hostname":"pbx","port":5060,"username":"100",
                "password":"pw","srtp":"no","transport":"UDP"}""").commit()

        // Set so that ringing can vibrate; the first test expects the vibrator to run while the
        // incoming call rings and to stop once it is answered.
        Settings.System.putInt(app.contentResolver, "vibrate_when_ringing", 1)
        // The SIP service with an outgoing call (id 0) and an incoming one from the network (id 1).
        serviceController = Robolectric.buildService(SipService::class.java).create()
        val service = serviceController.get()
        service.onStartCommand(Intent(SipActions.startAction()), 0, 1)
        service.onStartCommand(Intent(SipActions.makeCallAction()).putExtra(SipActions.extraNumber(), "200"), 0, 2)
        // Waiting for the first call before the second arrives keeps the outgoing call at index 0
        // and the incoming one at index 1, which every test relies on.
        waitFor { calls.size == 1 }
        // The X-ChannelID value ch-in is the channel every expected REST path below uses.
        Network.incomingCall("sip:100@pbx", "\"Alice\" <sip:201@pbx>", "X-ChannelID: ch-in", "X-GUID: g1")
        waitFor { calls.size == 2 && calls[1].state == pjsip_inv_state.PJSIP_INV_STATE_EARLY }

        // Gives the activity this same service's binder when it binds to SipService; it must be
        // registered before the activity is built so a bind made during setup gets it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SipService::class.java), service.onBind(null))
        controller = Robolectric.buildActivity(CallActivity::class.java).setup()
        waitFor { list.adapter.count == 2 }
    }

    @After
    fun tearDown() {
        serviceController.destroy()
        server.shutdown()
    }

    /**
     * Each round runs up to 20 ms of queued main-looper work, checks the condition, then sleeps 20
     * ms of real time so background threads can post results. The condition is checked before the
     * five-second timeout assert, so success on the last round still passes.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun click(view: View) {
        // performClick returns false when no click listener is set, so unwired buttons fail here;
        // idling afterwards runs whatever the click posted.
        assertTrue(view.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(id: Int) = click(activity.findViewById<View>(id))

    /**
     * A null convertView makes the adapter inflate a new row from its current data, so each call
     * reflects the latest state rather than a recycled child.
     */
    private fun row(list: ListView, position: Int): View = list.adapter.getView(position, null, list)

    private fun tap(list: ListView, position: Int) {
        // Fires the list's item-click listener directly with the freshly built row, without layout
        // or touch events.
        list.performItemClick(row(list, position), position, position.toLong())
    }

    /**
     * Pairs the card background colour with the resource id the icon was created from, so a row
     * can be compared to, for example, color(R.color.call_active) to the mic icon.
     */
    private fun styleOf(position: Int): Pair<Int, Int> = row(list, position).let {
        it.findViewById<CardView>(R.id.call_list_item_cardView).cardBackgroundColor.defaultColor to
            shadowOf(it.findViewById<ImageView>(R.id.call_list_item_icon).drawable).createdFromResId
    }

    private fun color(id: Int) = ContextCompat.getColor(app, id)

    private fun waitForSent(count: Int) = waitFor { sent.size == count }

    private fun openTransfer(): TransferDialogFragment {
        // The dialog counts as ready only once the users and queues pages both have views and each
        // list holds the two entries the dispatcher serves.
        click(R.id.call_transfer_button)
        lateinit var dialog: TransferDialogFragment
        waitFor {
            dialog = activity.supportFragmentManager.findFragmentByTag("transfer") as TransferDialogFragment
            page<TransferUsersFragment>(dialog)?.let { users(dialog).adapter.count == 2 } == true &&
                page<TransferQueuesFragment>(dialog)?.let { queues(dialog).adapter.count == 2 } == true
        }
        return dialog
    }

    private inline fun <reified T : Fragment> page(dialog: TransferDialogFragment): T? =
        dialog.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.takeIf { it.view != null }

    private fun users(dialog: TransferDialogFragment): ListView =
        page<TransferUsersFragment>(dialog)!!.requireView().findViewById(R.id.transfer_user_list_view)

    private fun queues(dialog: TransferDialogFragment): ListView =
        page<TransferQueuesFragment>(dialog)!!.requireView().findViewById(R.id.transfer_queues_list_view)

    private fun user(list: ListView, position: Int) = list.adapter.getItem(position) as ContactInfo

    private fun queue(list: ListView, position: Int) = list.adapter.getItem(position) as Queue

    /** Taps a user so its transfer buttons show, then clicks one of them. */
    private fun transferToUser(position: Int, button: Int) {
        val users = users(openTransfer())
        tap(users, position)
        // Waits until the tap has taken effect, so the rebuilt row below shows the tapped state.
        waitFor { user(users, position).isWaiting }
        val row = row(users, position)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.user_item_buttons_layout).visibility)
        click(row.findViewById<View>(button))
    }

    @Test
    fun callsShowWithStates_selectMuteHoldAndAnswer() {
        // Row 0, the outgoing call, uses the early colour with the call-made icon.
        assertEquals(color(R.color.call_early) to R.drawable.ic_call_made_white_24dp, styleOf(0))
        // The incoming call has sent its 180, so it rings in the early state.
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, calls[1].state)
        // The ringing incoming call shows the paused colour and the plain phone icon; it keeps
        // that icon once answered.
        assertEquals(color(R.color.call_paused) to R.drawable.ic_local_phone_white_24dp, styleOf(1))

        tap(list, 1)
        waitFor { calls[1].isSelected }
        // Only the selected row shows the selection marker.
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { row(list, it).findViewById<View>(R.id.call_list_item_selected).visibility })

        assertTrue(vibrator.isVibrating)
        // Answering stops the vibration, records a "200 call" entry for that call's id in
        // Network.sent and switches the row to the active colour.
        click(R.id.call_answer_button)
        waitFor { calls[1].state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED }
        assertFalse(vibrator.isVibrating)
        assertTrue(Network.sent.contains("200 call ${calls[1].id}"))
        assertEquals(color(R.color.call_active) to R.drawable.ic_local_phone_white_24dp, styleOf(1))

        // Mute changes only the icon, to the microphone, and a second click clears it.
        click(R.id.call_mute_button)
        assertTrue(calls[1].isMuted)
        assertEquals(color(R.color.call_active) to R.drawable.ic_mic_none_white_24dp, styleOf(1))
        click(R.id.call_mute_button)
        assertFalse(calls[1].isMuted)

        click(R.id.call_hold_button)
        waitFor { calls[1].isOnHold }
        // hold is the only recorded request, so answering and muting send nothing over REST.
        assertEquals(listOf("POST /channel/ch-in/hold {}"), sent)
        assertEquals(color(R.color.call_paused) to R.drawable.ic_pause_white_24dp, styleOf(1))
    }

    @Test
    fun dialPadKeysSendDtmfForTheSelectedCall() {
        // The call is selected first because the DTMF requests go to the selected call's channel,
        // ch-in.
        tap(list, 1)
        click(R.id.call_dial_pad_button)
        val pad = activity.supportFragmentManager.findFragmentById(R.id.call_dial_pad_container)!!.requireView()
        // Clicked as 3, 0, star, 9, square, 1, 2, 8, which the assertion expects as "30*9#128",
        // with star as * and square as #, one POST per key.
        listOf(R.id.dial_button_3, R.id.dial_button_0, R.id.dial_button_star, R.id.dial_button_9, R.id.dial_button_square,
            R.id.dial_button_1, R.id.dial_button_2, R.id.dial_button_8).forEach { click(pad.findViewById<View>(it)) }
        waitForSent(8)
        assertEquals("30*9#128".map { "POST /channel/ch-in/dtmf {\"digit\":\"$it\"}" }, sent)
    }

    @Test
    fun transferDialogSendsEachTransfer() {
        tap(list, 1)
        val dialog = openTransfer()
        // u1 (101) is listed before u2 (102), the reverse of the server's order.
        assertEquals(listOf("101", "102"), (0..1).map { user(users(dialog), it).number })
        assertEquals(listOf("Support", "Sales"), (0..1).map { queue(queues(dialog), it).name })
        click(dialog.requireView().findViewById<View>(R.id.transfer_view_cancel_button))

        transferToUser(0, R.id.user_item_direct_button)
        waitForSent(1)

        // An attended transfer to 102 posts atxfer and marks the call transferred, which shows the
        // confirm button; confirming posts atxfer/transfer, clears the flag and brings sent to
        // three entries.
        transferToUser(1, R.id.user_item_attended_button)
        waitFor { calls[1].isTransferred && activity.findViewById<View>(R.id.call_transfer_confirm_button).visibility == View.VISIBLE }
        click(R.id.call_transfer_confirm_button)
        waitFor { !calls[1].isTransferred && sent.size == 3 }

        // The second attended transfer is cancelled instead, which sends a DELETE of atxfer and
        // brings sent to five entries.
        transferToUser(1, R.id.user_item_attended_button)
        waitFor { calls[1].isTransferred }
        click(R.id.call_transfer_cancel_button)
        waitFor { !calls[1].isTransferred && sent.size == 5 }

        // Row 1 is u2, whose status is active; its wait card is shown, and the wait button posts
        // waiton with the user id u2 rather than the number.
        val inCall = row(users(openTransfer()), 1)
        assertEquals(View.VISIBLE, inCall.findViewById<View>(R.id.user_item_wait_card_view).visibility)
        click(inCall.findViewById<View>(R.id.user_item_wait_button))
        waitForSent(6)

        val queueRows = queues(openTransfer()).let { q -> (0..1).map { row(q, it) } }
        // Sales has no direct field, so its direct card is hidden; Support's direct button
        // transfers to its number, 300.
        assertEquals(View.GONE, queueRows[1].findViewById<View>(R.id.queue_item_direct_cardView).visibility)
        click(queueRows[0].findViewById<View>(R.id.queue_item_direct_button))
        waitForSent(7)

        val pager = openTransfer().requireView().findViewById<ViewPager>(R.id.transfer_view_pager)
        // Moving to the third page makes the pager create the dial pad, which the wait then
        // fetches from the current transfer dialog.
        pager.currentItem = 2
        lateinit var pad: View
        waitFor { page<TransferDialPadFragment>(activity.supportFragmentManager.findFragmentByTag("transfer") as TransferDialogFragment)?.view?.also { pad = it } != null }
        // Keys 5 and 5 followed by direct transfer the typed number 55; afterwards the pad's
        // transfer buttons are expected to be invisible.
        listOf(R.id.dial_button_5, R.id.dial_button_5, R.id.dial_pad_direct_button).forEach { click(pad.findViewById<View>(it)) }
        waitForSent(8)
        assertEquals(View.INVISIBLE, pad.findViewById<View>(R.id.dial_pad_transfer_buttons_layout).visibility)

        assertEquals(listOf(
            "POST /channel/ch-in/transfer {\"exten\":\"101\"}",
            "POST /channel/ch-in/atxfer {\"exten\":\"102\"}", "POST /channel/ch-in/atxfer/transfer {}",
            "POST /channel/ch-in/atxfer {\"exten\":\"102\"}", "DELETE /channel/ch-in/atxfer {}",
            "POST /channel/ch-in/waiton/u2 {}",
            "POST /channel/ch-in/transfer {\"exten\":\"300\"}",
            "POST /channel/ch-in/transfer {\"exten\":\"55\"}"), sent)
    }

    @Test
    fun rotationKeepsTheDialPadAndClosesTheTransferDialog() {
        tap(list, 1)
        click(R.id.call_dial_pad_button)
        openTransfer()
        // The dial pad fragment is restored in its container and still sends DTMF for ch-in, but
        // the transfer dialog does not come back.
        controller.recreate()
        waitFor { list.adapter.count == 2 }
        val pad = activity.supportFragmentManager.findFragmentById(R.id.call_dial_pad_container)!!.requireView()
        click(pad.findViewById<View>(R.id.dial_button_7))
        waitForSent(1)
        assertEquals(listOf("POST /channel/ch-in/dtmf {\"digit\":\"7\"}"), sent)
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("transfer"))
    }

    @Test
    fun transferListsKeepOneSelected() {
        tap(list, 1)
        val dialog = openTransfer()
        val users = users(dialog)
        val queues = queues(dialog)
        // Each pair is a position and the expected flags after tapping it in both lists: 0 gives
        // [true, false], 1 moves the mark to [false, true], and tapping 1 again clears it to
        // [false, false].
        for ((position, expected) in listOf(0 to listOf(true, false), 1 to listOf(false, true), 1 to listOf(false, false))) {
            tap(users, position)
            tap(queues, position)
            waitFor { (0..1).map { user(users, it).isWaiting } == expected && (0..1).map { queue(queues, it).isSelected } == expected }
        }
    }

    @Test
    fun hangingUpTheLastCallClosesTheScreen() {
        // With one call left after the first hangup the screen stays open; the second hangup
        // empties the service's list and the activity finishes.
        tap(list, 0)
        click(R.id.call_hangup_button)
        waitFor { list.adapter.count == 1 }
        assertFalse(activity.isFinishing)
        click(R.id.call_hangup_button)
        waitFor { activity.isFinishing }
        assertTrue(calls.isEmpty())
    }
}
