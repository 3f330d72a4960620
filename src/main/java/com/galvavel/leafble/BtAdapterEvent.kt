/*
 * Event that reports whether the Bluetooth adapter is on.
 */
package com.galvavel.leafble

data class BtAdapterEvent(val isOn: Boolean)
