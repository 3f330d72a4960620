/*
 * Event carrying the connection state and whether an error occurred.
 */
package com.galvavel.leafble

data class BtConnectionEvent(val isConnected: Boolean, val error : Boolean)
