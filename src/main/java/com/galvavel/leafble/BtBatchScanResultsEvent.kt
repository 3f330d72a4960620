package com.galvavel.leafble

import android.bluetooth.le.ScanResult

/**
 * Each Triple holds a scan result, an Int and a ByteArray.
 */
data class BtBatchScanResultsEvent(val allResults: ArrayList<Triple<ScanResult, Int, ByteArray>>)
