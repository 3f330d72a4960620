/*
 * Hosts the Flutter UI and answers its platform-channel calls for card data, NFC and BLE setup.
 * configureFlutterEngine installs one MethodChannel handler whose branches clear or load the
 * secure store and credential, read or write NFC flags in the default SharedPreferences, and
 * register the NFC interface through WlNfc. The register and refresh branches start a request
 * through wavelynxApi, then wait until onEvent, fed by the EventBus, stores a type other than NONE
 * in currentEvent. For that reason the activity must be registered on the bus before the request
 * is sent. onResume chooses between NFC and BLE, and startBleService launches BleService only when
 * it is not already running.
 */
package com.briririx.keepcards.mainview

import androidx.preference.PreferenceManager
import com.briririx.keepcards.api.CredentialIssuanceServer
import com.briririx.keepcards.api.NyxApi
import com.briririx.keepcards.api.NyxApiEvent
import com.briririx.keepcards.api.NyxApiEventType
import com.briririx.keepcards.service.BleService
import com.briririx.keepcards.service.NfcService
import com.briririx.keepcards.userdatastore.Credential
import com.briririx.keepcards.userdatastore.Identity
import com.briririx.keepcards.userdatastore.ReadRange
import com.briririx.keepcards.utilities.SecureStore
import com.briririx.keepcards.utilities.Tree
import com.galvavel.leafble.WlNfc
import com.galvavel.leafble.system.FineLocation
import android.content.Intent
import android.content.pm.PackageManager
import com.galvavel.leafble.CoarseLocationGrantedEvent
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.security.KeyPair
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MainActivity: FlutterFragmentActivity() {

    companion object {
        /**
         * Static, so code without a reference to this activity can still reach the engine; it
         * holds whichever engine configureFlutterEngine saw last.
         */
        var flutterEngineInstance: FlutterEngine? = null
    }

    private var keyPair: KeyPair? = null //Keypair on the phone

    /**
     * The Dart side must open a MethodChannel with this exact name, or its calls never reach the
     * handler below.
     */
    private val CHANNEL = "cardholders.platformchannel"
    private val cardEventChannel = "wavelynx_card_events"


    private var serviceIntent: Intent? = null

    private val APP_INACTIVE_PREFS_KEY = "com.briririx.keepcardholders"
    private val NFC_STARTSTOP_KEY = "com.briririx.keepcardholders.startstop"

    val password = "123"

    @Volatile var currentEvent: NyxApiEventType = NyxApiEventType.NONE

    private val tree = Tree(this)

    /**
     * Plugins are registered before super, and the engine is saved in the companion, before the
     * channel handler is installed.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        super.configureFlutterEngine(flutterEngine)
        flutterEngineInstance = flutterEngine;

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler {
                    // Note: this method is invoked on the main thread.
                    call, result ->
                when (call.method) {
                    "clearData" -> {
                        try {
                            // The store is cleared before the credential is deleted, so an
                            // exception from SecureStore.clear skips the delete and reports the
                            // error instead.
                            SecureStore.clear(this)
                            Credential.delete(this)
                            result.success(true)
                        } catch (error: Exception) {
                            result.error("CLEAR DATA ERROR", "Error occurred when clearing Wavelynx data","Error: ${error.message}")
                        }
                    }
                    "startNfcInterface" -> {
                        // This branch replies with the state WlNfc reports after registering, true
                        // or false, rather than an error; startNfc is the variant that turns a
                        // false state into an error.
                        WlNfc.registerInterface(this, NfcService::class.java.canonicalName!!, WlNfc.AID)
                        tree.i("Done starting NFC interface: ${WlNfc.isEnabled(this)}")
                        result.success(WlNfc.isEnabled(this))
                    }
                    "nfcAppOnlySetting" -> {
                        try {
                            // A missing or null "enabled" argument writes nothing, yet apply still
                            // runs and the call still answers true.
                            var setNfcAppOnly = call.argument<Boolean>("enabled")

                            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this).edit()
                            if (setNfcAppOnly != null) {
                                sharedPrefs.putBoolean("force_nfc_app_only", setNfcAppOnly)

                                tree.i("NFC App only, saved NFC setting")
                            }
                            sharedPrefs.apply()
                            result.success(true)
                        } catch (error: Exception) {
                            result.error("Force NFC App Only Setting ERROR", "Error occurred when setting Force NFC App Only setting", "Error: ${error.message}")
                        }
                    }
                    "enableNfc" -> {
                        try {
                            var nfcEnabled = call.argument<Boolean>("enabled")

                            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this).edit()
                            if (nfcEnabled != null) {
                                // The value is stored under "app_is_open", not under the startstop
                                // key constant declared above.
                                sharedPrefs.putBoolean("app_is_open", nfcEnabled)

                                tree.i("App open, saved NFC setting")
                            }
                            sharedPrefs.apply()
                            result.success(true)
                        } catch (error: Exception) {
                            result.error("Enable NFC ERROR", "Error occurred when enabling NFC", "Error: ${error.message}")
                        }
                    }
                    "stopNfc" -> {
                        try {
                            tree.i("Done stopping NFC service: ${!WlNfc.isEnabled(this)}")
                            // Only the current enabled state is read and negated here; while WlNfc
                            // still reports enabled, the reply is false.
                            result.success(!WlNfc.isEnabled(this))
                        } catch (error: Exception) {
                            result.error("STOP NFC ERROR", "Error occurred while stopping NFC", "Error: ${error.message}")
                        }
                    }
                    "startNfc" -> {
                        try {
                            tree.i("Class name is: ${NfcService::class.java.canonicalName!!}")
                            // An unsupported device goes straight to an error, and
                            // registerInterface is never called.
                            if (WlNfc.isSupported(this)) {
                                WlNfc.registerInterface(this, NfcService::class.java.canonicalName!!, WlNfc.AID)

                                tree.i("Done starting NFC: ${WlNfc.isEnabled(this)}")
                                // Success depends on WlNfc reporting enabled after registration.
                                // Registering on a device where NFC is switched off therefore
                                // still yields an error.
                                if (WlNfc.isEnabled(this)) {
                                    result.success("Done starting NFC: ${WlNfc.isEnabled(this)}")
                                } else {
                                    result.error("NFC ERROR", "Error occurred: NFC not started", "Not started")
                                }
                            } else {
                                tree.i("NFC is not supported or is already enabled")
                                result.error("NFC ERROR", "Error occurred while starting the NFC service: not supported", "NFC is not supported")
                            }
                        } catch (error: Exception) {
                            result.error("START NFC ERROR", "Error occurred when starting NFC service", "Error: ${error.message}")
                        }
                    }
                    "refreshWavelynx" -> {
                        try {
                            currentEvent = NyxApiEventType.NONE
                            // Subscribed as in registerToWavelynx, so that the event that ends the
                            // wait below reaches onEvent even when refresh comes first.
                            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
                            // Identity, credential and read range are reloaded, so
                            // Credential.exists below reflects the stored data rather than state
                            // held from an earlier call.
                            Identity.loadup(this)
                            Credential.loadup(this)
                            ReadRange.load(this)

                            if (!Credential.exists()) {
                                tree.i("Credential does not exist before refresh")
                                wavelynxApi.refresh(this)

                                // Busy-waits on the main thread until onEvent replaces NONE;
                                // currentEvent is reset just before refresh so a stale event from
                                // an earlier call cannot end the wait.
                                while (currentEvent == NyxApiEventType.NONE) {
                                    Thread.sleep(1000)
                                    tree.i("Refreshing...")
                                }

                                // Only a REFRESH event leads to success with the card display. Any
                                // other non-NONE type that onEvent stored produces an error.
                                when (currentEvent) {
                                    NyxApiEventType.REFRESH -> {
                                        result.success(Credential.cardDisplay)
                                    }
                                    else -> {
                                        result.error("EVENT ERROR", "Error occurred in NyxApiEvent bus", "Event bus in Android returned an error")
                                    }
                                }
                            } else {
                                tree.i("Credential exists, skipping refresh")
                                // When a stored credential exists, no server request is made, and
                                // its current card display is returned at once.
                                result.success(Credential.cardDisplay)
                            }
                        } catch (error: Exception) {
                            result.error("REFRESH ERROR", "Error occurred when refreshing Wavelynx data","Error: ${error.message}")
                        }
                    }
                    "registerToWavelynx" -> {
                        try {
                            // Reset before the request so that an event left over from an earlier
                            // register or refresh cannot end the wait loop early.
                            currentEvent = NyxApiEventType.NONE

                            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

                            if (!SecureStore.exists(this)) {
                                // The store is created with the bytes of password only when none
                                // exists, so later calls reuse the existing store.
                                SecureStore.initializeStore(this, password.toByteArray(Charsets.UTF_8)) //Initialize store
                                tree.i("Initialized store")
                            }

                            // This check runs again after initialization. If initializeStore
                            // failed to create the store, the call ends in the "Failed to
                            // initialize store" error rather than attempting to unlock it.
                            if (SecureStore.exists(this)) {
                                // Unlocking and validating must both succeed before any user data
                                // is loaded; each failure gives its own error detail.
                                if (SecureStore.unlock(this, password.toByteArray(Charsets.UTF_8))) { //Unlock store
                                    tree.i("Store unlocked")
                                    if (SecureStore.validate(this)) {
                                        tree.i("Pin active")

                                        Identity.loadup(this) //Get application identity
                                        Credential.loadup(this) //Loads up account data if it resides on the device
                                        ReadRange.load(this) //Loads up read range

                                        if (!Credential.exists()) { //If the credential doesn't exist, register and get credential data
                                            tree.i("Credential does not exist before register")
                                            wavelynxApi.register(this)

                                            // This loop polls once per second in the same way as
                                            // refresh, and it ends only when onEvent stores a
                                            // non-NONE type.
                                            while (currentEvent == NyxApiEventType.NONE) {
                                                Thread.sleep(1000)
                                                tree.i("Registering...")
                                            }

                                            // Only a REGISTER event counts as success, so a
                                            // REFRESH event arriving here is reported as a
                                            // register error.
                                            when (currentEvent) {
                                                NyxApiEventType.REGISTER -> {
                                                    result.success("done")
                                                }
                                                else -> {
                                                    result.error("REGISTER ERROR", "Error occurred when registering to Wavelynx", "NyxApiEventType returned error")
                                                }
                                            }
                                        } else {
                                            tree.i("Credential exists, skipping register")
                                            result.success("Credential Saved")
                                        }
                                    } else {
                                        tree.i("Store not validated")
                                        result.error("REGISTER ERROR", "Error occurred when registering to Wavelynx", "Error: Store not validated")
                                    }
                                } else {
                                    tree.i("Store not unlocked")
                                    result.error("REGISTER ERROR", "Error occurred when registering to Wavelynx", "Error: Store not unlocked")
                                }
                            } else {
                                tree.i("Need to initialize store")
                                result.error("REGISTER ERROR", "Error occurred when registering to Wavelynx", "Error: Failed to initialize store")
                            }
                        } catch (error: Exception) {
                            result.error("REGISTER ERROR", "Error occurred when registering to Wavelynx", "Error: ${error.message}")
                        }
                    }
                    "getNfcAppOnlySetting" -> {
                        try {
                            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
                            // If the flag was never written, false is returned, the same value as
                            // an explicit false.
                            if (sharedPrefs != null && sharedPrefs.contains("force_nfc_app_only")) {
                                result.success(sharedPrefs.getBoolean("force_nfc_app_only", false))
                            } else {
                                result.success(false)
                            }
                        } catch (error: Exception) {
                            result.error("Force NFC App Only Setting ERROR", "Error occurred when setting Force NFC App Only setting", "Error: ${error.message}")
                        }
                    }
                    else -> result.notImplemented()
                }
            }

    }

    /**
     * The Dart side's features decide here whether the BLE service is started instead of NFC.
     */
    override fun onResume() {
        super.onResume()
        CardholdersMethodChannels().getBleFeatures { initInterface(it) }
    }

    override fun onDestroy() {
        // Pairs with the conditional register calls in the register and refresh branches, so the
        // destroyed activity receives no more NyxApiEvents.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEvent(event: NyxApiEvent) {
        // The last event received wins. Events posted while no call is waiting still overwrite
        // currentEvent, which is why both branches reset it first.
        currentEvent = event.type

        tree.i("Event type is: ${event.type}")
    }



    /**
     * Reports the fine location answer that FineLocation.ask asked for.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == FineLocation.REQUEST_CODE) {
            // An empty grantResults, which occurs when the request is cancelled, makes firstOrNull
            // return null, so false is posted. The event is sticky, so a subscriber that registers
            // later still receives it.
            EventBus.getDefault().postSticky(CoarseLocationGrantedEvent(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED))
        }
    }

    /**
     * Returns true on every path. With useBle true and NFC supported, only the NFC interface is
     * unregistered and BLE is not started. Without NFC support, the interface is unregistered and
     * then BleService is started. With useBle false, nothing changes.
     */
    private fun initInterface(useBle: Boolean): Boolean {
        if(WlNfc.isSupported(this) && useBle) {
            WlNfc.unregisterInterface(this, NfcService::class.java.canonicalName!!, WlNfc.AID)
            if (!WlNfc.isEnabled(this)) {
                return true
            }
        } else if (useBle) {
            WlNfc.unregisterInterface(this, NfcService::class.java.canonicalName!!, WlNfc.AID)

            startBleService()
        }

        return true
    }

    private fun startBleService() {
        // The isRunning guard stops repeated onResume calls from launching the service again.
        if (!BleService.isRunning) {
            // Requests location at the same time as the service starts. The answer arrives later
            // in onRequestPermissionsResult, which posts it on the bus.
            FineLocation.ask(this)
            serviceIntent = Intent(this, BleService::class.java)
            // From Android O onward, a background-started service has to go through
            // startForegroundService. The service itself must then call startForeground soon after
            // it starts.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                startForegroundService(serviceIntent)
            else
                startService(serviceIntent)
        }
    }

    private fun stopBleService() {
        if(BleService.isRunning) {
            // Stops the service only through the intent that startBleService stored. If that
            // intent was never set in this activity instance, nothing is stopped even when
            // isRunning is true.
            serviceIntent?.let { stopService(it) }
        }
    }

    /**
     * The getter returns the NyxApi object through the CredentialIssuanceServer type, so the
     * handler only relies on its register and refresh calls.
     */
    private val wavelynxApi: CredentialIssuanceServer
        get() = NyxApi
}
