/*
 * Reports a coarse-location permission result; constructing it with no argument means granted.
 */
package com.galvavel.leafble

data class CoarseLocationGrantedEvent(val isGranted: Boolean = true)
