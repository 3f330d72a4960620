/*
 * Service discovery outcome; the controller continues only when error is false and gatt is
 * non-null.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothGatt

data class BtServiceDiscoveryEvent(val gatt: BluetoothGatt?, val error: Boolean)
