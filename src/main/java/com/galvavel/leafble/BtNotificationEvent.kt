/*
 * Event carrying the characteristic from a notification, which may be null.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothGattCharacteristic

data class BtNotificationEvent(val characteristic : BluetoothGattCharacteristic?)
