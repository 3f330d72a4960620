/*
 * Callback contract for WlBluetoothController, whose handlers call it on the main thread;
 * closestDevice receives all nulls when no result arrived or the device is still blocked by
 * anti-passback.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothDevice
import com.galvavel.leafble.utilities.WlBleResult

interface WlBluetoothEventListener{

    fun rssiRead(rssi: Int)
    fun nearbyDevices(devices : ArrayList<WlBleResult>)

    fun closestDevice(peripheral: BluetoothDevice?, rssi: Int?, rUid: ByteArray?)
    fun readResponse(packet: ByteArray)
    fun notification(packet: ByteArray)
    fun connected()
    fun disconnected()

    fun connecting()

    fun bleOn()
    fun bleOff()

    fun unsupported()
    fun scanning()
    fun stopped()
    fun error()
}
