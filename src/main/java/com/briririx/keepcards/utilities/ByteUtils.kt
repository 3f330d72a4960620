/*
 * Converts between byte arrays and uppercase hexadecimal text, two characters per byte.
 */
package com.briririx.keepcards.utilities

private val hexArray = "0123456789ABCDEF".toCharArray()
fun ByteArray.toHexString(): String {
    val hexChars = CharArray(size * 2)
    for (j in indices) {
        // Masking with 0xFF maps negative bytes to 0..255, so byte -1 becomes 255 and is written
        // as "FF".
        val v = get(j).toInt() and 0xFF
        hexChars[j * 2] = hexArray[v ushr 4]
        hexChars[j * 2 + 1] = hexArray[v and 0x0F]
    }
    return String(hexChars)
}

fun String.toHexByteArray(): ByteArray {
    val len = length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        // Reads the high nibble first and accepts either case, so "0a" gives (0 shl 4) + 10 = 10.
        data[i / 2] = ((Character.digit(this[i], 16) shl 4)
                + Character.digit(this[i + 1], 16)).toByte()
        i += 2
    }
    return data
}
