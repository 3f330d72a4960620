/*
 * Puts a single listener in front of the Bluetooth helper. bind registers this object on the
 * EventBus and sets up scanning with one service-UUID filter, and the public methods forward to
 * Bluetooth. Handlers running on the main thread turn low-level events into listener callbacks.
 * Connecting runs as a chain: a connected event starts profile discovery, a successful discovery
 * enables notifications on the data characteristic, and a successful descriptor write reports
 * connected(), while an error at any step reports error(). An anti-passback table hides a device
 * from scan results for six seconds after addToAntiPassback.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.content.Context
import android.os.ParcelUuid
import com.galvavel.leafble.system.Bluetooth
import com.galvavel.leafble.utilities.WlBleResult
import com.galvavel.leafble.utilities.WlReader
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object WlBluetoothController{

    /**
     * Set by bind and cleared by unbind; every handler uses safe calls, so events that arrive
     * while it is null are dropped.
     */
    private var listener: WlBluetoothEventListener? = null

    /* SETUP */
    @JvmOverloads fun bind(context: Context, listener: WlBluetoothEventListener, filterNames: ArrayList<String> = arrayListOf("ETHS")) {
        // Registers this object's @Subscribe handlers so the Bt events below reach it.
        EventBus.getDefault().register(this)
        this.listener = listener
        //Setup BT with all of the service UUIDs from WL readers.
        Bluetooth.setup(context, ArrayList<ScanFilter>().apply{add(getEthosFilter())})
    }

    fun unbind(context: Context) {
        this.listener = null
        Bluetooth.teardown(context)
        EventBus.getDefault().unregister(this)
    }

    /* PUBLIC API */
    fun startFinding(): WlStatus {
        return Bluetooth.startScan()
    }

    fun stopFinding() {
        Bluetooth.stopScan()
    }

    fun connect(context: Context, reader: BluetoothDevice): WlStatus {
        return Bluetooth.connect(context, reader)
    }

    fun disconnect() {
        Bluetooth.disconnect()
    }

    fun writePacket(packet: ByteArray): WlStatus {
            // Writes without waiting for a response, always to the data-transfer characteristic.
            return Bluetooth.writeWithoutResponse(packet, UUID.fromString(WlReader.DATA_TRANSFER_CHARAC))
    }

    fun addToAntiPassback() {
        // Does nothing when no device is held; otherwise it stamps the device address with the
        // current time, which hides the device from scan results until TIMEOUT passes.
        Bluetooth.btDevice?.let { AntiPassback.add(it) }
    }


    /* BLUETOOTH HANDLERS */
    @Deprecated("No longer filtering by ad name, just service")
    private fun getEthosFilterForName(name: String): ScanFilter {
        return ScanFilter.Builder().setDeviceName(name).setServiceUuid(ParcelUuid.fromString(WlReader.BLE_CRED_SERVICE)).build()
    }

    private fun getEthosFilter() : ScanFilter {
        return ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(WlReader.BLE_CRED_SERVICE)).build()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Deprecated("internal api function")
    fun onBtAdapterEvent(event: BtAdapterEvent) {
        if(event.isOn) {
            listener?.bleOn()
        } else {
            listener?.bleOff()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Deprecated("internal api function")
    fun onBtConnectingEvent(event: BtConnectingEvent) {
        listener?.connecting()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Deprecated("internal api function")
    fun onBtConnectionEvent(event: BtConnectionEvent) {
        // Returning early means a failed connection never starts discovery.
        if(event.error) {
            listener?.error()
            return
        }

        when(event.isConnected) {
            true -> {
                // A non-OK status reports error() at once; otherwise the chain continues in
                // onBtServiceDiscoveryEvent.
                if(Bluetooth.discoverProfile(arrayListOf(UUID.fromString(WlReader.BLE_CRED_SERVICE)), arrayListOf(UUID.fromString(WlReader.DATA_TRANSFER_CHARAC))) != WlStatus.OK) {
                    listener?.error()
                }
            }
            false -> {
                listener?.disconnected()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Deprecated("internal api function")
    fun onBtServiceDiscoveryEvent(event: BtServiceDiscoveryEvent) {
        if(event.error) {
            listener?.error()
            return
        }

        val gatt = event.gatt
        if (gatt != null) {
            // connected() is not reported here but later, from onBtDescriptorEvent, once the
            // descriptor write succeeds.
            Bluetooth.enableNotificationsFor(UUID.fromString(WlReader.DATA_TRANSFER_CHARAC), gatt)
        } else {
            listener?.error()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Deprecated("internal api function")
    fun onBtDescriptorEvent(event: BtDescriptorWriteEvent) {
        if(event.error) {
            listener?.error()
            return
        }
        // Last link of the connection chain: only here does the listener learn the connection is
        // ready.
        listener?.connected()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Deprecated("internal api function")
    fun onBtNotificationEvent(event: BtNotificationEvent) {
        event.characteristic?.let{
            // Forwards the characteristic's current value bytes.
            listener?.notification(it.value)
        } ?: run {
            //The characteristic passed was null unexpectedly
            listener?.error()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Deprecated("internal api function")
    fun onBtScanEvent(event: BtScanResultEvent) {
        event.result?.let {
            // Checking may also remove an expired entry, so the first result after the timeout
            // clears the block.
            if(AntiPassback.canConnect(it.first.device)) {
                listener?.closestDevice(it.first.device, it.second, event.rUid)
                return
            }
        }
        // No result, or the device is still blocked by anti-passback
        listener?.closestDevice(null, null, null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Deprecated("internal api function")
    fun onBatchBtScanEvent(event: BtBatchScanResultsEvent) {

        // Strongest signal first: RSSIs -50, -80, -65 are delivered as -50, -65, -80.
        val devices = event.allResults.map { WlBleResult(it.first.device, it.second, it.third) }.sortedByDescending{it.rssi}
        listener?.nearbyDevices(ArrayList(devices))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Deprecated("internal api function")
    fun onBtScanningEvent(event: BtScanningEvent) {
        if(event.isScanning) {
            listener?.scanning()
        } else {
            listener?.stopped()
        }
    }

    /**
     * Maps device address to the time it was added; an entry is removed only when canConnect finds
     * it expired, so addresses that are never checked again stay in the map.
     */
    private object AntiPassback {
        /**
         * Six seconds, in milliseconds.
         */
        const val TIMEOUT = 6 * 1000L
        val devices = HashMap<String, Long>()

        fun add(device: BluetoothDevice) {
            devices[device.address] = System.currentTimeMillis()
        }

        fun canConnect(device: BluetoothDevice) : Boolean {
            return if(devices.containsKey(device.address)){
                val deviceTime = devices[device.address]!!

                // Strict comparison: added at 10000 ms, the device is still blocked at 16000 and
                // allowed (and removed) from 16001 on.
                if(deviceTime + TIMEOUT < System.currentTimeMillis()) {
                    devices.remove(device.address)
                    true
                } else {
                    false
                }
            } else {
                true
            }
        }
    }
}
