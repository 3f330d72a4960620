/*
 * Event that carries an RSSI reading as a plain Int.
 */
package com.galvavel.leafble

data class BtRssiReadEvent(val rssi : Int)
