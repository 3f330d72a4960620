package com.galvavel.leafble.utilities

import android.bluetooth.BluetoothDevice

/**
 * A reader seen in a scan, with its averaged RSSI and its uid when the advertisement carries one.
 */
data class WlBleResult(val peripheral: BluetoothDevice, val rssi: Int, val rUid: ByteArray?)
