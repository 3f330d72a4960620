/*
 * Carries one scan result paired with an Int, plus an optional byte array, and overrides equality
 * so events with equal pairs and equal array contents compare equal and hash alike.
 */
package com.galvavel.leafble

import android.bluetooth.le.ScanResult

data class BtScanResultEvent(val result: Pair<ScanResult,Int>?, val rUid: ByteArray?) {

    // Compare rUid by content rather than by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BtScanResultEvent

        if (result != other.result) return false
        if (rUid != null) {
            if (other.rUid == null) return false
            if (!rUid.contentEquals(other.rUid)) return false
        } else if (other.rUid != null) return false

        return true
    }

    override fun hashCode(): Int {
        var hash = result?.hashCode() ?: 0
        // A null rUid adds 0 here, matching equals, which treats two null arrays as equal.
        hash = 31 * hash + (rUid?.contentHashCode() ?: 0)
        return hash
    }
}
