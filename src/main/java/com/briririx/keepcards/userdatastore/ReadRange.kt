/*
 * Maps a stored read-range code to an RSSI threshold and keeps it in threshold. load reads the
 * one-byte code, set saves a code and updates threshold, and reset returns to the short range.
 */
package com.briririx.keepcards.userdatastore

import android.content.Context
import com.briririx.keepcards.utilities.SecureStore
import com.briririx.keepcards.utilities.Tree

object ReadRange {
    private const val RANGE_KEY = "com.galvavel.nyx.readrange"

    private const val SHORT = -70
    private const val MEDIUM = -80
    private const val LONG = -86

    val CODE_SHORT = 0x01
    val CODE_MEDIUM = 0x02
    val CODE_LONG = 0x03

    val tree = Tree(this)

    /**
     * threshold stays at SHORT until load or set runs.
     */
    var threshold = SHORT

    fun load(context: Context) {
        // With no stored entry the code defaults to CODE_SHORT, so a fresh install gives a
        // threshold of -70; any byte other than 2 or 3 also maps to SHORT.
        val encoded = SecureStore.loadBytes(context, RANGE_KEY) ?: byteArrayOf(CODE_SHORT.toByte())
        val setting = encoded[0]
        threshold = when {
            setting == CODE_MEDIUM.toByte() -> MEDIUM
            setting == CODE_LONG.toByte() -> LONG
            else -> SHORT
        }
        tree.i("ble read range loaded, rssi threshold: $threshold")
    }

    fun set(context: Context, setting: Int) {
        // The code is saved as one byte, matching the single byte that load reads.
        SecureStore.saveBytes(context, RANGE_KEY, byteArrayOf(setting.toByte()))
        threshold = when {
            setting == CODE_MEDIUM -> MEDIUM
            setting == CODE_LONG -> LONG
            else -> SHORT
        }
        tree.i("store new ble read range, setting: $setting")
    }

    fun reset(context: Context) {
        tree.i("reset ble read range")
        threshold = SHORT
        set(context, CODE_SHORT)
    }
}
