/*
 * Posted scan state; the controller maps true to scanning() and false to stopped().
 */
package com.galvavel.leafble

data class BtScanningEvent(val isScanning: Boolean)
