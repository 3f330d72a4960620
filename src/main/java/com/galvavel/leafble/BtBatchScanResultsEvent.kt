package com.galvavel.leafble

import android.bluetooth.le.ScanResult

/**
 * Each Triple holds a scan result, an Int and the reader uid, null when it is missing.
 */
data class BtBatchScanResultsEvent(val allResults: ArrayList<Triple<ScanResult, Int, ByteArray?>>)
