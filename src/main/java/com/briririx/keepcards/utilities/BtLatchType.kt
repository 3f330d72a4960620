/*
 * Names the three conditions that BtLatch.set combines.
 */
package com.briririx.keepcards.utilities

enum class BtLatchType {
    BLE, PERMISSION, SERVICE
}
