/*
 * Bridges a Flutter method channel to Android calling features: audio routing through AudioSwitch,
 * call control through TwilioManager, a contacts sync account, and the contact carried by the
 * launching intent. onMethodCall matches on the method name and answers each call through the
 * given result, either with a value or with an error code. attachActivity must run before most
 * calls, because it creates audioSwitch and twilioManager; any handler touching those lateinit
 * fields earlier throws UninitializedPropertyAccessException. Changes in the selected audio device
 * flow back to Dart through AudioDeviceListener and the inherited sendEvent. The stored activity,
 * the audio router and a last-sync timestamp in shared preferences are shared across calls.
 */
package voice.plugin

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.ContactsContract
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

import com.norvilin.twilio_voice.sync_contacts.ContactRecord
import com.norvilin.twilio_voice.twilio_android.TwilioManager

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The channel parameter is not stored; only context is kept, and it is used for resources, content
 * queries and preferences.
 */
class TwilioVoicePlugin(private var context : Context, channel: MethodChannel) : EventChannelBase(),
    MethodChannel.MethodCallHandler {
    private var activity: Activity? = null
    /**
     * Request code passed with both permission requests, so the activity sees the same code from
     * attachActivity and from syncAccount.
     */
    private val permissionRequestCode = 1
    /**
     * Private preferences file whose "time" key holds the last contacts sync request in epoch
     * milliseconds.
     */
    private val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    private var permissions = arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CONTACTS
    )

    /**
     * Builds the list of permissions not yet granted and requests only those; when everything is
     * granted, no dialog is shown and nothing happens.
     */
    private fun requestMissingPermissions(activity: Activity) {
        val missingPermissions = mutableListOf<String>()

        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission)
            }
        }

        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missingPermissions.toTypedArray(), permissionRequestCode)
        }
    }

    /**
     * Returns an Account with a fixed type and a name from the auth_account string resource, so
     * every call describes the same account.
     */
    private fun getOrCreateAccount(context: Context): Account {
        val accountManager = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        val accountType = "com.norvilin.twilio_voice.account"
        val accountName = context.getString(R.string.auth_account)
        val account = Account(accountName, accountType)

        // This returns false when the account could not be added, for example because it already
        // exists; either way the same Account value is returned for syncing.
        val didAddAccount = accountManager.addAccountExplicitly(account, null, null)

        Log.i("Account Creation", if (didAddAccount) "Created Successfully" else "Account Already There")

        return account
    }


    private lateinit var audioSwitch : AudioSwitch
    private lateinit var accessToken: String
    lateinit var twilioManager: TwilioManager

    /**
     * Maps a type string to the first available device of the matching AudioDevice subclass. An
     * unknown string falls back to the first device in the list.
     */
    private fun findAudioDevice(type: String) : AudioDevice
    {
        // first throws NoSuchElementException when no device of that kind is present, and [0]
        // throws on an empty list; switchAudioToDevice catches both.
        return when (type)
        {
            "speaker" -> audioSwitch.availableAudioDevices.first {audioDevice ->
                audioDevice is AudioDevice.Speakerphone
            }
            "earpiece" -> audioSwitch.availableAudioDevices.first {audioDevice ->
                audioDevice is AudioDevice.Earpiece
            }
            "headset" -> audioSwitch.availableAudioDevices.first {audioDevice ->
                audioDevice is AudioDevice.WiredHeadset
            }
            "bluetooth" -> audioSwitch.availableAudioDevices.first {audioDevice ->
                audioDevice is AudioDevice.BluetoothHeadset
            }
            else -> audioSwitch.availableAudioDevices[0]
        }
    }

    /**
     * Inverse of findAudioDevice: for example, a BluetoothHeadset gives "bluetooth" and would find
     * a bluetooth device again, while other subclasses give "unknown".
     */
    private fun getDeviceType(audioDevice: AudioDevice) : String
    {
        return when(audioDevice) {
            is AudioDevice.Earpiece -> "earpiece"
            is AudioDevice.Speakerphone -> "speaker"
            is AudioDevice.WiredHeadset -> "headset"
            is AudioDevice.BluetoothHeadset -> "bluetooth"
            else -> "unknown"
        }
    }

    /**
     * Callback given to AudioSwitch.start; AudioSwitch calls it with the device list and the
     * selected device whenever routing changes.
     */
    inner class AudioDeviceListener : Function2<List<AudioDevice>, AudioDevice?, Unit> {
        override fun invoke(
            devices: List<AudioDevice>,
            selectedAudioDevice: AudioDevice?
        ) {
            // The device list is ignored, and a change that leaves no device selected sends no
            // event.
            if (selectedAudioDevice != null)
            {
                sendEvent(
                    "audioDeviceUpdate",
                    mapOf(
                        "name" to selectedAudioDevice.name,
                        "type" to getDeviceType(selectedAudioDevice)
                    )
                )
            }
        }
    }

    /**
     * getIdentifier returns 0 when no drawable of that name exists in this package.
     */
    private fun hasDrawableResource(context: Context, resourceName: String): Boolean {
        val resourceId = context.resources.getIdentifier(resourceName, "drawable", context.packageName)

        return resourceId != 0
    }

    /**
     * Reads the contact from the launching intent's data URI. If the query returns several rows,
     * the last row wins. Null is returned when the intent has no data, or the query yields no
     * cursor or no rows.
     */
    private fun getInitialContact(): ContactRecord?
    {
        val intentData = activity?.intent?.dataString ?: return null
        val uri = Uri.parse(intentData)
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        var record: ContactRecord? = null;
        cursor?.use { cur ->

            val contactNameIndex = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)
            val idIndex = cur.getColumnIndex(ContactsContract.Data._ID)
            val contactNumberIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val contactTypeIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)


            while (cur.moveToNext()) {
                val contactNumber = cur.getString(contactNumberIndex)?.replace(" ","")
                val contactId = cur.getString(idIndex)
                val contactName = cur.getString(contactNameIndex)
                val contactType = cur.getString(contactTypeIndex)
                record = ContactRecord(contactId,contactName,contactNumber,contactType)
            }
        }
        cursor?.close()
       return record
    }

    /**
     * Releases audio focus and routing with deactivate, then stops device monitoring with stop;
     * audioSwitch must already exist.
     */
    fun shutdownAudio()
    {
        audioSwitch.deactivate()
        audioSwitch.stop()
    }
    /**
     * Order matters: the activity is stored first so that getInitialContact and syncAccount can
     * use it; audioSwitch is started before it is handed to TwilioManager.
     */
    fun attachActivity(activity: Activity)
    {
        this.activity = activity
        requestMissingPermissions(activity)
        audioSwitch = AudioSwitch(activity.applicationContext, true)
        audioSwitch.start(AudioDeviceListener())
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Proximity wake lock tagged with the activity's class name; it is only created here and
        // passed to TwilioManager to hold or release.
        val wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, activity.localClassName)
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        twilioManager = TwilioManager(
            activity,
            activity,
                wakeLock,
            audioSwitch,
            notificationManager,
            this
        )

    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "resetInitialIntent" -> {
                // Clearing the intent data makes a later getInitialIntent find no contact, so the
                // same launch is not handled twice; with no activity it still reports success.
                val intent = activity?.intent
                if (intent == null)
                {
                    result.success(true)
                }
                else
                {
                    intent.data = null
                    result.success(true)
                }
            }
            "getInitialIntent" -> {
                val startCallContact = getInitialContact()
                if (startCallContact == null)
                {
                    // With no contact, the result is an error whose code, message and details are
                    // all null.
                    result.error(null,null,null)
                }
                else {
                    val params = HashMap<String,Any?>()
                    params["phoneNumber"] = startCallContact.phone
                    params["identifier"] = startCallContact.id
                    // Only the phone number and id go back to Dart; the name and type read from
                    // the cursor are dropped.
                    result.success(mapOf("name" to "startCallIntent","data" to params))
                }
            }
            "getMuteState" -> {
                result.success(twilioManager.isMuted())

            }
            "getHoldState" -> {
                result.success(twilioManager.isOnHold())

            }
            "pressKey" -> {
                // The digit argument must be present; when it is missing, the null assertion
                // throws out of the handler instead of returning an error.
                twilioManager.sendDigits(call.argument<String>("digit")!!)
                result.success(true)
            }
            "endCall" -> {
                // Routing is released before the call ends; the boolean from endCall is returned
                // as it is.
                audioSwitch.deactivate()
                result.success(twilioManager.endCall())
            }
            "getAvailableAudioDevices" -> {
                val deviceList: MutableList<Map<String, String?>> = mutableListOf()

                audioSwitch.availableAudioDevices.forEach { audioDevice: AudioDevice ->
                    deviceList.add(
                        mapOf(
                            "name" to audioDevice.name,
                            "type" to getDeviceType(audioDevice)
                        )
                    )
                }

                result.success(deviceList)
            }
            "getCurrentAudioDevice" -> {
                // Returns the selected device as a name and type map, or null when AudioSwitch has
                // none selected.
                audioSwitch.selectedAudioDevice?.apply {
                    result.success(
                        mapOf(
                            "name" to name,
                            "type" to getDeviceType(this)
                        )
                    )
                } ?: result.success(null)
            }
            "toggleMute" -> {
                result.success(twilioManager.toggleMute())
            }
            "toggleHold" -> {
                result.success(twilioManager.toggleHold())
            }
            "makeCall" -> {


                try {
                    // The arguments must be a map with a connectOptions map inside it; a failed
                    // cast is reported as REQUIRED_CONNECT_PARAMS_MISSING.
                    val params = call.arguments as HashMap<String, Any>
                    val connectOptionsMap = params["connectOptions"] as HashMap<String, Any>
                    // icon must be a string here: a missing value makes the cast throw and fall to
                    // the outer catch. A string naming no drawable is skipped, so the manager's
                    // current icon is kept.
                    if (hasDrawableResource(context, connectOptionsMap["icon"] as String)) {
                        twilioManager.setIconName(connectOptionsMap["icon"] !! as String)
                    }
                    // The token is kept in the field as well as being passed to connect.
                    accessToken = connectOptionsMap["accessToken"] !! as String
                    val to = connectOptionsMap["to"] !! as String
                    // Routing is activated before connecting, so the call starts with audio focus
                    // held.
                    audioSwitch.activate()
                    try {
                        result.success(
                            twilioManager.connect(
                                to, accessToken,
                                connectOptionsMap["params"] as? HashMap<String, Any>
                            )
                        )
                    } catch (e: Exception) {
                        // A failure inside the call manager is reported as it is, and routing is
                        // released again.
                        audioSwitch.deactivate()
                        result.error("CONNECT_FAILED", e.message, null)
                    }
                } catch (e: Exception) {
                    result.error(
                        "REQUIRED_CONNECT_PARAMS_MISSING",
                        "Could not retrieve the required params from the arguments.",
                        null
                    )
                }
            }
            "syncAccount" -> {
                // Sync contacts at most once an hour
                if (System.currentTimeMillis() - preferences.getLong("time", 0L) >= 3600 * 1000) {
                    // Without an attached activity, the permission check and request are skipped,
                    // but the sync below is still requested.
                    activity?.let {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            // The request is asynchronous, so the sync below is requested and the
                            // timestamp saved whether or not the user grants access.
                            ActivityCompat.requestPermissions(
                                it,
                                arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
                                permissionRequestCode


                            )
                        }
                    }
                    // Example: a stored time of 0 (the default) always passes the 3,600,000 ms
                    // check, so the first call syncs; a second call ten minutes later skips the
                    // sync yet still returns true.
                    val account = getOrCreateAccount(context)
                    val extras = Bundle().apply {
                        // Manual and expedited extras ask the sync framework to run this sync now
                        // instead of on its own schedule.
                        putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
                        putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
                    }
                    ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras)
                    // The timestamp is written only when a sync was requested, so skipped calls do
                    // not push the next window back.
                    preferences.edit().putLong("time", System.currentTimeMillis()).apply()
                }
                result.success(true)
            }
            "switchAudioToDevice" -> {
                // A missing type argument throws before the try block, so it is not turned into
                // AUDIO_DEVICE_UNAVAILABLE.
                val typeString = call.argument<String>("type")!!
                try {
                    val audioDevice = findAudioDevice(typeString)
                    audioSwitch.selectDevice(audioDevice)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("AUDIO_DEVICE_UNAVAILABLE", "No available audio device of type $typeString.", null)
                }
            }
            "switchAudio" -> {
                // Toggles the speaker: when it is selected, the explicit selection is cleared;
                // otherwise the speakerphone is chosen if it is available.
                if (audioSwitch.selectedAudioDevice is AudioDevice.Speakerphone) {
                    audioSwitch.selectDevice(null)
                } else {
                    audioSwitch.availableAudioDevices.firstOrNull { it is AudioDevice.Speakerphone }
                        ?.run {
                            audioSwitch.selectDevice(this)
                        }
                }
                // Success is reported even when no speakerphone existed and nothing changed.
                result.success(true)
            }
            else -> {
                // Any method name not matched above is answered as not implemented.
                result.notImplemented()
            }
        }
    }
}
