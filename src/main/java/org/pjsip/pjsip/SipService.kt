/*
 * Runs a SIP softphone as an Android service on top of the pjsua2 native library. It loads the
 * library, builds and starts an Endpoint with one pair of transports, registers one SipAccount,
 * and drives ringing, notifications and call audio. Control arrives through onStartCommand
 * actions, network changes, bound clients via LocalBinder, and callbacks such as onRegState,
 * onIncomingCall and endCall. The fields started, endpoint, account, regState, retryCount and
 * retryFlag are shared by these paths. startPjsip must run before addAccount, because the
 * transport IDs the account uses are created there, and stopPjsip resets the retry state for the
 * next start.
 */
package org.pjsip.pjsip

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import audio.AudioServiceProvider

import app.sip.AudioFocusManager
import app.sip.SipAccount
import app.sip.SipAccountData
import app.sip.SipActions
import app.sip.SipCall
import app.sip.SipEventListener

import call.CallManager

import app.service.NetworkChangeReceiver
import app.service.SipSettings
import app.service.activeNetworkType

import org.pjsip.pjsip.call.view.CallActivity
import org.pjsip.pjsua2.AudDevManager
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pj_qos_type
import org.pjsip.pjsua2.pjsip_status_code
import org.pjsip.pjsua2.pjsip_transport_type_e
import org.pjsip.pjsua2.pjsua_state

import se.zalvanix.unified.AppApplication

class SipService : BackgroundService(), SipActions, CallManager.CallStateListener {

    /**
     * Built from the shared action-key prefix plus the class's simple name, so these logs carry
     * the same prefix as the other SIP components.
     */
    private val TAG = "${SipActions.actionKeys.tagPrefix()}${SipService::class.java.simpleName}"


    /**
     * Null until startPjsip creates it; pjsuaState treats a missing endpoint as PJSUA_STATE_NULL.
     */
    private var endpoint: Endpoint? = null
    /**
     * Created by addAccount and nulled by removeAccount; while it is non-null, startSip
     * re-registers it instead of creating a new one.
     */
    private var account: SipAccount? = null
    private var listener: SipEventListener? = null
    /**
     * Filled only on the first startSip, from the intent or from SipSettings; account data passed
     * by later start intents is ignored while this is set.
     */
    private var accountData: SipAccountData? = null
    private var callAudio: AudioFocusManager? = null
    private var callManager: CallManager? = null
    private var vibrator: Vibrator? = null
    private var ringtoneUri: Uri? = null
    private var ringtone: Ringtone? = null
    private var audioManager: AudioManager? = null
    private var sipSettings: SipSettings? = null

    private val channelId = "softphone_channel_id"
    private val channelName = "Softphone"
    /**
     * Set only after libStart succeeds and cleared in stopPjsip. It keeps startPjsip and stopPjsip
     * from running twice, and it tells the network callback whether to re-register or do a full
     * start.
     */
    private var started = false
    /**
     * Both IDs stay -1 until createTransports runs, and also stay -1 whenever transportCreate is
     * reached with a null endpoint.
     */
    private var transportIdV6: Int = -1
    private var transportId: Int = -1
    /**
     * Reset to 2 on a successful registration and in stopPjsip, so each run allows two retries
     * before the service stops itself.
     */
    private var retryCount: Int = 2 //registration retries left
    /**
     * Starts false, which matches addAccount's first registration on transportIdV6 with IPv6
     * disabled; each failed registration flips it.
     */
    private var retryFlag: Boolean = false //Flag used to switch between ipv6 or ipv4
    /**
     * -1 means not registered or failed, 0 means a registration or retry is pending, and 1 means
     * registered with a positive expiration. The value reaches the listener through onRegState.
     */
    private var regState: Int = -1

    private val binder = LocalBinder()
    /**
     * Delay, vibrate and pause lengths in milliseconds; vibrate() loops from index 0 or plays the
     * pattern once.
     */
    private val vibrationPattern = longArrayOf(0, 1000, 1000)

    /**
     * Returns PJSUA_STATE_NULL when there is no endpoint, so callers can test one state instead of
     * checking for null.
     */
    private val pjsuaState: pjsua_state
        get() = endpoint?.libGetState() ?: pjsua_state.PJSUA_STATE_NULL

    /**
     * An empty network name is ignored. On a wifi-only setting with a non-WIFI network, pjsip is
     * stopped but the service keeps running. Otherwise an already started library only refreshes
     * its registration, and a stopped one goes through a full startSip.
     */
    private val networkCallback = object : NetworkChangeReceiver() {
        override fun onNetworkChanged(activeNetwork: String) {
            if (activeNetwork.isNotEmpty()) {
                val allowedConnection = sipSettings?.getConnectionMethod()
                if (activeNetwork != "WIFI" && allowedConnection == "wifi"){
                    execute { stopPjsip() }
                } else if (started){
                    try {
                        // Re-register on network change
                        account?.setRegistration(true)
                    } catch (e: Exception) {
                        // regState changes here without a report, so the listener sees -1 only on
                        // a later report.
                        Log.e(TAG, "startSip setRegistration: ${e.printStackTrace()}")
                        regState = -1
                    }
                } else {
                    // Null data makes startSip reuse the data it already holds or load the stored
                    // account from SipSettings.
                    startSip(null)
                }


            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // All setup runs through execute, so fields such as audioManager, sipSettings and vibrator
        // stay null until this block finishes; the rest of the class uses safe calls for that
        // reason.
        execute {
            //Stop the service if the native library fails to load.
            if (loadNativeLibrary()) {
                createNotificationChannel()
                initCallManager()
                callAudio = AudioFocusManager(this, AudioServiceProvider.getAudioManager(this))
                networkCallback.register(this)
                audioManager = AudioServiceProvider.getAudioManager(this)
                sipSettings = SipSettings.getOrCreate(this)
                try {
                    // If this throws, ringtoneUri stays null and startRingtone logs instead of
                    // playing.
                    ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI
                } catch (e: SecurityException) {
                    Log.e(TAG, " onCreate - loadNativeLibraries SecurityException: $e")
                }
                // API 31 and later go through VibratorManager; older versions use the legacy
                // service with a safe cast, so vibrator may still be null.
                vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                    vibratorManager.defaultVibrator
                } else {
                    getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }
                listener = SipEventListener(this)
            }else {
                stopService()
            }
        }
    }

    /**
     * Returns false only for UnsatisfiedLinkError; any other error from loadLibrary propagates to
     * the caller.
     */
    private fun loadNativeLibrary(): Boolean {
        return try {
            System.loadLibrary("pjsua2")
            Log.i(TAG, "PJSIP pjsua2 loaded")
            true
        } catch (error: UnsatisfiedLinkError) {
            Log.e(TAG, "Error while loading PJSIP pjsua2 native library", error)
            false
        }
    }

    override fun onDestroy() {
        // stopPjsip is queued through execute, while the network callback and call manager are
        // released at once, before super.onDestroy.
        execute { stopPjsip() }
        networkCallback.unregister(this)
        callManager?.release()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Actions are handled inside execute. A null intent or a missing action is ignored, and an
        // unknown action matches no branch.
        execute {
            if (intent == null) return@execute
            val action = intent.action ?: return@execute

            when (action) {
                SipActions.actionKeys.startAction() -> {
                    // The extra may be absent; startSip then falls back to the stored account
                    // data.
                    val data = intent.getParcelableExtra<SipAccountData>(SipActions.actionKeys.accountDataKey())
                    startSip(data)
                }
                SipActions.actionKeys.stopAction() -> stopService()
                SipActions.actionKeys.reportAction() -> reportRegState()
                SipActions.actionKeys.restartAction() -> handleRestartIntent(intent)
                SipActions.actionKeys.placeCallAction() -> placeOutgoingCall(intent)
                SipActions.actionKeys.toggleSpeakerAction() -> toggleSpeaker()
                SipActions.actionKeys.hangupAction() -> hangupCalls()
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it has been killed.
        return START_NOT_STICKY
    }

    /**
     * Forwards call-count changes from CallManager straight to the event listener.
     */
    override fun onCallCountChanged(count: Int) {
        listener?.onCallCount(count)
    }

    fun getActiveCallId(): Int {
        // Returns -1 when the call manager has not been created.
        return callManager?.activeCallId() ?: -1
    }
    fun getListener(): SipEventListener? {
        return listener
    }

    fun getCall(id: Int): SipCall? {
        return account?.findCall(id)
    }

    fun getCalls(): List<SipCall>? {
        return account?.getCalls()
    }

    fun getCallAudio(): AudioFocusManager? {
        return callAudio
    }

    /**
     * Bound clients call getService to reach this instance directly, which works only for callers
     * in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): SipService = this@SipService

    }

    @SuppressLint("MissingPermission")
    private fun placeOutgoingCall(intent: Intent?) {
        intent ?: return
        val number = intent.getStringExtra(SipActions.actionKeys.numberKey()).orEmpty()
        val name = intent.getStringExtra(SipActions.actionKeys.nameKey()).orEmpty()


        val call = account?.makeCall(number, name)
        if (call != null) {
            listener?.onCallCreated(call.id,number)
            // bringToFront is false because launchCallActivity opens the call screen on the next
            // line.
            showCallNotification(call,false)
            launchCallActivity()
            if (callManager?.hasPendingCall() == true){
                callManager?.setAudioActive(true)
            }

        }
    }

    private fun hangupCalls() {
        // Each hangup is wrapped on its own, so one failing call does not stop the rest from being
        // hung up.
        account?.getCalls()?.forEach {
            try {
                it.hangup(CallOpParam())
            } catch (e: Exception) {
                Log.e(TAG, "hangupCalls: ${e.localizedMessage}")
            }
        }
    }

    fun isSpeakerOn(): Boolean {
        return audioManager?.isSpeakerphoneOn ?: false
    }

    fun endCall(){
        // Teardown order: drop the foreground notification, give up audio focus, deactivate call
        // audio and stop ringing. The last step schedules a check that may stop the whole service
        // five seconds later.
        stopForegroundService()
        callAudio?.abandonFocus()
        callManager?.setAudioActive(false)
        stopRinging()
        scheduleStopCheck()
    }

    fun onIncomingCall(call: SipCall) {
        // bringToFront is true, so the call screen is started together with the foreground
        // notification.
        showCallNotification(call,true)
        if (callManager?.hasPendingCall() == true){
            callManager?.setAudioActive(true)
        }
    }

    fun onRegState(accountId: Int, prm: OnRegStateParam) {
        // Events that arrive while the library is NULL or CLOSING, for example during stopPjsip,
        // are dropped.
        val state = pjsuaState
        if (state == pjsua_state.PJSUA_STATE_NULL || state == pjsua_state.PJSUA_STATE_CLOSING) return
        Log.i(TAG, "onRegState: \n accountId: $accountId \n stateCode: ${prm.code}")
        Log.i(TAG, "onRegState: SIP STATE: ${pjsuaState}")

        val expirationTime = prm.expiration

        if (prm.code != pjsip_status_code.PJSIP_SC_OK) {
            regState = -1
            //Retry registration, switching between the ipv6 and ipv4 transports
            if (retryCount > 0) {
                // Trace from a fresh start: the first failure leaves retryCount at 1 with
                // retryFlag true, the second leaves 0 with retryFlag false, and the third stops
                // the service with regState -1.
                retryCount--
                regState = 0
                retryFlag = !retryFlag
                execute { updateAccountConfig() }
            } else {
                //Out of retries, stop the service
                execute { stopService() }
            }
        } else {
            retryCount = 2
            // An OK response with expiration 0 is reported as not registered.
            regState = if (expirationTime > 0) 1 else -1
        }
        // Reported on every path, so the listener sees 0 during a retry and -1 before the service
        // stops.
        reportRegState()
    }

    /**
     * Writes the transport ID and the IPv6 flag into the account's own data, then rebuilds an
     * AccountConfig from that data and passes it to modify. Any exception is only logged.
     */
    private fun updateAccountConfig() {
        try {
            //Set Transport
            if (account != null) {
                // retryFlag true selects transportId and false selects transportIdV6.
                account?.getAccountData()?.setTransportId(if (retryFlag) transportId else transportIdV6)
            }

            //Update Ipv6 Flag
            account?.getAccountData()?.setIpv6Enabled(retryFlag)


            //Modify Account (This will update the config)
            if (account != null) {
                account?.modify(account?.getAccountData()?.toAccountConfig())
            }


        } catch (e: Exception) {
            Log.e(TAG, "Modify Account Fail ${e.printStackTrace()}")
        }
    }


    /**
     * Builds a new Ringtone from the stored URI on every call and plays it; errors are logged and
     * ringing continues silently.
     */
    private fun startRingtone(callCount: Int) {
        try {
            if (ringtoneUri != null) {
                ringtone = RingtoneManager.getRingtone(this, ringtoneUri)
                ringtone?.play()
            } else {
                Log.e(TAG, " mRingToneUriStandard was null")
            }
        } catch (exception: java.lang.Exception) {
            Log.e(TAG, "Error startRingTone: ${exception.printStackTrace()}")
        }
    }

    /**
     * With at most one call the pattern repeats from index 0 until cancelled; with more calls a
     * repeat index of -1 buzzes once. The amplitude array lines up with the pattern: silent delay,
     * default-strength vibration, silent pause. Versions before API 26 use the legacy call with
     * the same repeat rule.
     */
    private fun vibrate(callCount: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val effect = if (callCount <= 1) {
                VibrationEffect.createWaveform(vibrationPattern, intArrayOf(0, VibrationEffect.DEFAULT_AMPLITUDE, 0), 0)
            } else {
                VibrationEffect.createWaveform(vibrationPattern, -1)
            }
            vibrator?.vibrate(effect)
        } else {
            vibrator?.vibrate(vibrationPattern, if (callCount <= 1) 0 else -1)
        }
    }

    // Vibrates and/or plays the ringtone depending on the ringer mode and the number of calls
    fun startRinging() {
        // No calls means no ringing. A null audioManager gives a null ringer mode, which takes the
        // non-normal branch.
        val callCount = account?.getCallCount() ?: 0
        if (callCount > 0) {
            val ringerMode = audioManager?.ringerMode
            // Normal mode with vibrate_when_ringing: vibrate, and also play the ringtone for a
            // single call. Without that setting, a single call rings only, and several calls fall
            // through to one buzz. Vibrate mode always vibrates. Silent mode vibrates once only
            // when more than one call exists.
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                // System setting read directly, with 0 when it is absent.
                if (Settings.System.getInt(contentResolver, "vibrate_when_ringing", 0) == 1) {
                    vibrate(callCount)
                    if (callCount > 1) return
                    startRingtone(callCount)
                    return
                }
                if (callCount <= 1) {
                    startRingtone(callCount)
                    return
                }
            } else if (ringerMode != AudioManager.RINGER_MODE_VIBRATE && callCount <= 1) {
                return
            }
            vibrate(callCount)
        }
    }

    fun stopRinging() {
        // Exceptions from stopping the ringtone are swallowed so that endCall's teardown
        // continues.
        vibrator?.cancel()
        try {
            if (ringtone?.isPlaying == true) ringtone?.stop()
        } catch (e: Exception) {
        }
    }

    fun setActivity(activity: Activity) {
        callManager?.setActivity(activity)
    }

    /**
     * Creates the CallManager only once, with this service as context and as listener, then
     * attaches and registers it.
     */
    private fun initCallManager() {
        if (callManager == null) {
            callManager = CallManager.create(this, this)
        }
        callManager?.attach()
        callManager?.register()
    }


    private fun showCallNotification(call: SipCall, bringToFront: Boolean) {
        // The same intent backs the full-screen notification and, when bringToFront is set, the
        // direct activity start.
        val intent = Intent(this, CallActivity::class.java).apply { flags = FLAG_ACTIVITY_NEW_TASK }

        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(channelName)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(true)
            .setFullScreenIntent(pendingIntent, true)
            .build()

        // A fixed ID, so each call notification replaces the previous one instead of stacking.
        startForeground(567431, notification)


        if (bringToFront) startActivity(intent)

    }

    private fun launchCallActivity() {
        val intent = Intent(this, CallActivity::class.java)
        intent.flags = FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun handleRestartIntent(intent: Intent?) {
        // Only a true extra schedules the stop check; a missing extra counts as false.
        val restart = intent?.getBooleanExtra(SipActions.actionKeys.restartKey(), false) == true
        if (restart) scheduleStopCheck()
    }

    private fun scheduleStopCheck() {
        // After 5000 ms the service stops only if the app is in the background and the account
        // reports no calls. A null account makes hasCalls() == false evaluate false, so the
        // service keeps running.
        executeDelayed({
            if (AppApplication.background) {
                if (account?.hasCalls() == false) stopService()
            }
        }, 5000L)
    }

    private fun reportRegState() {
        listener?.onRegState(regState)
    }


    private fun startSip(accountData: SipAccountData?) {
        //Stop the service if user is on wifi only, and logs in on cellular
        val allowedConnection = sipSettings?.getConnectionMethod()
        // The stored setting is lowercase "wifi", while the active network name is compared to
        // "WIFI".
        if (activeNetworkType != "WIFI" && allowedConnection == "wifi"){
            execute { stopService() }
            return
        }


        //Nothing to do while the library is closing
        if (pjsuaState == pjsua_state.PJSUA_STATE_CLOSING) return

        //Load the stored account data if none was passed

        if (this.accountData == null) {
            if (accountData == null) {
                loadAccountData()
            } else {
                this.accountData = accountData
            }
        }


        if (this.accountData != null) {
            // The return value is not checked; when the library is already started, the existing
            // endpoint is reused.
            startPjsip()
            if (account == null) {
                addAccount()
            } else {
                // Re-register the existing account
                try {
                    account?.setRegistration(true)
                } catch (e: Exception) {
                    Log.e(TAG, "startSip setRegistration: ${e.printStackTrace()}")
                    regState = -1
                }
            }
        } else {
            // Without account data there is nothing to register, so the service stops itself.
            stopService()
        }
    }

    private fun loadAccountData() {
        accountData = sipSettings?.getSipAccount()
    }

    /**
     * Returns false when already started or when any step throws; true only after libStart. The
     * order is libCreate, config, libInit, transports, then libStart. A thread must be registered
     * with the library before it calls into it, so the worker thread and the main thread are both
     * registered.
     */
    private fun startPjsip(): Boolean {
        if (started) {
            return false
        }
        try {
            endpoint = Endpoint()
            endpoint!!.libCreate()
            endpoint?.libRegisterThread(Thread.currentThread().name)
            Handler(Looper.getMainLooper()).post(Runnable {
                try {
                    endpoint?.libRegisterThread(Thread.currentThread().name)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })

            val epConfig = EpConfig()
            //Get Version Code
            val appVersion: Int = try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                     // On API 28 and later, longVersionCode is truncated to Int; a lookup failure
                     // gives -1.
                     packageInfo.longVersionCode.toInt()
                else
                    packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                -1
            }

            Log.i("PJSIPVERSION", endpoint?.libVersion()?.full.toString())

            //Set User Agent
            epConfig.uaConfig.userAgent = "[Android: $appVersion] - [Pjsua2: ${endpoint?.libVersion()?.full}] - [User: ${accountData?.getUsername()}]"

            epConfig.uaConfig.threadCnt = 2

            //Set Media Config
            val mediaConfig = epConfig.medConfig
            // Media and log settings must be set on EpConfig before libInit, which reads them when
            // the library initialises.
            mediaConfig.hasIoqueue = true
            mediaConfig.clockRate = 8000

            mediaConfig.quality = 4
            mediaConfig.ecOptions = 1
            mediaConfig.ecTailLen = 200
            mediaConfig.threadCnt = 2


            //Log Settings
            val logConfig = epConfig.logConfig
            logConfig.consoleLevel = 10
            logConfig.level = 10


            endpoint?.libInit(epConfig)

            //Create Transport
            createTransports()

            endpoint?.libStart()
            Log.i(TAG, "PJSIP Started")
            listener?.onPjsipStarted(true)
            started = true
            return true
        } catch (e: Exception) {
            Log.e(TAG, "PJSIP Failed to START: ${e.printStackTrace()}")
            // Deleting the endpoint destroys the half-started library, so the next start creates
            // it anew.
            endpoint?.delete()
            endpoint = null
            started = false
        }
        return false
    }

    /**
     * Both transports share one TransportConfig, with voice QoS and the account's port, or 5060
     * when no data is present. The lower-transport string selects the pair, and any unknown value
     * falls back to TCP.
     */
    private fun createTransports() {
        //Create Transport
        val transportConfig = TransportConfig()
        transportConfig.qosType = pj_qos_type.PJ_QOS_TYPE_VOICE
        transportConfig.port = accountData?.getPort() ?: 5060L
        val transport = accountData?.getLowerTransport()

        when (transport) {
            "tcp" -> {
                transportIdV6 = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP6, transportConfig) ?: -1
                transportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, transportConfig) ?: -1
            }
            "tls" -> {
                transportIdV6 = endpoint?.transportCreate(
                    pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportConfig
                ) ?: -1
                transportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS6, transportConfig) ?: -1
            }
            "udp" -> {
                transportIdV6 = endpoint?.transportCreate(
                    pjsip_transport_type_e.PJSIP_TRANSPORT_UDP6, transportConfig
                ) ?: -1
                transportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig) ?: -1
            }
            else -> {
                transportIdV6 = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP6, transportConfig) ?: -1
                transportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, transportConfig) ?: -1
            }
        }


    }

    /**
     * With no data, -1 is reported and the service stops. Otherwise the first registration always
     * uses transportIdV6 with IPv6 disabled, which matches retryFlag false in updateAccountConfig.
     * A register exception turns the pending 0 into -1, and the state is reported on every path.
     */
    private fun addAccount() {
        if (accountData == null) {
            regState = -1
            listener?.onRegState(regState)
            Log.e(TAG, "addAccount Account data null")
            stopService()
            return
        }
        regState = 0
        accountData?.setIpv6Enabled(false)
        accountData?.setTransportId(transportIdV6)
        account = SipAccount(this, accountData!!)
        try {
            account!!.register()
            Log.i(TAG, "addAccount Account created")
        } catch (e: Exception) {
            Log.e(TAG, "addAccount FAIL: ${e.printStackTrace()}")
            regState = -1
        }
        listener?.onRegState(regState)
    }

    /**
     * The account is removed before libDestroy because it is owned by the endpoint. Retry counters
     * and regState are reset so the next startPjsip begins fresh. If any step throws, started
     * stays true and the resets are skipped.
     */
    private fun stopPjsip() {
        if (!started) {
            return
        }

        try {
            removeAccount()
            endpoint?.libDestroy()
            endpoint?.delete()
            Log.i(TAG, "PJSIP Stopped")
            started = false
            listener?.onPjsipStarted(false)
            retryCount = 2
            regState = -1
            retryFlag = false
        } catch (e: Exception) {
            Log.e(TAG, "PJSIP Failed to STOP: ${e.printStackTrace()}")
        }
    }

    private fun removeAccount() {
        if (account != null) {
            try {
                // Nulling the account makes the next startSip create a new one through addAccount.
                account?.delete()
                account = null
                Log.i(TAG, "Account removed")
                listener?.onRegState(-1)
            } catch (e: Exception) {
                val msg = e.message
                Log.e(TAG, "Error while removing account $msg \n ${e.printStackTrace()}")
            }
        }
    }

    private fun stopService() {
        // Once no client is bound, the system destroys the service, and onDestroy then stops
        // pjsip.
        stopSelf()
    }

    private fun createNotificationChannel() {
        // Channels exist only on API 26 and later; creating a channel with an existing ID does not
        // create a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun stopForegroundService() {
        // Passing true also removes the ongoing call notification.
        stopForeground(true)
    }

    fun toggleSpeaker() {
        // With the speaker off this yields true; with a null audioManager it yields false. Speaker
        // on sets MODE_NORMAL, speaker off sets MODE_IN_COMMUNICATION, and the listener gets the
        // state read back from the manager.
        val newSpeakerOn = !(audioManager?.isSpeakerphoneOn ?: true)

        audioManager?.isSpeakerphoneOn = newSpeakerOn
        audioManager?.mode = if (newSpeakerOn) {
            AudioManager.MODE_NORMAL
        } else {
            AudioManager.MODE_IN_COMMUNICATION
        }

        listener?.onSpeakerChanged(audioManager?.isSpeakerphoneOn ?: false)

        if (!newSpeakerOn){
            // When the speaker is turned off, call audio is re-activated if a held call exists.
            if (callManager?.hasHeldCall() == true){
                callManager?.setAudioActive(true)
            }
        }
    }

    /**
     * Returns null before startPjsip has created the endpoint.
     */
    fun getAudDevManager(): AudDevManager? {
        return endpoint?.audDevManager()
    }


}
