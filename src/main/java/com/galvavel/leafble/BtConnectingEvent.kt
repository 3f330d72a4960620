/*
 * Event flag for a connection attempt; connecting defaults to true.
 */
package com.galvavel.leafble

data class BtConnectingEvent(val connecting : Boolean = true)
