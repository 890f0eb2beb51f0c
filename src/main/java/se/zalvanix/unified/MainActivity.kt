/*
 * Hosts the Flutter UI and exposes one MethodChannel through which Dart asks for permissions, the
 * push token, the device location, SIP actions and geofence changes. configureFlutterEngine builds
 * the channel, and its handler sends each method name to a private helper. Some helpers answer
 * through the Result right away. Others answer later by invoking named callback methods back on
 * the same channel, for example after onRequestPermissionsResult runs or when the SIP call
 * listener fires. SIP and geofence work runs on new threads that hand off to SipServiceController
 * or to LocationBackgroundService through intent actions. The call-state listener is registered
 * when SIP starts and unregistered in stopSip or onStop, with isListening tracking which state it
 * is in.
 */
package se.zalvanix.unified

import android.Manifest.permission
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.Window
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.sip.CallListener
import app.sip.SipAccountData
import app.sip.SipServiceController
import app.service.PermissionPrefs
import app.service.SipSettings
import app.service.hasBackgroundLocationPermission
import app.service.hasLocationPermission
import app.service.hasRecordAudioPermission
import app.service.isAndroid10OrLater
import app.service.isAndroid11OrLater
import app.service.isAndroid6OrLater
import app.service.isAndroid9
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import org.json.JSONObject
import geofencing.GeofenceItem
import repository.Repository
import se.diggi.unified.R
import se.zalvanix.unified.geofence.LocationBackgroundService

class MainActivity : FlutterActivity() {

    /**
     * The application's shared Repository, set in configureFlutterEngine; addGeofence and
     * removeGeofence reply false while it is null.
     */
    private var geofenceManager: Repository? = null
    /**
     * Keeps a per-permission "first time asking" flag, so a custom dialog and its system request
     * are only offered while that flag is still true.
     */
    private var permissionHelper: PermissionPrefs? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Used both to receive Dart calls and to push the callback methods below; the send helpers use
     * a safe call, so they do nothing before configureFlutterEngine has set it.
     */
    private var methodChannel: MethodChannel? = null
    /**
     * True while callStateListener is registered. It is only read and written inside the two
     * synchronized methods, because registration happens on background threads and unregistration
     * on the main thread.
     */
    private var isListening = false
    private lateinit var sipSettings: SipSettings
    /**
     * The Dart side must open a MethodChannel with exactly this name, or no calls reach the
     * handler.
     */
    private val channelName = "plugins.flutter.io.methods/"
    /**
     * Request codes pick the branch in onRequestPermissionsResult. Only the contact and location
     * codes have a branch there, so a microphone grant is only seen the next time
     * checkMicrophonePermission runs.
     */
    private val contactPermissionRequestCode = 501
    private val locationRequestCode = 502
    private val microphoneRequestCode = 503
    private val overlayRequestCode = 503

    private val tag: String = MainActivity::class.java.simpleName

    // Callbacks
    private val contactPermissionCallback: String =
            "contactPermissionRequestCallback"
    /**
     * The token arrives asynchronously, so it is pushed to Dart through this method rather than
     * through the Result of platformMethodPushNotificationRequest.
     */
    private val firebaseTokenCallback: String =
            "firebaseTokenRequestCallback"
    /**
     * Carries the background-location status after each location permission request.
     */
    private val locationAlwaysCallback: String =
            "locationAlwaysCallback"
    private val userLocationCallback: String =
        "userLocationCallback"
    /**
     * Carries the integer state from CallListener.onRegistrationStatus unchanged.
     */
    private val sipRegStatusCallback: String =
        "sipRegStatusCallback"
    private val speakerCallback: String = "speakerCallback"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // sipSettings is lateinit, and startSip in onResume reads it, so it has to be assigned
        // here.
        sipSettings = SipSettings.getOrCreate(this)

        // Initiate location manager
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Initiate Repository manager
        geofenceManager = (application as AppApplication).repository

        // Initiate sharedPreferences
        permissionHelper = PermissionPrefs(this)

        // The channel is bound to this engine's binary messenger; calls from Dart arrive on the
        // main thread.
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)

        // The token, location, SIP and geofence-service branches never use result; their data, if
        // any, comes back later through the callback methods.
        methodChannel?.setMethodCallHandler { call, result ->
            // This method is invoked on the main thread.
            when (call.method) {

                "platformMethodContactsPermissionRequest" -> {
                    requestContactsPermission(result)
                }
                "platformMethodLocationPermissionRequest" -> {
                    requestLocationPermission(result)
                }
                "platformMethodHasLocationPermission" -> {
                    // Answers synchronously with the background-location check, without asking the
                    // user for anything.
                    result.success(hasBackgroundLocationPermission())
                }
                "platformMethodPushNotificationRequest" -> {
                    fetchFcmToken()
                }
                "platformMethodSipAccountStatus" -> {
                    showSipAccountStatus()
                }
                "platformMethodStartSip" -> {
                    // The "sip" argument is a JSON string. If it is absent, nothing happens here;
                    // onResume uses startSip(null) for its own path.
                    val sipAccountJsonString = call.argument<String>("sip")
                    if (sipAccountJsonString != null) {
                        startSip(sipAccountJsonString)
                    }
                }
                "platformMethodStartGeofence" -> {
                    startGeofenceService()
                }
                "platformMethodStopGeofence" -> {
                    stopGeofenceService()
                }
                "platformMethodAddGeofence" -> {
                    // The "geo" argument is a JSON object string that addGeofence parses; if it is
                    // absent, the reply is false.
                    val geofenceString = call.argument<String>("geo")
                    if (geofenceString != null) {
                        addGeofence(geofenceString, result)
                    } else {
                        result.success(false)
                    }
                }
                "platformMethodLocationTrackerUpdated" -> {
                    restartLocationTracker()
                }
                "platformMethodRemoveGeofence" -> {
                    // "geoId" holds just the geofence id to match, not JSON.
                    val geofenceString = call.argument<String>("geoId")
                    if (geofenceString != null) {
                        removeGeofence(geofenceString, result)
                    } else {
                        result.success(false)
                    }
                }
                "platformMethodMicrophonePermission" -> {
                    checkMicrophonePermission(result)
                }
                "platformMethodMakeSipCall" -> {
                    val number = call.argument<String>("number")
                    if (number != null) {
                        // A missing display name becomes an empty string; a missing number drops
                        // the call entirely.
                        val displayName = call.argument<String>("displayName")
                        makeSipCall(number, displayName ?: "")
                    }
                }
                "platformMethodStopSip" -> {
                    stopSip()
                }
                "platformMethodToggleSpeaker" -> {
                    toggleSpeaker()
                }
                "platformMethodCheckSoftphonePermissions" -> {
                    checkSoftphonePermissions()
                }
                "platformMethodGetUserLocation" -> {
                    getUserLocation()
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        // Unregistering here stops registration and speaker events from being pushed while the
        // activity is not visible; startSip in onResume registers the listener again.
        unregisterCallStateListener()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume and passes a null account to SipServiceController.updateAccount,
        // unlike the channel path, which needs a JSON account carrying pbx_account_id.
        startSip(null)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // ---------------------------------------------------------------------------------------------
    // ----------------------------- Permissions --------------
    // ---------------------------------------------------------------------------------------------

    private fun requestLocationPermission(result: MethodChannel.Result?) {

        // Only an existing background grant gives true here. Every other path replies false once
        // it has finished, and may first show a dialog and start a system request whose outcome
        // reaches Dart later through locationAlwaysCallback.
        if (hasBackgroundLocationPermission()) {
            result?.success(true)
            return
        }

        // From Android 11, background location has to be asked for after foreground location, in a
        // separate request, so this branch works in two steps: first fine and coarse location,
        // then background alone.
        if (isAndroid11OrLater()) {

            // The request is skipped only when all three rationale checks are true; if any of them
            // is false, the first-time checks below decide.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permission.ACCESS_FINE_LOCATION
                ) &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permission.ACCESS_COARSE_LOCATION
                ) &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permission.ACCESS_BACKGROUND_LOCATION
                )
            ) {
                // Nothing is requested while a rationale should be shown
            } else {
                // The flags are cleared only when the user confirms the dialog. After "No thanks"
                // they stay true, so the dialog is offered again on the next call.
                if (permissionHelper?.isFirstTimeAsking(permission.ACCESS_FINE_LOCATION) == true
                        || permissionHelper?.isFirstTimeAsking(permission.ACCESS_COARSE_LOCATION) == true) {
                    showLocationForegroundDialog  {
                        // Location permission has not been granted yet. Request it directly.
                        permissionHelper?.setFirstTimeAsking(permission.ACCESS_FINE_LOCATION, false)
                        permissionHelper?.setFirstTimeAsking(permission.ACCESS_COARSE_LOCATION, false)
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(
                                permission.ACCESS_FINE_LOCATION,
                                permission.ACCESS_COARSE_LOCATION
                            ),
                            locationRequestCode
                        )
                    }
                } else if (permissionHelper?.isFirstTimeAsking(permission.ACCESS_BACKGROUND_LOCATION) == true) {
                    // Reached once the foreground flags are cleared. For example, the first call
                    // shows the foreground dialog; after that grant, onRequestPermissionsResult
                    // offers the background dialog; a later call comes here only if the background
                    // flag is still true.
                    showBackgroundLocationAndroid11Dialog {
                        // Location permission has not been granted yet. Request it directly.
                        permissionHelper?.setFirstTimeAsking(permission.ACCESS_BACKGROUND_LOCATION, false)
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(
                                permission.ACCESS_BACKGROUND_LOCATION
                            ),
                            locationRequestCode
                        )
                    }
                }
            }
        } else if (isAndroid10OrLater()) {
            // On Android 10, fine and background location are requested together in one system
            // prompt, so a single dialog covers both.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permission.ACCESS_FINE_LOCATION
                ) &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permission.ACCESS_BACKGROUND_LOCATION
                )
            ) {
                // Nothing is requested while a rationale should be shown
            } else {
                if (permissionHelper?.isFirstTimeAsking(permission.ACCESS_FINE_LOCATION) == true
                        || permissionHelper?.isFirstTimeAsking(permission.ACCESS_BACKGROUND_LOCATION) == true) {
                    showBackgroundLocationDialog {
                        // Location permission has not been granted yet. Request it directly.
                        permissionHelper?.setFirstTimeAsking(permission.ACCESS_FINE_LOCATION, false)
                        permissionHelper?.setFirstTimeAsking(permission.ACCESS_BACKGROUND_LOCATION, false)
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(
                                permission.ACCESS_FINE_LOCATION,
                                permission.ACCESS_BACKGROUND_LOCATION
                            ),
                            locationRequestCode
                        )
                    }
                }
            }
        } else {
            // Below Android 10 there is no separate background permission, so only fine location
            // is requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            permission.ACCESS_FINE_LOCATION
                    )
            ) {
                // Nothing is requested while a rationale should be shown
            } else {
                val requestFineLocationPermission = permissionHelper?.isFirstTimeAsking(permission.ACCESS_FINE_LOCATION)

                if (requestFineLocationPermission == true) {
                    showBackgroundLocationDialog {
                        // Location permission has not been granted yet. Request it directly.
                        permissionHelper?.setFirstTimeAsking(permission.ACCESS_FINE_LOCATION, false)
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(
                                permission.ACCESS_FINE_LOCATION
                            ),
                            locationRequestCode
                        )
                    }
                }
            }
        }

        // Replies false even when a request is now pending. For example, on Android 11 the first
        // call replies false, and locationAlwaysCallback later sends false after the foreground
        // grant and then the background result.
        result?.success(false)
    }

    private fun requestContactsPermission(result: MethodChannel.Result) {

        // Only WRITE_CONTACTS is checked, although READ_CONTACTS is requested alongside it.
        val alreadyGranted = (ContextCompat.checkSelfPermission(this, permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)

        if (alreadyGranted) {
            result.success(true)
        } else {
            // Replies false before asking; the real outcome goes to Dart through
            // contactPermissionCallback from onRequestPermissionsResult.
            result.success(false)
            val requestWriteContactsPermission = permissionHelper?.isFirstTimeAsking(permission.WRITE_CONTACTS)

            if (requestWriteContactsPermission == true) {
                // Unlike the location flow, the flag is cleared before the dialog appears, so
                // choosing "No thanks" means this dialog is never offered again.
                permissionHelper?.setFirstTimeAsking(permission.WRITE_CONTACTS, false)

                showContactPermissionDialog {
                        // Contacts permission has not been granted yet. Request it directly.
                        ActivityCompat.requestPermissions(
                                this,
                                arrayOf(
                                        permission.WRITE_CONTACTS,
                                        permission.READ_CONTACTS
                                ),
                                contactPermissionRequestCode
                        )
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ------------- Check Microphone permission -------------
    // ---------------------------------------------------------------------------------------------
    private fun checkMicrophonePermission(result: MethodChannel.Result?) : Boolean {
        // Returns and replies true only when the permission is already held; every other path
        // returns and replies false, so a fresh grant becomes visible only on a later call.
        if (hasRecordAudioPermission()) {
            result?.success(true)
            return true
        } else {
            var requestPermission = false
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permission.RECORD_AUDIO
                )
            ) {
                // Nothing is requested while a rationale should be shown
            } else {
                // The system request is made only on the first ask; after that the user has to
                // grant the permission elsewhere.
                requestPermission =
                    permissionHelper?.isFirstTimeAsking(permission.RECORD_AUDIO) == true

                if (requestPermission) {
                    permissionHelper?.setFirstTimeAsking(
                        permission.RECORD_AUDIO,
                        false
                    )
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            permission.RECORD_AUDIO
                        ),
                        microphoneRequestCode
                    )
                }
            }


            // result is null when called from placeSipCall or checkSoftphonePermissions; those
            // callers only use the return value, or ignore it.
            if (requestPermission) {
                result?.success(false)
                return false
            }
        }

        result?.success(false)
        return false
    }

    // ---------------------------------------------------------------------------------------------
    // ------------- Check Overlay permission (Draw over other apps) -------------
    // ---------------------------------------------------------------------------------------------
    private fun requestOverlayPermission() {
        // Settings.canDrawOverlays exists from API 23, hence the version guard. The grant itself
        // happens on the system settings screen this intent opens.
        if (isAndroid6OrLater() && !Settings.canDrawOverlays(this)) {
            val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(
                    "package:" + this.packageName
            )
            )

            startActivityForResult(intent, overlayRequestCode)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ----------------------------- Callbacks --------------
    // ---------------------------------------------------------------------------------------------

    private fun sendContactPermissionResult(status: Boolean) {
        methodChannel?.invokeMethod(contactPermissionCallback, status)
    }

    private fun sendLocationAlwaysResult(status: Boolean) {
        methodChannel?.invokeMethod(locationAlwaysCallback, status)
    }

    /**
     * Every dialog in this file works the same way. It cannot be cancelled, so only its two
     * buttons close it. The positive button dismisses it and then runs onConfirm. "No thanks" only
     * dismisses it, so nothing further is sent to Dart.
     */
    private fun showBackgroundLocationAndroid11Dialog(onConfirm: () -> Unit) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.location_background_android11_dialog)

        val updateSettingsButton = dialog.findViewById<Button>(R.id.updateSettingsButton)
        updateSettingsButton.setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }

        val noThanksButton = dialog.findViewById<Button>(R.id.noThanksButton)
        noThanksButton.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * Same pattern as above, using the contact permission layout; onConfirm starts the contacts
     * request.
     */
    private fun showContactPermissionDialog(onConfirm: () -> Unit) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.contact_permission_dialog)

        val okButton = dialog.findViewById<Button>(R.id.okButton)
        okButton.setOnClickListener {
                dialog.dismiss()
                onConfirm()
        }

        val noThanksButton = dialog.findViewById<Button>(R.id.noThanksButton)
        noThanksButton.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * Shown on Android 11 and later before the foreground-only location request; its positive
     * button has the okButton id.
     */
    private fun showLocationForegroundDialog(onConfirm: () -> Unit) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.location_foreground_android11_dialog)

        val updateSettingsButton = dialog.findViewById<Button>(R.id.okButton)
        updateSettingsButton.setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }

        val noThanksButton = dialog.findViewById<Button>(R.id.noThanksButton)
        noThanksButton.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }


    /**
     * Shared by the Android 10 path, which asks for fine plus background location, and the older
     * path, which asks for fine location only.
     */
    private fun showBackgroundLocationDialog(onConfirm: () -> Unit) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.location_background_dialog)

        val okButton = dialog.findViewById<Button>(R.id.okButton)
        okButton.setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }

        val noThanksButton = dialog.findViewById<Button>(R.id.noThanksButton)
        noThanksButton.setOnClickListener { dialog.dismiss() }


        dialog.show()
    }

    // ---------------------------------------------------------------------------------------------
    // ----------------------------- Push Notifications --------------
    // ---------------------------------------------------------------------------------------------
    private fun fetchFcmToken() {

        // The token is fetched asynchronously. On failure the completion listener only logs, so
        // Dart receives no callback.
        try {
            FirebaseMessaging.getInstance()
                    .token
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.w(tag, "Fetching FCM registration token failed", task.exception)
                            return@addOnCompleteListener
                        }

                        // Get new FCM registration token
                        val token = task.result

                        // A null or blank token is not forwarded.
                        if (token != null && !token.isBlank())
                            methodChannel?.invokeMethod(firebaseTokenCallback, token)
                    }
        } catch (e: IOException) {
            Log.e(tag, "fetchFCMToken ERROR: " + e.message)
            e.printStackTrace()
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ------------- SIP -------------
    // ---------------------------------------------------------------------------------------------

    private fun showSipAccountStatus() {
        // Only starts the SIP service; any registration status then reaches Dart through
        // callStateListener, if it is registered.
        SipServiceController.startService(this)
    }

    private fun startSip(pbxAccountJsonString: String?) {
        // When the PJSIP setting is off, nothing is registered and no account is updated.
        if (!sipSettings.isPjSipEnabled())
            return

        // On Android 9 the work continues only when the first entry of runningAppProcesses has
        // IMPORTANCE_FOREGROUND or a lower, more important value; a null list also stops it.
        if (isAndroid9()) {
            // Only continue while the app process is in the foreground
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val appProcesses = activityManager?.runningAppProcesses

            if (appProcesses != null) {
                if (appProcesses[0].importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                    return
                }
            }
            else
            {
                return
            }

            // The listener is registered before updateAccount, so it is already in place when the
            // account change is applied.
            Thread {
                registerCallStateListener()

                // JSON without pbx_account_id ends the thread after the listener is registered,
                // without updating any account; a null string passes a null account.
                val account : SipAccountData? = if (pbxAccountJsonString != null) {
                    val jsonObj = JSONObject(pbxAccountJsonString)

                    if (jsonObj.has("pbx_account_id"))
                        SipAccountData.fromJson(jsonObj)
                    else
                        return@Thread
                }
                else
                    null

                SipServiceController.updateAccount(this, account)
            }.start()
        }
        else {
            // Same steps without the foreground check. JSON lacking pbx_account_id skips the
            // update, and null passes a null account.
            Thread {
                registerCallStateListener()

                if (pbxAccountJsonString != null) {
                    val jsonObj = JSONObject(pbxAccountJsonString)

                    if (jsonObj.has("pbx_account_id"))
                        SipServiceController.updateAccount(this, SipAccountData.fromJson(jsonObj))
                }
                else
                    SipServiceController.updateAccount(this, null)
            }.start()
        }
    }

    /**
     * The permission check is done through the hasBackgroundLocationPermission helper, which lint
     * cannot see.
     */
    @SuppressLint("MissingPermission")
    private fun getUserLocation() {
        // The thread only starts the lastLocation task. Its success listener is added without an
        // executor, so it runs on the main thread, where invoking the channel is allowed.
        Thread {
            try {
                if (hasBackgroundLocationPermission()) {
                    if (fusedLocationClient == null)
                        return@Thread

                    val task = fusedLocationClient?.lastLocation

                    task?.addOnSuccessListener { location ->
                        if (location != null) {
                            sendUserLocation(location.latitude, location.longitude)
                        }
                    }
                }
            } catch (e : Exception) {
                Log.e(tag, "LOCATIONMANAGER ANDROID GET ERROR: " + e.message)
                e.printStackTrace()
            }
        }.start()

    }

    private fun sendUserLocation(lat : Double, lng : Double) {
        // Dart receives a map whose keys are "lat" and "lng", with double values.
        val map = HashMap<String, Double>()
        map["lat"] = lat
        map["lng"] = lng
        methodChannel?.invokeMethod(userLocationCallback, map)
    }

    private fun sendSipRegistrationStatus(status: Int) {
        methodChannel?.invokeMethod(sipRegStatusCallback, status)
    }

    private fun sendSpeakerOnOff(status: Boolean) {
        methodChannel?.invokeMethod(speakerCallback, status)
    }

    private fun makeSipCall(number: String, displayName: String) {
        // Runs off the main thread, and placeSipCall may trigger a permission request from this
        // thread.
        Thread {
            placeSipCall(number, displayName)
        }.start()
    }

    private fun placeSipCall(number: String, displayName: String) {
        // If the microphone is not granted yet, the call is dropped. The first attempt only
        // triggers the permission request, so the user has to place the call again.
        if (checkMicrophonePermission(null)) {
            SipServiceController.makeCall(this, number, displayName)
        }
    }

    private fun toggleSpeaker() {
        SipServiceController.toggleSpeaker(this)
    }

    private fun stopSip() {
        // Hangs up first, then stops listening; the next startSip registers the listener again.
        SipServiceController.hangupCalls(this)
        unregisterCallStateListener()
    }

    private fun checkSoftphonePermissions() {
        // Neither step sends a reply to Dart: the overlay screen result and the microphone result
        // are not reported back.
        requestOverlayPermission()
        checkMicrophonePermission(null)
    }


    /**
     * Synchronized on the activity, because startSip's threads and the main thread (onStop,
     * stopSip) both change isListening.
     */
    @Synchronized
    private fun registerCallStateListener() {
        if (!isListening) {
            isListening = true
            callStateListener.register(this)
        }
    }

    @Synchronized
    private fun unregisterCallStateListener() {
        if (isListening) {
            callStateListener.unregister(this)
            isListening = false
        }
    }

    /**
     * Only registration status and speaker changes are forwarded to Dart; the other call events
     * are ignored.
     */
    private val callStateListener = object : CallListener() {
        override fun onCallDisconnected(state: Int) {
        }

        override fun onRegistrationStatus(state: Int) {
            sendSipRegistrationStatus(state)
        }

        override fun onSpeakerChanged(status: Boolean) {
            sendSpeakerOnOff(status)
        }

        override fun onCallCreate(state: Int) {
        }

        override fun onCallInit(state: Int) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ----------------------------- Geofencing --------------
    // ---------------------------------------------------------------------------------------------

    private fun startGeofenceService() {
        // Returns early when the service already reports location updates, so a second start
        // intent is not sent.
        if (LocationBackgroundService.isLocationUpdating()) return

        Thread {
            try {
                // The service starts only with background location granted and at least one stored
                // geofence. Errors are logged on this thread and never reach Dart.
                if (hasBackgroundLocationPermission()) {
                    // Don't start service if geofenceList is empty
                    val geofenceList = geofenceManager?.getGeofences()

                    if (geofenceList != null && geofenceList.any()) {
                        val serviceIntent = Intent(this, LocationBackgroundService::class.java)
                        // Start, stop and restart send the same service class three different
                        // action strings, and the service tells them apart by the action.
                        serviceIntent.action = "ACTION.STARTFOREGROUND_ACTION"
                        startService(serviceIntent)
                    }
                }
            } catch (e: Exception) {
                Log.e(tag, "LOCATIONMANAGER ANDROID GET ERROR: " + e.message)
                e.printStackTrace()
            }
        }.start()

    }

    private fun stopGeofenceService() {
        // Unlike start, stopping sends its intent without checking whether updates are running.
        Thread {
            val serviceIntent = Intent(this, LocationBackgroundService::class.java)
            serviceIntent.action = "ACTION.STOPFOREGROUND_ACTION"
            startService(serviceIntent)
        }.start()
    }

    private fun restartLocationTracker() {
        Thread {
            // Sent when Dart reports that the tracker settings changed.
            val serviceIntent = Intent(this, LocationBackgroundService::class.java)
            serviceIntent.action = "ACTION.RESTART_ACTION"
            startService(serviceIntent)
        }.start()
    }

    private fun addGeofence(geofenceString: String, result: MethodChannel.Result) {
        // All seven keys are required. A missing or wrongly typed key makes org.json throw
        // JSONException before any reply is sent.
        val json = JSONObject(geofenceString)

        val id = json.getString("id")
        val latitude = json.getDouble("lat")
        val longitude = json.getDouble("lng")
        val radius = json.getDouble("radius")
        val profileId = json.getString("profileId")
        val profileName = json.getString("profileName")
        val hexColor = json.getString("hexColor")

        // For example, {"lat":59.3,"lng":18.0,"radius":100,...} becomes LatLng(59.3, 18.0) with
        // radius 100.0.
        val latLng = LatLng(latitude, longitude)
        val newGeofence = GeofenceItem(id, latLng, radius, profileId, profileName, hexColor)

        // With no repository, the reply is false and nothing is stored.
        val repository = geofenceManager ?: return result.success(false)

        // The repository calls back with success or failure, and that decides whether the reply is
        // true or false.
        repository.add(newGeofence, {
            result.success(true)
        }, {
            result.success(false)
        })
    }

    private fun removeGeofence(geofenceString: String, result: MethodChannel.Result) {
        // Matches on id among the stored geofences. With duplicate ids, the first match is
        // removed; with no match, the reply is false.
        val geofence = geofenceManager?.getGeofences()?.firstOrNull { i ->
            i.id == geofenceString
        }

        val repository = geofenceManager

        if (repository != null && geofence != null)
            repository.remove(geofence, {
                result.success(true)
            }, {
                result.success(false)
            })
        else result.success(false)
    }


    // ---------------------------------------------------------------------------------------------
    // ----------------------------- Callback from REQUEST PERMISSIONS --------------
    // ---------------------------------------------------------------------------------------------

    override  fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the location and contacts codes are handled; microphone results are ignored here.
        when (requestCode) {
            locationRequestCode -> {
                // If request is cancelled, the result arrays are empty.

                if (isAndroid11OrLater()) {
                    // An empty grantResults means the request was cancelled. hasLocationPermission
                    // decides whether the foreground step succeeded, whatever grantResults holds.
                    if (grantResults.isNotEmpty() && hasLocationPermission()) {

                        // Each pass reports the background permission: false after the foreground
                        // grant (and stays so if the background dialog is declined), then the
                        // background request's result.
                        sendLocationAlwaysResult(hasBackgroundLocationPermission())
                        // The background dialog is chained here after a foreground grant. Its flag
                        // is cleared only on confirm, so its system request returns to this same
                        // branch.
                        if (permissionHelper?.isFirstTimeAsking(permission.ACCESS_BACKGROUND_LOCATION) == true) {
                            showBackgroundLocationAndroid11Dialog {

                                permissionHelper?.setFirstTimeAsking(permission.ACCESS_BACKGROUND_LOCATION, false)
                                // Background Location permission has not been granted yet. Request it directly.
                                ActivityCompat.requestPermissions(
                                        this,
                                        arrayOf(
                                                permission.ACCESS_BACKGROUND_LOCATION
                                        ),
                                        locationRequestCode
                                )
                            }
                        }
                    }
                    else {
                        // User refuses location permission
                        sendLocationAlwaysResult(false)
                    }
                } else if (isAndroid10OrLater()) {
                    //  User accepts Location, reply with hasBackgroundLocationPermission()
                    if ((grantResults.isNotEmpty())) {
                        // Because fine and background were asked together, the background check is
                        // reported instead of grantResults[0].
                        sendLocationAlwaysResult(hasBackgroundLocationPermission())
                    } else {
                        sendLocationAlwaysResult(false)
                    }
                } else {
                    // User accepts or denies Location permission
                    if ((grantResults.isNotEmpty())) {
                        // grantResults[0] is the fine location result, the only permission
                        // requested at this level.
                        sendLocationAlwaysResult(
                                (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        )
                    } else {
                        sendLocationAlwaysResult(false)
                    }
                }
            }
            contactPermissionRequestCode -> {
                // grantResults[0] belongs to WRITE_CONTACTS, the first entry of the request array;
                // the READ_CONTACTS result is not consulted.
                if ((grantResults.isEmpty())) {
                    // User denies Contact permission
                    sendContactPermissionResult(false)
                } else {
                    //  User accepts Contact permission

                    sendContactPermissionResult(
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    )
                }
            }
        }
    }
}
