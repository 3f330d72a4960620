package com.briririx.keepcards

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import com.briririx.keepcards.mainview.MainActivity
import com.briririx.keepcards.service.BleService
import com.galvavel.leafble.utilities.WlReader
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Launches MainActivity with the Dart side asking for BLE and handing over the credential list, and
 * starts the BleService that the activity asked for, as the system would.
 */
fun launchWithBle(credential: List<Any?>, readRange: Int, features: List<Boolean> = listOf(false, false, true)): ServiceController<BleService> {
    // Features follow the Dart side's order. BleTest sets the first flag to true to use the
    // external engine.
    val app = RuntimeEnvironment.getApplication()
    // Granted up front, so FineLocation.ask posts the granted event at once instead of opening a
    // dialog.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    val activity = Robolectric.buildActivity(MainActivity::class.java).create()
    val dart = DartSide(MainActivity.flutterEngineInstance!!)
    // The answers are set before start(), because the activity asks for them while it starts and
    // resumes.
    dart.answer("features loadup", "get features", ArrayList(features))
    dart.answer("credential loadup", "get credentials", ArrayList(credential))
    dart.answer("read range loadup", "get read range", readRange)
    activity.start().resume()
    // The Dart answers are posted to the main looper, so they are delivered only here.
    idle()
    val started = checkNotNull(shadowOf(app).nextStartedService) { "the activity did not start BleService" }
    // Robolectric does not run a started service by itself. The first start has startId 1, and
    // BleTest later restarts it with startId 2.
    return Robolectric.buildService(BleService::class.java, started).create().startCommand(0, 1)
}

/** Runs the main looper's work every 50 ms until done or the time is up; the scan tracker ticks every 300 ms. */
fun idleUntil(millis: Long, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        // Real sleeps let other threads, such as the scan tracker, post their work before idle()
        // runs it.
        Thread.sleep(50)
        idle()
        // done is checked only after an idle, so even a condition that is already true costs one
        // 50 ms sleep.
        if (done()) return true
    }
    // false means the time ran out. Tests pair this with assertFalse to show that something did
    // not happen.
    return false
}

/** Runs the main looper's work, such as the Dart side's answers. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Plays a door reader through Robolectric's Bluetooth shadows. */
class BleReader(address: String, name: String, private val uid: ByteArray? = ByteArray(8) { it.toByte() }) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
    private val characteristic = BluetoothGattCharacteristic(
        UUID.fromString(WlReader.DATA_TRANSFER_CHARAC),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    ).apply {
        // This is the standard client characteristic configuration descriptor. The phone writes it
        // after discovery.
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    /** The GATT that the phone made to this reader, if it connected. */
    val gatt get() = shadowOf(device).bluetoothGatts.firstOrNull()

    /** What the phone last wrote to this reader. */
    val written: ByteArray get() = shadowOf(gatt).latestWrittenBytes

    /** Two advertisements at this RSSI, its uid at bytes 48 to 55 of the scan record; without a uid, a 31-byte record. */
    fun advertise(rssi: Int) {
        // A uid of up to 14 bytes fits from index 48; a longer one makes copyInto throw.
        val record = uid?.let { id -> ByteArray(62).also { id.copyInto(it, 48) } } ?: ByteArray(31)
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0)
        repeat(2) {
            // Goes to every registered scan callback. With no scan running, the list is empty and
            // the reader goes unseen.
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
    }

    /** Offers the credential service and connects; the phone's MTU, discovery and descriptor write follow. */
    fun acceptConnection() {
        // The service must be discoverable before notifyConnection, because the phone's discovery
        // follows the connection.
        val service = BluetoothGattService(UUID.fromString(WlReader.BLE_CRED_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(device.address)
        // Runs the MTU request, discovery and descriptor write that the connection set off.
        idle()
    }

    /** Advertises at this RSSI until the phone connects, then accepts the connection. */
    fun connectWhenFound(rssi: Int) {
        advertise(rssi)
        // The phone must see the reader, judge its RSSI and connect within 3 s.
        check(idleUntil(3000) { gatt != null }) { "the phone did not connect" }
        acceptConnection()
    }

    fun send(frame: ByteArray) {
        // Needs acceptConnection first; without a discovered service, getService gives null.
        val changed = gatt!!.getService(UUID.fromString(WlReader.BLE_CRED_SERVICE)).getCharacteristic(characteristic.uuid)
        changed.value = frame
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, changed)
        // Runs the phone's answer, so written holds its reply when this returns.
        idle()
    }
}
