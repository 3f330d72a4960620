/*
 * Runs one Android BLE central: it scans for advertisers, ranks them by averaged signal strength,
 * connects to one device at a time and offers reads, writes, notifications and RSSI on
 * characteristics chosen by UUID. Results travel only as EventBus posts. Scanner and GATT
 * callbacks post events, and the object subscribes to its own scan results and tracker ticks. All
 * state lives in the singleton's fields, so setup must run first, discoverProfile must finish
 * before characteristic calls succeed, and teardown undoes setup. A connection is reported as up
 * only after the MTU exchange, and a running scan restarts itself after a fixed number of tracker
 * ticks.
 */
package com.galvavel.leafble.system

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.galvavel.leafble.BtAdapterEvent
import com.galvavel.leafble.BtBatchScanResultsEvent
import com.galvavel.leafble.BtConnectingEvent
import com.galvavel.leafble.BtConnectionEvent
import com.galvavel.leafble.BtDescriptorWriteEvent
import com.galvavel.leafble.BtNotificationEvent
import com.galvavel.leafble.BtReadEvent
import com.galvavel.leafble.BtRssiReadEvent
import com.galvavel.leafble.BtScanResultEvent
import com.galvavel.leafble.BtScanningEvent
import com.galvavel.leafble.BtServiceDiscoveryEvent
import com.galvavel.leafble.WlStatus
import com.galvavel.leafble.utilities.TayQ
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.fixedRateTimer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object Bluetooth {
    /**
     * Requested from the peer as soon as GATT connects; the negotiated value only reaches the log
     * in onMtuChanged.
     */
    val MAX_MTU = 420
    private val DEFAULT_SCAN_SETTINGS = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    /**
     * Number of BtScanResultEvent ticks before refreshScanIfNeeded restarts the scan; the
     * threshold is higher above API 23.
     */
    private val SCAN_REFRESH_MATCH = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) 33 else 3

    var btAdapter: BluetoothAdapter? = null
    var btLeScanner: BluetoothLeScanner? = null
    var filterList: ArrayList<ScanFilter>? = null
    var scanSettings: ScanSettings = DEFAULT_SCAN_SETTINGS
    var btDevice: BluetoothDevice? = null
    var btGatt: BluetoothGatt? = null
    /**
     * Blocks a second concurrent startScan; stopScan always resets it.
     */
    private var fIsScanning = false

    private var scanRefreshCounter = 0
    /**
     * Characteristics kept by onServicesDiscovered, keyed by UUID; every read, write and
     * notification call looks up here and fails if the UUID is absent.
     */
    private val btGattCharacteristics = HashMap<UUID, BluetoothGattCharacteristic>()
    /**
     * Wanted UUIDs from discoverProfile. Once it runs these are the caller's own list objects, so
     * clear and clearDevice empty the caller's lists as well.
     */
    private var serviceList = ArrayList<UUID>()
    private var characteristicList = ArrayList<UUID>()

    /**
     * Must run before any other call: it registers with EventBus, which throws if already
     * registered, reads the adapter, posts its state and starts the adapter-state receiver.
     */
    fun setup(context: Context, filterList: ArrayList<ScanFilter>? = null, scanSettings: ScanSettings = DEFAULT_SCAN_SETTINGS) {
        EventBus.getDefault().register(this)
        this.filterList = filterList
        this.scanSettings = scanSettings
        populate(context)

        // listen for BT adapter state changes
        BtAdapterState.register(context)
    }

    /**
     * Reverses setup; unregisterReceiver throws if setup never registered the receiver.
     */
    fun teardown(context: Context) {
        this.filterList = null
        this.scanSettings = DEFAULT_SCAN_SETTINGS
        // The scan and a held connection are ended before their handles are dropped.
        stopScan()
        btGatt?.close()
        clear()
        context.unregisterReceiver(BtAdapterState)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Drops adapter, scanner, device and discovered profile, as on adapter STATE_OFF; it closes
     * nothing itself.
     */
    fun clear() {
        btAdapter = null
        btLeScanner = null
        btDevice = null
        btGatt = null
        BtScanTracker.results.clear()
        btGattCharacteristics.clear()
        serviceList.clear()
        characteristicList.clear()
    }

    /**
     * Forgets only the connected device and its profile, keeping adapter, scanner and scan
     * results; callers close the GATT first.
     */
    fun clearDevice() {
        btDevice = null
        btGatt = null
        btGattCharacteristics.clear()
        serviceList.clear()
        characteristicList.clear()
    }

    @SuppressLint("MissingPermission")
    fun connect(context: Context, device: BluetoothDevice): WlStatus {
        // Only one device at a time. Any held device or GATT blocks a new connection, and the
        // failed attempt also closes the held GATT and clears the held device state. A closed GATT
        // gets no disconnect callback, so the disconnection is posted here.
        return if (btDevice == null && btGatt == null) {
            // Scanning stops before connecting. OK only means connectGatt was issued; the outcome
            // arrives through BtGattCallback as BtConnectionEvent.
            stopScan()
            EventBus.getDefault().post(BtConnectingEvent())

            btDevice = device
            // Below API 23 the overload with a transport doesn't exist, so the stack picks one;
            // both later branches make the same LE-only call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                btGatt = btDevice!!.connectGatt(context, false, BtGattCallback)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                btGatt = btDevice!!.connectGatt(context, false, BtGattCallback, BluetoothDevice.TRANSPORT_LE)
            } else {
                btGatt = btDevice!!.connectGatt(context, false, BtGattCallback, BluetoothDevice.TRANSPORT_LE)
            }

            WlStatus.OK
        }
        else {
            btGatt?.close()
            clearDevice()
            EventBus.getDefault().post(BtConnectionEvent(false, false))
            WlStatus.FAILED
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect(){
        // Only asks to disconnect; the GATT is closed and state cleared when STATE_DISCONNECTED
        // reaches BtGattCallback.
        btGatt?.disconnect()
    }

    @SuppressLint("MissingPermission")
    fun startScan(): WlStatus {
        // Fails with no scanner or while a scan runs; otherwise starts the system scan with the
        // filters and settings from setup, then the tracker timer.
        return if (btLeScanner != null) {
            if (fIsScanning) {
                WlStatus.FAILED
            }
            else {
                fIsScanning = true
                btLeScanner?.startScan(filterList, scanSettings, BtScanCallback)
                BtScanTracker.run()
                EventBus.getDefault().post(BtScanningEvent(true))
                WlStatus.OK
            }
        } else {
            WlStatus.FAILED
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Posts BtScanningEvent(false) even when no scan was running, as on every connect; the
        // tracker timer stops before the system scan.
        fIsScanning = false
        EventBus.getDefault().post(BtScanningEvent(false))
        BtScanTracker.stop()
        btLeScanner?.stopScan(BtScanCallback)
    }

    @SuppressLint("MissingPermission")
    fun discoverProfile(svcList: ArrayList<UUID>, chrcList: ArrayList<UUID>): WlStatus {
        // OK only means a GATT is held and discovery was requested. The lists decide which
        // characteristics onServicesDiscovered keeps, so the calls below fail until this has run
        // and completed.
        return btGatt?.let {
            serviceList = svcList
            characteristicList = chrcList
            it.discoverServices()
            WlStatus.OK
        } ?: run {
            WlStatus.FAILED
        }
    }

    @SuppressLint("MissingPermission")
    fun enableNotificationsFor(chrcUuid: UUID, gatt: BluetoothGatt): WlStatus {
        // Acts on the passed gatt rather than btGatt but still needs a characteristic from
        // discovery. It enables local delivery, then writes ENABLE_NOTIFICATION_VALUE into the
        // descriptor with that UUID; the peer's answer returns as BtDescriptorWriteEvent.
        btGattCharacteristics[chrcUuid]?.let{
            gatt.setCharacteristicNotification(it, true)
            val descriptor = it.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
            return WlStatus.OK
        }
        return WlStatus.FAILED
    }

    @SuppressLint("MissingPermission")
    fun writeWithoutResponse(packet: ByteArray, chrcUuid: UUID): WlStatus {
        // Fails when no GATT is held or discovery didn't keep the UUID; OK means the write was
        // handed to the stack, and no write result is posted by this object.
        btGatt?.let {
            btGattCharacteristics[chrcUuid]?.let {
                it.value = packet
                btGatt!!.writeCharacteristic(it)
                return WlStatus.OK
            }
        }
        return WlStatus.FAILED
    }

    @SuppressLint("MissingPermission")
    fun requestRead(chrcUuid: UUID): WlStatus {
        // Same preconditions as writeWithoutResponse; the value arrives later as BtReadEvent.
        btGatt?.let {
            btGattCharacteristics[chrcUuid]?.let {
                btGatt!!.readCharacteristic(it)
                return WlStatus.OK
            }
        }
        return WlStatus.FAILED
    }

    @SuppressLint("MissingPermission")
    fun requestRssi(): WlStatus {
        // The reading arrives later as BtRssiReadEvent.
        return btGatt?.let {
            it.readRemoteRssi()
            WlStatus.OK
        } ?: WlStatus.FAILED
    }

    private fun populate(context: Context) {
        // Posts BtAdapterEvent(false) when there is no adapter or it is off. Android returns a
        // null LE scanner while the adapter is off, so startScan fails until STATE_ON repopulates.
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        btAdapter = btManager.adapter
        if (btAdapter == null || (btAdapter != null && !btAdapter!!.isEnabled)) {
            EventBus.getDefault().post(BtAdapterEvent(false))
        } else {
            EventBus.getDefault().post(BtAdapterEvent(true))
        }
        btLeScanner = btAdapter?.bluetoothLeScanner
    }

    private fun refreshScanIfNeeded(){
        // Runs once per tracker tick on the main thread. With a threshold of 33, ticks one to 33
        // raise the counter and the 34th resets it and restarts the scan; at one tick per 300 ms
        // that is about every 10.2 s, or 1.2 s with a threshold of 3.
        if(scanRefreshCounter < SCAN_REFRESH_MATCH) {
            scanRefreshCounter++
        }
        else {
            scanRefreshCounter = 0
            stopScan()
            startScan()
        }
    }

    /**
     * Keeps the singleton in step with the adapter: STATE_ON repopulates, STATE_OFF clears, and
     * the turning states are ignored.
     */
    private object BtAdapterState: BroadcastReceiver() {
        fun register(context: Context){
            val filter = IntentFilter()
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            context.registerReceiver(this, filter)
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // A missing extra reads as STATE_OFF and clears state. On STATE_ON populate posts
                // its own adapter event first, so listeners get BtAdapterEvent(true) twice.
                val state: Int? = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                if (state != null && state == BluetoothAdapter.STATE_ON) {
                    populate(context!!)
                    EventBus.getDefault().post(BtAdapterEvent(true))
                }
                else if (state != null && state == BluetoothAdapter.STATE_OFF) {
                    clear()
                    EventBus.getDefault().post(BtAdapterEvent(false))
                }
            }
        }
    }

    /**
     * Forwards each single ScanResult onto EventBus, where Bluetooth.onScanResult receives it;
     * batch results and scan failures aren't overridden.
     */
    private object BtScanCallback : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            EventBus.getDefault().post(result)
        }
    }

    /**
     * Turns GATT callbacks into EventBus posts whose error flag is true when status isn't
     * GATT_SUCCESS.
     */
    private object BtGattCallback : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    //Connected to GATT Server
                    if(gatt != null) {
                        // Asks for high connection priority, blocks this callback thread for 100
                        // ms, then requests MAX_MTU; listeners learn of the connection only from
                        // onMtuChanged.
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                        Thread.sleep(100)
                        gatt.requestMtu(MAX_MTU)
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    //Disconnected from GATT Server
                    gatt?.close()
                    // clearDevice empties btDevice and btGatt, which connect requires before it
                    // will open another link.
                    clearDevice()
                    EventBus.getDefault().post(BtConnectionEvent(false, status != BluetoothGatt.GATT_SUCCESS))
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            Log.d("---------- DEBUG LFM", "mtu changed: $mtu")
            // This is the connected signal for listeners, sent after the MTU exchange whether or
            // not it succeeded, with the error flag set on failure.
            EventBus.getDefault().post(BtConnectionEvent(true, status != BluetoothGatt.GATT_SUCCESS))
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            gatt?.let{
                Log.d("---------- DEBUG LFM", "gatt profile:")
                for (svc in it.services) {
                    Log.d("---------- DEBUG LFM", "- svc: ${svc.uuid}")
                    for (chrc in svc.characteristics) {
                        Log.d("---------- DEBUG LFM", "---- chrc: ${chrc.uuid}")
                    }
                    // Keeps a characteristic only when its service and its own UUID were both
                    // asked for: with services [A] and characteristics [x], x under service B is
                    // skipped. The same UUID under two wanted services keeps the later one.
                    if(serviceList.contains(svc.uuid)) {
                        for (chrc in svc.characteristics) {
                            if(characteristicList.contains(chrc.uuid)) {
                                btGattCharacteristics[chrc.uuid] = chrc
                            }
                        }
                    }
                }
            }
            // Posted even when gatt is null or discovery failed, so listeners must check the error
            // flag before using the characteristic calls.
            EventBus.getDefault().post(BtServiceDiscoveryEvent(gatt, status != BluetoothGatt.GATT_SUCCESS))
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)
            // Carries only the error flag, not which descriptor was written.
            EventBus.getDefault().post(BtDescriptorWriteEvent(status != BluetoothGatt.GATT_SUCCESS))
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            EventBus.getDefault().post(BtNotificationEvent(characteristic))
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicRead(gatt, characteristic, status)
            // The status isn't forwarded, so a failed read also produces BtReadEvent.
            EventBus.getDefault().post(BtReadEvent(characteristic))
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            // The status is dropped, so listeners can't tell a failed reading from a real one.
            EventBus.getDefault().post(BtRssiReadEvent(rssi))
        }
    }

    @Subscribe
    fun onScanResult(result: ScanResult) {
        // Receives BtScanCallback's posts on the posting thread. Only negative RSSI is tracked; a
        // result reporting 0 or above is dropped.
        if (result.rssi < 0) {
            BtScanTracker.add(result)
        }
    }

    /**
     * Tracker ticks are posted from the timer thread; MAIN mode moves the restart check onto the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtScanTrackerEvent(event: BtScanResultEvent) {
        refreshScanIfNeeded()
    }

    /**
     * Holds the latest result per device address with its receive time, plus a TayQ of RSSI
     * readings. The maps are shared by event handlers and the timer thread, which every 300 ms
     * drops stale devices and posts the strongest one and the full list.
     */
    internal object BtScanTracker {

        private const val PERIOD = 300L
        private const val EXPIRATION = 1000L
        private var timer: Timer? = null
        val results = ConcurrentHashMap<String, Pair<ScanResult, Long>>()
        val distances = ConcurrentHashMap<String, TayQ<Int>>()

        fun add(result: ScanResult) {
            // Overwrites the latest result and time for the address; the TayQ(2) is created on
            // first sighting and fed every reading after.
            results[result.device.address] = Pair(result, System.currentTimeMillis())
            if (!distances.containsKey(result.device.address)) {
                distances[result.device.address] = TayQ(2)
            }
            distances[result.device.address]!!.push(result.rssi)
        }

        fun run() {
            // Fires at once, then every PERIOD ms on a background timer thread, until stop cancels
            // it.
            timer = fixedRateTimer(null, false, 0L, PERIOD) {
                cleanOut()
                getClosest()
            }
        }

        internal fun cleanOut(){
            val now = System.currentTimeMillis()
            for (addr in results.keys ) {
                // The entry is read again by key while iterating; one removed since, by clear() on
                // the main thread, is skipped.
                val value = results[addr] ?: continue
                // Seen at 5000 and checked at 6001, 5000 + 1000 < 6001 removes the entry and its
                // readings; checked at 6000 it stays.
                if (value.second + EXPIRATION < now) {
                    results.remove(addr)
                    distances.remove(addr)
                }
            }
        }

        internal fun getClosest(){
            // Ranks by getDistance, where the larger value wins, so -60 beats -70, and a tie keeps
            // the entry met first. No results posts BtScanResultEvent(null, null); the batch event
            // is posted every tick, even when empty.
            var closest: Triple<ScanResult, Int, ByteArray?>? = null
            val bundles = ArrayList<Triple<ScanResult, Int, ByteArray?>>()

            for (addr in results.keys) {
                val result = results[addr]?.first ?: continue
                val current = Triple(
                    result,
                    getDistance(addr),
                    extractReaderUid(result)
                )
                if (closest == null || current.second > closest.second) {
                    closest = current
                }
                bundles.add(current)
            }
            if (closest == null) {
                EventBus.getDefault().post(BtScanResultEvent(null, null))
            }
            else {
                EventBus.getDefault().post(
                    BtScanResultEvent(
                        Pair(
                            closest.first,
                            closest.second
                        ), closest.third
                    ))
            }
            EventBus.getDefault().post(BtBatchScanResultsEvent(bundles))
        }

        private fun extractReaderUid(result: ScanResult): ByteArray? {
            return if (result.scanRecord != null && result.scanRecord!!.bytes.size > 55) {
                // Takes the eight advertisement bytes at offsets 48 through 55 of the raw scan
                // record. A record shorter than 56 bytes has no reader id.
                result.scanRecord!!.bytes.slice(48..55).toByteArray()
            } else {
                null
            }
        }

        private fun getDistance(addr: String): Int {
            // Only reports an averaged RSSI once TayQ holds two readings. For example, readings of
            // -60 and -71 give (-131 / 2.0).toInt() = -65. A device with fewer readings gets -120,
            // so it ranks below any averaged device, as does one whose readings cleanOut has just
            // dropped.
            val readings = distances[addr] ?: return -120
            return if (readings.size() == 2) {
                ((readings.items[0] + readings.items[1]) / 2.0).toInt()
            } else {
                -120
            }
        }

        fun stop() {
            // Does nothing when no timer runs; a cancelled timer is dropped, and run creates a
            // fresh one.
            if (timer != null) {
                timer!!.cancel()
                timer = null
            }
        }
    }
}
