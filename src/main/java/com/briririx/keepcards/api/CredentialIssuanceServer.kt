/*
 * Contract shared by both issuance clients: register the device and refresh its credential, each
 * given an Android Context for stored state.
 */
package com.briririx.keepcards.api

import android.content.Context
import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException

interface CredentialIssuanceServer {
    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun register(context : Context)
    @Throws(IOException::class, ClassNotFoundException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun refresh(context : Context)
}
