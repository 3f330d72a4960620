/*
 * Keeps the device's EC key pair, restoring it from SecureStore through Java serialization or
 * creating and saving a new one when none is stored. loadup must run before the key getters, which
 * return null while keyPair is unset.
 */
package com.briririx.keepcards.userdatastore

import android.content.Context
import android.util.Base64
import com.briririx.keepcards.utilities.Crypto
import com.briririx.keepcards.utilities.SecureStore
import com.briririx.keepcards.utilities.Tree
import com.briririx.keepcards.utilities.sha256
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.KeyPair

object Identity {

    private const val KEYPAIR_KEY = "com.galvavel.nyx.identity.keypair"
    private val tree = Tree(this)

    var keyPair: KeyPair? = null

    fun loadup(context: Context) {
        tree.i("load identity")
        val bytes: ByteArray? = SecureStore.loadBytes(context, KEYPAIR_KEY)
        if (bytes != null) {
            tree.i("identity exists")
            // Deserializes the whole KeyPair object written by regenerate; the cast throws if the
            // stored object is of another type.
            keyPair = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as KeyPair
            keyPair?.let { tree.i("public key: " + it.public.toString()) }
        } else {
            tree.i("generating new identity")
            regenerate(context)
        }
    }

    fun regenerate(context: Context) {
        keyPair = Crypto.generateEcPair()
        tree.i("save identity")
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).writeObject(keyPair)
        // Saved under the same key that loadup reads, so the next loadup restores this pair
        // instead of generating one.
        SecureStore.saveBytes(context, KEYPAIR_KEY, bytes.toByteArray())
    }

    fun base64PublicKey() : String? {
        return keyPair?.let {
            Base64.encodeToString(keyPair?.public?.encoded, Base64.DEFAULT)
        }
    }

    /**
     * Gives the SHA-256 digest of the encoded public key, not the key itself; Base64.DEFAULT
     * output is line-wrapped and ends with a newline.
     */
    fun publicKeyHash() : String? {
        return keyPair?.let {
            Base64.encodeToString(keyPair?.public?.encoded?.sha256(), Base64.DEFAULT)
        }
    }
}
