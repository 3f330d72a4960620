/*
 * Event carrying the characteristic from a read, which may be null.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothGattCharacteristic

data class BtReadEvent(val characteristic: BluetoothGattCharacteristic?)
