@file:JvmName("CryptoKt")

package com.briririx.keepcards.utilities

import java.security.MessageDigest

fun ByteArray.sha256(): ByteArray {
    return MessageDigest.getInstance("SHA-256").digest(this)
}
