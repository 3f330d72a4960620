/*
 * Compile-time switches, all turned off.
 */
package com.briririx.keepcards.userdatastore

object Features {

    const val useExternalEngineApi = false

    const val useBle = false

    const val longRangeSupport = false

    const val pinEntry = false
}
