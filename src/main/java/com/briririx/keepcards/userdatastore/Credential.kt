/*
 * Holds one set of credential byte fields in memory and mirrors them to SecureStore, with one
 * entry per key. loadup fills the fields from storage, commit writes every field back, and delete
 * removes every stored entry. delete leaves the in-memory fields as they are, so they keep their
 * values until reassigned or reloaded. exists checks only the in-memory fields, so it reflects
 * storage only after loadup has run or the fields have been set.
 */
package com.briririx.keepcards.userdatastore

import android.content.Context
import com.briririx.keepcards.utilities.SecureStore

object Credential {

    val DEVICE_ID_KEY = "com.galvavel.nyx.deviceid"
    val ACCESS_KMD_KEY = "com.galvavel.nyx.accesskmd"
    val ACCESS_CP_KEY = "com.galvavel.nyx.accesscp"
    val KEYSET_KMD_KEY = "com.galvavel.nyx.keysetkmd"
    val KEYSET_CP_KEY = "com.galvavel.nyx.keysetcp"
    val META_KEY = "com.galvavel.nyx.meta"
    val CARD_DISPLAY_KEY = "com.galvavel.nyx.carddisplay"

    /**
     * Every field starts empty, and exists() treats an empty array as a missing value.
     */
    var deviceId = byteArrayOf()
    var accessKmd = byteArrayOf()
    var accessCp = byteArrayOf()
    var keysetKmd = byteArrayOf()
    var keysetCp = byteArrayOf()
    var metadata = byteArrayOf()
    var cardDisplay = ""

    fun commit(context: Context) {
        SecureStore.saveBytes(context, DEVICE_ID_KEY, deviceId, false)
        SecureStore.saveBytes(context, ACCESS_KMD_KEY, accessKmd, false)
        SecureStore.saveBytes(context, ACCESS_CP_KEY, accessCp, false)
        SecureStore.saveBytes(context, KEYSET_KMD_KEY, keysetKmd, false)
        SecureStore.saveBytes(context, KEYSET_CP_KEY, keysetCp, false)
        SecureStore.saveBytes(context, META_KEY, metadata, false)
        // cardDisplay is written as UTF-8 bytes, matching the decoding in loadup, and uses
        // SecureStore's default for the last argument, unlike the byte fields.
        SecureStore.saveBytes(context, CARD_DISPLAY_KEY, cardDisplay.toByteArray())
    }

    fun loadup(context: Context) {
        // A missing entry becomes an empty array rather than null, so the fields are never null.
        deviceId = SecureStore.loadBytes(context, DEVICE_ID_KEY, false) ?: byteArrayOf()
        accessKmd = SecureStore.loadBytes(context, ACCESS_KMD_KEY, false) ?: byteArrayOf()
        accessCp = SecureStore.loadBytes(context, ACCESS_CP_KEY, false) ?: byteArrayOf()
        keysetKmd = SecureStore.loadBytes(context, KEYSET_KMD_KEY, false) ?: byteArrayOf()
        keysetCp = SecureStore.loadBytes(context, KEYSET_CP_KEY, false) ?: byteArrayOf()
        metadata = SecureStore.loadBytes(context, META_KEY, false) ?: byteArrayOf()
        // A missing entry becomes an empty string.
        cardDisplay = SecureStore.loadBytes(context, CARD_DISPLAY_KEY)?.toString(Charsets.UTF_8) ?: ""
    }

    fun delete(context: Context) {
        SecureStore.removeEntry(context, DEVICE_ID_KEY)
        SecureStore.removeEntry(context, ACCESS_KMD_KEY)
        SecureStore.removeEntry(context, ACCESS_CP_KEY)
        SecureStore.removeEntry(context, KEYSET_KMD_KEY)
        SecureStore.removeEntry(context, KEYSET_CP_KEY)
        SecureStore.removeEntry(context, META_KEY)
        SecureStore.removeEntry(context, CARD_DISPLAY_KEY)
    }

    /**
     * cardDisplay is not checked, so a credential with no display text still counts as present;
     * any single empty array makes this false.
     */
    fun exists() : Boolean {
        return deviceId.isNotEmpty()
                && accessKmd.isNotEmpty()
                && accessCp.isNotEmpty()
                && keysetKmd.isNotEmpty()
                && keysetCp.isNotEmpty()
                && metadata.isNotEmpty()
    }
}
