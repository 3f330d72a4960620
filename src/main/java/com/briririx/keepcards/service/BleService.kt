/*
 * Runs a started Bluetooth LE service that the system recreates after it is killed, and moves it
 * to the foreground on Android O and later. On creation it asks the Flutter side for credentials,
 * binds the Bluetooth controller with the listener below and sets the service latch. The listener
 * connects to a reader that is close enough, or to the long range reader only just after an intent
 * trigger. It then drives a transaction: each reader notification goes to WlTransaction, and the
 * next packet is written back. A failed access payload falls back to the keyset payload, and a
 * completed keyset run is followed by one more access run before disconnecting.
 */
package com.briririx.keepcards.service

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import com.briririx.keepcards.mainview.CardholdersMethodChannels
import com.briririx.keepcards.mainview.MainActivity
import com.briririx.keepcards.utilities.BtLatch
import com.briririx.keepcards.utilities.BtLatchType
import com.briririx.keepcards.utilities.Tree
import com.briririx.keepcards.utilities.toHexString
import com.galvavel.leafble.CoarseLocationGrantedEvent
import com.galvavel.leafble.WlBluetoothController
import com.galvavel.leafble.WlBluetoothEventListener
import com.galvavel.leafble.WlCredential
import com.galvavel.leafble.WlStatus
import com.galvavel.leafble.WlTransaction
import com.galvavel.leafble.utilities.WlBleResult
import io.flutter.plugin.common.MethodChannel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BleService : Service() {

    /**
     * Built by loadCredential from the values the Flutter side returns; while it is null,
     * startAccessPayload drops the connection instead of starting a transaction.
     */
    var accessCredential: WlCredential? = null
    var keysetCredential: WlCredential? = null

    /**
     * Window in milliseconds after an intent trigger during which the long range reader may be
     * connected: with a trigger at 10000 the reader is connected only while the clock reads below
     * 12000.
     */
    val INTENT_TIMEOUT: Long = 2000
    /**
     * Set by onIntentTriggerEvent; at 0 the window check in nearbyDevices fails until a trigger
     * arrives.
     */
    var lastIntentTimestamp: Long = 0

    val STD_NAME = "ETHS"
    /**
     * Peripheral name that marks the long range reader, compared in both nearbyDevices and
     * closestDevice.
     */
    val LR_NAME = "ETLR"

    /**
     * Tells notification which credential the running transaction uses, which decides how a
     * failure or a completion is handled.
     */
    enum class ActivePayload {
        ACCESS,
        KEYSET
    }

    companion object {
        val tree = Tree(BleService.Companion)

        const val FOREGROUND_NOTIF_ID = 69

        var isRunning = false

        /**
         * Set once a keyset run has completed and the access payload is being retried, so that
         * retry happens once per connection; connected clears it.
         */
        var fKeysetRolled = false
        /**
         * Lives in the companion, so every listener and service instance shares the same payload
         * choice.
         */
        var activePayload: ActivePayload = ActivePayload.ACCESS
    }

    /**
     * Binding is refused; the service is only started, and onStartCommand handles each start.
     */
    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not supported")
    }

    override fun onCreate() {
        super.onCreate()
        tree.i("ble service starting")
        loadCredential()
        // Passed empty, so no peripheral name is preferred when binding.
        val preferredPeripheralNames = ArrayList<String>()
        WlBluetoothController.bind(this, BtEventListener(this), preferredPeripheralNames)
        isRunning = true

        // Latch the service.
        BtLatch.set(BtLatchType.SERVICE, true)
        // Registered last, so the sticky permission event that EventBus delivers on registration
        // reaches a service that is already set up.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        tree.i("ble service stopping")
        // Event delivery stops first, so no handler runs while the latch, foreground state and
        // controller are being torn down.
        EventBus.getDefault().unregister(this)
        // Unlatch the service.
        BtLatch.set(BtLatchType.SERVICE, false)
        stopForeground(true)
        WlBluetoothController.unbind(this)
        isRunning = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        tree.i("moving service to foreground")
        moveServiceToForeground()
        // Each start command posts the foreground notification again.
        return START_STICKY
    }

    /**
     * Receives controller callbacks and sends every write and disconnect back through
     * WlBluetoothController, using the outer service's credentials and trigger time.
     */
    inner class BtEventListener(private val outerContext: Context) :
        WlBluetoothEventListener {

        override fun bleOn() {
            tree.i("ble on")
            // Latch ble on.
            BtLatch.set(BtLatchType.BLE, true)
        }

        override fun bleOff() {
            tree.i("ble off")
            // Unlatch ble on.
            BtLatch.set(BtLatchType.BLE, false)
        }

        override fun stopped() {
            tree.i("ble stopped")
        }

        override fun scanning() {
        }

        override fun nearbyDevices(devices: ArrayList<WlBleResult>) {

            // Connect to the long range reader only shortly after an intent trigger.
            val longRange = devices.filter { it.peripheral.name == LR_NAME }
            // Only the first long range reader in the list is used. Example: a trigger at 5000
            // allows a connect at 6500 but not at 7000.
            if (longRange.isNotEmpty() && (lastIntentTimestamp + INTENT_TIMEOUT > System.currentTimeMillis())) {
                WlBluetoothController.connect(outerContext, longRange[0].peripheral)
            }
        }

        /**
         * The read range arrives through a Flutter callback, so the decision is made there. An
         * RSSI above it, say -55 against -70, connects; an equal or weaker signal or a missing
         * RSSI is ignored.
         */
        override fun closestDevice(peripheral: BluetoothDevice?, rssi: Int?, rUid: ByteArray?) = CardholdersMethodChannels().getReadRange { readRange ->
            if (peripheral == null) {
                return@getReadRange
            }

            if (rUid != null) {
                tree.i("reader id ${rUid.toHexString()}")
            }

            // Ignore the long range reader.
            if (rssi != null && rssi > readRange && peripheral.name != LR_NAME) {
                tree.i("connect ble")
                WlBluetoothController.connect(outerContext, peripheral)
            }
        }

        override fun unsupported() {
        }

        override fun connecting() {
        }

        /**
         * Credentials are loaded again before each transaction, and the keyset flag is cleared so
         * this connection may retry access once.
         */
        override fun connected() {
            tree.i("ble connected")
            loadCredential {
                fKeysetRolled = false
                startAccessPayload(true)
            }
        }

        /**
         * reset is true for a fresh connection and false for the retry after a keyset run. The
         * first packet is taken at once and written; any status other than OK ends the connection.
         */
        fun startAccessPayload(reset: Boolean) {
            activePayload = ActivePayload.ACCESS
            // Without a loaded credential, for example when the Dart side has none, the
            // reader is let go.
            WlTransaction.start(false, accessCredential ?: return error(), reset)
            val pkt = WlTransaction.getNextPacket()
            val status = pkt.first!!
            val response = pkt.second!!
            if (status == WlStatus.OK) {
                tree.i("ble write: ${response.toHexString()}")
                WlBluetoothController.writePacket(response)
            } else {
                error()
            }
        }

        /**
         * Only starts the transaction; handleStatus then takes its first packet and writes it.
         */
        fun startKeysetPayload() {
            activePayload = ActivePayload.KEYSET
            WlTransaction.start(false, keysetCredential!!, false)
        }

        override fun disconnected() {
            tree.i("ble disconnected")
            // Each disconnect, whether after success or after error, starts the search for readers
            // again.
            WlBluetoothController.startFinding()
        }

        override fun readResponse(packet: ByteArray) {
        }

        override fun rssiRead(rssi: Int) {
        }

        /**
         * Common exit for every failure: drops the link and starts finding at once, without
         * waiting for disconnected.
         */
        override fun error() {
            tree.e("ble error")
            WlBluetoothController.disconnect()
            WlBluetoothController.startFinding()
        }

        override fun notification(packet: ByteArray) {
            tree.i("ble notif: ${packet.toHexString()}")
            // The status comes from this packet right away, but acting on it waits for the Flutter
            // features reply, so the next write happens inside the callback.
            var status = WlTransaction.handlePacket(packet)
            // Stays false if the reply is not a list, or if the call fails or is not implemented,
            // so the keyset fallback is the default.
            var useExternalEngineApi = false

            val mEngine = MainActivity.flutterEngineInstance

            // Runs once the features reply below has set useExternalEngineApi.
            fun handleStatus() {
                // A failed access payload with the external engine flag set ends the connection;
                // otherwise the keyset transaction is started, and its first packet is sent
                // further down. A failed keyset payload always ends it.
                if (status == WlStatus.FAILED) {
                    tree.e("ble auth error")
                    when (activePayload) {
                        ActivePayload.ACCESS -> {
                            if (useExternalEngineApi){
                                error()
                                return
                            }
                            tree.i("switching to keyset payload")
                            startKeysetPayload()
                        }
                        ActivePayload.KEYSET -> {
                            error()
                            return
                        }
                    }
                }

                // Taken from whichever transaction is now active; after a fallback that is the new
                // keyset one.
                var pkt = WlTransaction.getNextPacket()
                var response = pkt.second!!
                var flags = WlTransaction.getMetadata().size

                when (pkt.first!!) {

                    WlStatus.OK -> {
                        tree.i("ble write: ${response.toHexString()}")
                        WlBluetoothController.writePacket(response)
                    }
                    WlStatus.COMPLETE -> {
                        tree.i("ble success")
                        // On one connection the sequence runs: access fails, keyset completes,
                        // access is retried with reset false, and that second completion adds to
                        // anti-passback and disconnects.
                        if (activePayload == ActivePayload.KEYSET && !fKeysetRolled ) {
                            tree.i("retrying access payload")
                            fKeysetRolled = true
                            startAccessPayload(false)
                        } else {
                            WlBluetoothController.addToAntiPassback()
                            WlBluetoothController.disconnect()
                        }
                    }
                    WlStatus.AUTHENTICATED -> {
                        tree.i("ble authenticated")
                        tree.i("ble write: ${response.toHexString()}")
                        // Written just as for OK, with only an extra log line.
                        WlBluetoothController.writePacket(response)
                    }
                    else -> error()
                }
            }

            // The reply arrives through the callback; useExternalEngineApi is the first of the
            // features, as in Features.
            MethodChannel(mEngine?.dartExecutor?.binaryMessenger, "features loadup").invokeMethod("get features", true, object : MethodChannel.Result {

                override fun success(result: Any?) {
                    if(result is ArrayList<*>){
                        // Only the first element is read; any other result shape leaves the flag
                        // false.
                        useExternalEngineApi = result[0] as Boolean
                    }
                    handleStatus()
                }

                override fun error(
                    errorCode: String?,
                    errorMessage: String?,
                    errorDetails: Any?
                ) {
                    print("Error occurred getting useExternalEngineApi in BleService")
                    // handleStatus still runs, so the reader gets a reply or a disconnect even
                    // when the features call fails.
                    handleStatus()
                }

                override fun notImplemented() {
                    print("Method not implemented to get useExternalEngineApi in BleService")
                    handleStatus()
                }
            })
        }
    }

    /**
     * Below Android O nothing is posted, and the service is not moved to the foreground.
     */
    private fun moveServiceToForeground() {
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent, 0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created, or updated if it already exists, then read back so its name
            // can serve as the notification title.
            val channel = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel(createNotificationChannel())
            startForeground(FOREGROUND_NOTIF_ID, Notification.Builder(this, channel.id)
                .setContentTitle(channel.name)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentIntent(pendingIntent)
                .build())
        }
    }

    /**
     * Low importance keeps the notification silent; the returned id is the one
     * moveServiceToForeground looks up.
     */
    @TargetApi(26)
    private fun createNotificationChannel(): String {
        val channelId = "nyx_service"
        val channelName = "Nyx BLE Credential"
        val notificationChannel =
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        notificationChannel.lightColor = Color.WHITE
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val service =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(notificationChannel)
        return channelId
    }

    /**
     * loaded runs once the Dart side's answer has been taken, whether or not it loaded credentials.
     */
    private fun loadCredential(loaded: () -> Unit = {}) = CardholdersMethodChannels().getCredentials { values ->

        var accessCP = values[0];
        var accessKMD = values[1];
        var deviceId = values[2];
        var keysetCP = values[3];
        var keysetKMD = values[4];

        // The credentials are built or skipped depending on this flag, and loaded runs on both
        // paths.
        var fCredExists = values[6]

        if (!(fCredExists contentEquals ByteArray(1))) {
            return@getCredentials loaded()
        }

        // Both credentials share deviceId and replace whatever an earlier load set.
        accessCredential = WlCredential(accessCP, accessKMD, deviceId)
        keysetCredential = WlCredential(keysetCP, keysetKMD, deviceId)
        loaded()
    }

    /**
     * Sticky, so the last posted permission result arrives as soon as onCreate registers, and
     * later events keep the latch current.
     */
    @Subscribe(sticky = true)
    fun onCoarseLocationGrantedEvent(event: CoarseLocationGrantedEvent) {
        BtLatch.set(BtLatchType.PERMISSION, event.isGranted)
    }

    @Subscribe
    fun onIntentTriggerEvent(event: IntentTriggerEvent) {
        tree.i("trigger intent")
        // Only the time is kept and the trigger type is ignored; this opens the long range window
        // checked in nearbyDevices.
        lastIntentTimestamp = System.currentTimeMillis()
    }
}
