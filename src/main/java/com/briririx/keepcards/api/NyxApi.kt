/*
 * Registers this device's public key with an issuing server and later fetches its credential,
 * sending JSON POSTs through one shared OkHttp client. Both calls return at once. The reply is
 * handled on an OkHttp callback thread and its fields are written into the user data store. The
 * outcome is announced as a NyxApiEvent on the default EventBus rather than returned. Registration
 * stores the server's identity through ServerIdentity, and refresh sends nothing until that
 * identity exists, so register must succeed first.
 */
package com.briririx.keepcards.api

import android.content.Context
import com.briririx.keepcards.userdatastore.Credential
import com.briririx.keepcards.userdatastore.Identity
import com.briririx.keepcards.userdatastore.ServerIdentity
import com.briririx.keepcards.utilities.Tree
import com.briririx.keepcards.utilities.toHexByteArray
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

object NyxApi : CredentialIssuanceServer {
    private val tree = Tree(this)
    /**
     * Read from the system property on every access, so setting nyx.api.url at runtime redirects
     * later requests without rebuilding the object.
     */
    private val BASE_URL get() = System.getProperty("nyx.api.url", "https://issuer.example")
    private const val REGISTER_PATH = "/device/register"
    private const val REFRESH_PATH = "/device/refresh"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * One client is shared by both calls; callTimeout caps the whole exchange at 40 seconds on top
     * of the separate connect, write and read limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    override fun register(context : Context) {
        // The body carries the device public key in Base64 and its hash, both taken from Identity.
        val reqObject = JSONObject().apply {
            put("pubKey", Identity.base64PublicKey())
            put("hash", Identity.publicKeyHash())
        }
        tree.i("body is $reqObject")
        val body = reqObject.toString().toRequestBody(JSON)
        val req = Request.Builder()
            .url(BASE_URL + REGISTER_PATH)
            .post(body)
            .build()
        // print request
        tree.i("POST ${req.url}")
        tree.i("body $reqObject")
        // enqueue returns immediately and the callbacks below run later on an OkHttp worker
        // thread, so callers learn the result only through the EventBus event.
        client.newCall(req).enqueue(object : Callback {
            // Reached for connection problems, timeouts and cancellation, where no HTTP status
            // exists.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                tree.i(e.toString())
                EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response when this block exits, including by exception.
                response.use {
                    // A body that is not JSON reads as an empty object, which ends in an ERROR event below.
                    val rspObject = try { JSONObject(response.body!!.string()) } catch (e: JSONException) { JSONObject() }
                    tree.i("rsp body $rspObject")
                    // Success needs both a 2xx status and a server identity that
                    // processRegistration manages to store; a 2xx reply with unreadable fields
                    // still ends in ERROR.
                    if (response.isSuccessful) {
                        tree.i("register rsp successful")
                        if (processRegistration(context, rspObject)) {
                            tree.i("registration success")
                            EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.REGISTER))
                        } else {
                            tree.i("Process registration failed")
                            EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
                        }
                    }
                    else {
                        tree.i("register rsp failed")
                        EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
                    }
                }
            }
        })
    }

    @Throws(IOException::class, ClassNotFoundException::class, NoSuchAlgorithmException::class, JSONException::class)
    override fun refresh(context : Context) {
        // Loads the stored server identity first, so exists reflects what an earlier successful
        // register saved through populateFromApi.
        ServerIdentity.loadup(context)
        // Without a registered server identity no request is sent, and the ERROR event is posted
        // from the caller's thread rather than from a network callback.
        if (!ServerIdentity.exists()) {
            tree.i("not registered with server yet")
            EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
            return
        }
        // Identifies the device by its key hash and the credential name that registration stored
        // in ServerIdentity.
        val reqObject = JSONObject().apply {
            put("hash", Identity.publicKeyHash())
            put("name", ServerIdentity.credentialName)
        }
        val body = reqObject.toString().toRequestBody(JSON)
        val req = Request.Builder()
            .url(BASE_URL + REFRESH_PATH)
            .post(body)
            .build()
        // print request
        tree.i("POST ${req.url}")
        tree.i("body $reqObject")
        tree.i("POST ${req.url}")
        tree.i("body $reqObject")
        // Same outcome handling as register: REFRESH only when the status is 2xx and
        // processRefresh stores every field, ERROR otherwise.
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                tree.i(e.toString())
                EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A body that is not JSON reads as an empty object, which ends in an ERROR event below.
                    val rspObject = try { JSONObject(response.body?.string()) } catch (e: JSONException) { JSONObject() }
                    tree.i("rsp body $rspObject")
                    if (response.isSuccessful) {
                        tree.i("refresh rsp successful")
                        if (processRefresh(context, rspObject)) {
                            tree.i("refresh success")
                            EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.REFRESH))
                        } else {
                            tree.i("Process refresh failed")
                            EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
                        }
                    }
                    else {
                        tree.i("rsp failed")
                        EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
                    }
                }
            }
        })
    }

    /**
     * Returns populateFromApi's result; a missing serverPubKey, serverPubKeyHash or name key
     * throws JSONException, which is caught and turned into false.
     */
    private fun processRegistration(context : Context, content: JSONObject): Boolean {
        return try {
            val serverPubKey = content.getString("serverPubKey")
            val serverPubKeyHash = content.getString("serverPubKeyHash")
            val name = content.getString("name")
            ServerIdentity.populateFromApi(
                context,
                serverPubKey,
                serverPubKeyHash,
                name
            )
        } catch (e: Exception) {
            e.printStackTrace()
            tree.i(e.toString())
            false
        }
    }

    /**
     * Expects deviceId plus payloads.access and payloads.keyset, each holding hex kmd and cp
     * strings and a meta array whose first entry is a colon-separated string.
     */
    private fun processRefresh(context : Context, content: JSONObject): Boolean {
        return try {
            // decode "deviceId"
            val deviceId = content.getString("deviceId")
            Credential.deviceId = deviceId.toHexByteArray()
            val payload = content.getJSONObject("payloads")
            val access = payload.getJSONObject("access")
            val accessKmd = access.getString("kmd")
            Credential.accessKmd = accessKmd.toHexByteArray()
            val accessCp = access.getString("cp")
            Credential.accessCp = accessCp.toHexByteArray()
            val accessMetaArr =  access.getJSONArray("meta")
            // A meta entry such as "x:ABC" yields "ABC"; an entry with no colon makes index 1
            // fail, and a non-string entry fails the cast, both ending as false.
            var meta = accessMetaArr[0] as String
            // split by ':' and take second part
            Credential.cardDisplay = meta.split(":")[1]

            val keySet = payload.getJSONObject("keyset")
            val keySetKmd = keySet.getString("kmd")
            Credential.keysetKmd = keySetKmd.toHexByteArray()
            val keySetCp = keySet.getString("cp")
            Credential.keysetCp = keySetCp.toHexByteArray()
            val keySetMetaArr =  keySet.getJSONArray("meta")
            // Here the part after the colon is converted with toHexByteArray, unlike the access
            // meta, which is kept as display text.
            meta = (keySetMetaArr[0]) as String
            // split by ':' and take second part
            Credential.metadata = meta.split(":")[1].toHexByteArray()

            // The fields above are set on Credential one at a time; if any step throws, the
            // earlier ones stay set in memory but commit is skipped and false is returned.
            Credential.commit(context)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            tree.i(e.toString())
            false
        }
    }
}
