/*
 * Starts finding devices only while the BLE, permission and service flags are all true, and stops
 * it as soon as any one is false.
 */
package com.briririx.keepcards.utilities

import com.galvavel.leafble.WlBluetoothController

object BtLatch {
    val tree = Tree(this)

    var bleActive = false
    var permissionActive = false
    var serviceActive = false

    /**
     * Re-evaluates after every update and calls startFinding or stopFinding each time, even when
     * the combined state is unchanged. For example, setting PERMISSION false while all three are
     * true stops finding.
     */
    fun set(type: BtLatchType, set: Boolean) {
        when (type) {
            BtLatchType.BLE -> bleActive = set
            BtLatchType.PERMISSION -> permissionActive = set
            BtLatchType.SERVICE -> serviceActive = set
        }
        if (bleActive && permissionActive && serviceActive) {
            tree.i("ble latch open")
            WlBluetoothController.startFinding()
        } else {
            tree.i("ble latch closed ble: $bleActive perm: $permissionActive svc: $serviceActive")
            WlBluetoothController.stopFinding()
        }
    }
}
