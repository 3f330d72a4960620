package com.galvavel.leafble

/**
 * Credential class containing necessary keys for transactions
 * @param cp Credential passport
 * @param kmd Key management data
 * @param dUId Decryption Unique Identifier
 */
data class WlCredential(
    val cp:ByteArray,
    val kmd:ByteArray,
    val dUId:ByteArray
)
