/*
 * Stores byte values as hex-encoded ciphertext in a private SharedPreferences file. Each value is
 * encrypted either with a key derived from a password or with the key held under
 * SECURE_STORAGE_ALIAS. initializeStore creates the alias keys, derives the user key and writes an
 * encrypted marker. Later sessions call unlock, which derives the key again and checks that the
 * marker decrypts back to SETUP_VAL. All methods share userKey, so saving and removing fail until
 * initializeStore or unlock has run.
 */
package com.briririx.keepcards.utilities

import android.content.Context
import android.content.SharedPreferences

object SecureStore {
    private const val PREFS_NAME = "com.galvavel.nyx.securestore"
    private const val SECURE_STORAGE_ALIAS = "com.galvavel.nyx.securestore.key"
    private const val SETUP_KEY = "$PREFS_NAME.exists"
    private val SETUP_VAL = "nyxvalidationblock".toByteArray()

    private const val NULL_STRING = ""

    private val tree = Tree(this)
    /**
     * Stays null until a derivation succeeds. While it is null, saveBytes and removeEntry refuse
     * to work.
     */
    private var userKey: ByteArray? = null

    /**
     * Hashes the password, encrypts the hash with the alias key and keeps the first 32 bytes as
     * userKey. An exception is swallowed and leaves userKey unchanged.
     */
    private fun deriveUserKey(pass: ByteArray) {
        try {
            val crypto = Crypto(SECURE_STORAGE_ALIAS)
            val keyCombo = crypto.encrypt(pass.sha256())
            userKey = keyCombo.take(32).toByteArray()
            tree.i("datakey: $userKey")
        } catch (ex : Exception) {
            tree.i("Problem in deriveUserKey: ${ex.message}")
        }
    }

    fun unlock(context: Context, pass: ByteArray): Boolean {
        tree.i("unlock store")
        deriveUserKey(pass)
        // If the key does not match the one from initializeStore, decryption fails or gives
        // different bytes, and this returns false.
        return validate(context)
    }

    fun initializeStore(context: Context, password: ByteArray) {
        tree.i("initialize store")
        val crypto = Crypto(SECURE_STORAGE_ALIAS)
        // The keys must exist before deriveUserKey, which encrypts with this alias.
        crypto.generateKeys()
        deriveUserKey(password)
        // Needs the userKey set above. If derivation failed, nothing is saved and exists stays
        // false.
        saveBytes(context, SETUP_KEY, SETUP_VAL)
    }

    fun exists(context: Context): Boolean {
        // Only checks that the marker entry is present and non-empty; it does not decrypt it.
        val result = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(SETUP_KEY, NULL_STRING) != NULL_STRING
        tree.i("store exists: $result")
        return result
    }

    fun validate(context: Context): Boolean {
        // A missing or undecryptable marker becomes an empty array, which never equals SETUP_VAL.
        val result = SETUP_VAL contentEquals (loadBytes(context, SETUP_KEY) ?: ByteArray(0))
        tree.i("store validated: $result")
        return result
    }

    fun saveBytes(context: Context, key: String, value: ByteArray, userInfoRequired: Boolean = true): Boolean {
        // Checked for both modes, so even alias-key saves need an unlocked store.
        if (userKey == null) {
            tree.e("failed to save $key. store not unlocked")
            return false
        }

        val encryptedByte = if(userInfoRequired) {
            Crypto.externalEncrypt(value, userKey!!).toHexString()
        } else {
            Crypto(SECURE_STORAGE_ALIAS).encrypt(value).toHexString()
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().apply {
                    putString(key, encryptedByte)
                }.apply()
        tree.i("saved $key")
        return true
    }
    fun loadBytes(context: Context, key: String, userInfoRequired: Boolean = true): ByteArray? {
        val encryptedData = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, NULL_STRING)
        // Both a missing key and a stored empty string give null.
        if (encryptedData == NULL_STRING) {
            tree.e("not in secure store $key")
        } else {
            try {
                tree.i("loaded $key")
                // Use the same userInfoRequired value the entry was saved with, because the two
                // modes use different keys.
                return if(userInfoRequired) {
                    userKey?.let {
                        Crypto.externalDecrypt(encryptedData!!.toHexByteArray(), it)
                    } ?: run {
                        tree.e("failed to save $key. store not unlocked")
                        null
                    }
                } else {
                    val crypto = Crypto(SECURE_STORAGE_ALIAS)
                    crypto.decrypt(encryptedData!!.toHexByteArray())
                }

            } catch(ex : Exception) {
                tree.e("error decrypting loaded data")
                tree.e("${ex.localizedMessage}")
            }
        }
        return null
    }

    fun removeEntry(context: Context, key : String) : Boolean {
        if(userKey == null) {
            tree.e("failed to remove store entry $key")
            return false
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .remove(key)
        .apply()
        tree.i("remove store entry $key")
        return true
    }

    fun clear(context: Context): Boolean {
        tree.i("clear store")
        // Needs no unlock and also removes the marker, so exists returns false afterwards.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        return true
    }
}
