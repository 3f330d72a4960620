/*
 * Holds the server's public key, hash and credential name in memory and stores each one as bytes
 * in SecureStore under its own entry. populateFromApi base64-decodes an X.509 certificate and
 * keeps its public key through Crypto.publicKeyFromPem. It then sets all three fields and saves
 * them at once. loadup reverses save, so the fields must be written before a later loadup can
 * restore them.
 */
package com.briririx.keepcards.userdatastore

import android.content.Context
import android.util.Base64
import com.briririx.keepcards.utilities.Crypto
import com.briririx.keepcards.utilities.SecureStore
import com.briririx.keepcards.utilities.Tree
import com.briririx.keepcards.utilities.toHexString
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.PublicKey

object ServerIdentity {
    private const val SERVER_PUBKEY_KEY = "com.galvavel.nyx.nyxapi.serveridentity"
    private const val SERVER_HASH_KEY = "com.galvavel.nyx.serveridentity.serverhash"
    private const val SERVER_CRED_NAME_KEY = "com.galvavel.nyx.serveridentity.name"
    /**
     * These three fields are process-wide state, and exists() treats the identity as present only
     * when none of them is null.
     */
    var publicKey: PublicKey? = null
    var hash: String? = null
    var credentialName: String? = null

    val tree = Tree(this)

    /**
     * pubKey must be base64 text of a whole certificate, not a bare key. Any exception returns
     * false, but fields already assigned keep their new values, for example when save throws.
     */
    fun populateFromApi(context: Context, pubKey: String, hash: String, name: String): Boolean {
        tree.i("populate server identity from api")
        try {
            val decodedPubKey = Base64.decode(pubKey, Base64.DEFAULT)
            tree.i("public key decoded ${decodedPubKey.toHexString()}")
            this.publicKey = Crypto.publicKeyFromPem(decodedPubKey)
            this.hash = hash
            this.credentialName = name
            save(context)
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    fun loadup(context: Context) {
        tree.i("load server identity")
        // When nothing is stored under this entry, publicKey keeps whatever value it already had.
        SecureStore.loadBytes(context, SERVER_PUBKEY_KEY)?.let { publicKeyBytes ->
            val bis = ByteArrayInputStream(publicKeyBytes)
            val ois = ObjectInputStream(bis)
            this.publicKey = ois.readObject() as PublicKey
            tree.i("public key: ${this.publicKey}")
        }
        // Missing entries become empty strings rather than null, so after loadup exists() turns on
        // publicKey alone.
        this.hash = String(SecureStore.loadBytes(context, SERVER_HASH_KEY) ?: byteArrayOf())
        this.credentialName = String(SecureStore.loadBytes(context, SERVER_CRED_NAME_KEY) ?: byteArrayOf())
    }

    fun save(context: Context) {
        tree.i("save server identity")
        val outputStream = ByteArrayOutputStream()
        // The key is written with Java serialization, which loadup reverses with
        // ObjectInputStream.
        val oos = ObjectOutputStream(outputStream)
        oos.writeObject(this.publicKey)
        SecureStore.saveBytes(context, SERVER_PUBKEY_KEY, outputStream.toByteArray())
        // A null hash or name is written as an empty array and comes back from loadup as an empty
        // string, not null.
        SecureStore.saveBytes(context, SERVER_HASH_KEY, this.hash?.toByteArray() ?: byteArrayOf())
        SecureStore.saveBytes(context, SERVER_CRED_NAME_KEY, this.credentialName?.toByteArray() ?: byteArrayOf())
    }

    fun exists(): Boolean {
        return publicKey != null && hash != null && credentialName != null
    }
}
