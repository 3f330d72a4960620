/*
 * Answers NFC card commands by running a WlTransaction with either a keyset or an access
 * credential, but only while the shared preference app_is_open is true. A transaction starts on
 * the first command after a deactivation or after the previous one ended. Every later command goes
 * through nfcTranseive. Completion, failure or a second bad SW1 ends it and switches payloads, so
 * the next tap tries the other credential. The transaction flag, the payload choice and the bad
 * SW1 counter live in the companion, so they persist across service instances.
 */
package com.briririx.keepcards.service

import androidx.preference.PreferenceManager
import com.briririx.keepcards.userdatastore.Credential
import com.briririx.keepcards.utilities.Tree
import com.briririx.keepcards.utilities.toHexString
import com.galvavel.leafble.WlCredential
import com.galvavel.leafble.WlNfcService
import com.galvavel.leafble.WlStatus
import com.galvavel.leafble.WlTransaction

class NfcService : WlNfcService() {

    /**
     * The first transaction uses KEYSET; switchPayload alternates after that, or pins ACCESS when
     * no keyset credential is loaded.
     */
    enum class ActivePayload {
        KEYSET,
        ACCESS
    }

    /**
     * Filled from Credential at each transaction start; both are set together, and when no
     * credential exists they keep what an earlier load put there.
     */
    private var accessCredential: WlCredential? = null
    private var keysetCredential: WlCredential? = null

    private val NFC_STARTSTOP_KEY = "flutter.keepcards.disable"

    companion object {
        private val tree = Tree(NfcService.Companion)
        private var fStartTransaction = true
        private var activePayload: ActivePayload = ActivePayload.KEYSET

        private const val BAD_SW1 = 0x6f.toByte()

        /**
         * Counts bad SW1 responses across commands and transactions; it is cleared only when it
         * reaches two.
         */
        private var badSw1Counter = 0
    }

    override fun deactivated(reason: Int) {
        super.deactivated(reason)
        tree.i("nfc deactivated")
        // The next command starts a fresh transaction; the payload is kept, so the switch made
        // when the last transaction ended still applies.
        fStartTransaction = true
    }

    override fun handleTranseive(command: ByteArray?): ByteArray {
        tree.i("nfc cmd ${command?.toHexString()}")
        // Read on every command, so a change to the preference takes effect on the next one.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        if (prefs.contains("app_is_open")) {
            tree.i("Disable NFC key found")
        } else {
            tree.i("Disable NFC key not found")
        }

        val value = prefs.getBoolean("app_is_open", false)
        tree.i("Value is : ${value}")

        if (value) {
            if (fStartTransaction) {
                tree.i("nfc start transaction")
                loadCredential()
                // loadCredential sets both credentials together, so a non-null access credential
                // means a keyset one is present too.
                if (accessCredential == null) {
                    return GENERIC_ERROR_RSP
                }
                val credential = when (activePayload) {
                    ActivePayload.KEYSET -> {
                        tree.i("nfc use keyset payload")
                        keysetCredential
                    }
                    ActivePayload.ACCESS -> {
                        tree.i("nfc use access payload")
                        accessCredential
                    }
                }!!
                WlTransaction.start(true, credential, true)
                fStartTransaction = false
            }

            // A null command is passed as an empty array.
            val (status, response) = WlTransaction.nfcTranseive(command ?: byteArrayOf())
            tree.i("nfc rsp ${response.toHexString()}")

            return when (status) {
                WlStatus.OK -> {
                    // Example: the first bad SW1 raises the counter to 1 and the response goes
                    // out. The second raises it to 2, which switches payload and forces a new
                    // transaction on the next command, yet that response is still returned.
                    if (response.isBadSw1() && 2 <= ++badSw1Counter) {
                        tree.e("bad nfc sw1 limit")
                        switchPayload()
                        fStartTransaction = true
                        badSw1Counter = 0
                    }
                    response
                }
                WlStatus.COMPLETE -> {
                    // Success and every status other than OK switch the payload, so the next
                    // transaction uses the other credential.
                    switchPayload()
                    fStartTransaction = true
                    tree.i("nfc transaction success")
                    GENERIC_SUCCESS_RSP
                }
                else -> {
                    switchPayload()
                    fStartTransaction = true
                    tree.i("nfc transaction error")
                    GENERIC_ERROR_RSP
                }
            }
        }

        tree.i("Transaction not started: ${fStartTransaction}, app only setting: ${value}")
        // Reached only when the preference is false or missing.
        return GENERIC_ERROR_RSP
    }

    private fun ByteArray.isBadSw1(): Boolean {
        // SW1 is the second last byte, after any data; a response shorter than the status word
        // has none.
        val sw1 = this.getOrNull(size - 2)
        return sw1 == BAD_SW1
    }

    private fun switchPayload() {
        tree.i("nfc switch payloads")

        if (keysetCredential == null) {
            activePayload = ActivePayload.ACCESS
            return
        }
        activePayload = when (activePayload) {
            ActivePayload.KEYSET -> ActivePayload.ACCESS
            ActivePayload.ACCESS -> ActivePayload.KEYSET
        }
    }

    private fun loadCredential() {
        // loadup runs first, so exists and the fields read below reflect the stored data.
        Credential.loadup(this)
        if (!Credential.exists()) {
            return
        }
        accessCredential = WlCredential(Credential.accessCp, Credential.accessKmd, Credential.deviceId)
        keysetCredential = WlCredential(Credential.keysetCp, Credential.keysetKmd, Credential.deviceId)
    }
}
