/*
 * Implements the same register and refresh contract against an engine server using plain GET
 * requests, with the same 40-second OkHttp setup and EventBus reporting. Registration asks the
 * server for a uid and saves it as Credential.deviceId. Refresh first obtains stored credentials
 * through CardholdersMethodChannels and sends the third entry as the uid query parameter with a
 * fixed bitstream format. It then saves the returned kmd and cp as the access keys. Neither method
 * returns a result; outcomes arrive as NyxApiEvent posts from OkHttp callbacks.
 */
package com.briririx.keepcards.api

import android.content.Context
import com.briririx.keepcards.mainview.CardholdersMethodChannels
import com.briririx.keepcards.userdatastore.Credential
import com.briririx.keepcards.utilities.Tree
import com.briririx.keepcards.utilities.toHexString
import com.briririx.keepcards.utilities.toHexByteArray
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

object NyxEngineApi : CredentialIssuanceServer {
    private val tree = Tree(this)
    /**
     * Re-read from nyx.engine.url on every access, so it can be changed between calls.
     */
    private val BASE_URL get() = System.getProperty("nyx.engine.url", "http://192.168.86.46:8080")
    private const val REGISTER_PATH = "/device/register"
    private const val REFRESH_PATH = "/device/credential"

    /**
     * Sent as the format query parameter on every refresh request.
     */
    private const val BITSTREAM_FORMAT = "W36-9"

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val client = OkHttpClient.Builder()
        .connectTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    /**
     * No request body is sent; the device id stored afterwards comes from the uid in the server's
     * reply.
     */
    override fun register(context : Context) {
        val req = Request.Builder()
            .url(BASE_URL + REGISTER_PATH)
            .get()
            .build()
        // print request
        tree.i("GET ${req.url}")
        client.newCall(req).enqueue(object : Callback {
            // A network failure or timeout ends in ERROR with nothing stored.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A body that is not JSON reads as an empty object, which ends in an ERROR event below.
                    val rspObject = try { JSONObject(response.body!!.string()) } catch (e: JSONException) { JSONObject() }
                    tree.i("rsp body $rspObject")
                    if (response.isSuccessful) {
                        tree.i("register rsp successful")
                        // Success needs both a 2xx status and a uid that processRegistration can
                        // read and commit.
                        if (processRegistration(context, rspObject)) {
                            tree.i("registration success")
                            EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.REGISTER))
                        } else {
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

    /**
     * The request is built and sent only when getCredentials invokes this lambda, so this method
     * can return before any network work starts.
     */
    override fun refresh(context : Context) = CardholdersMethodChannels().getCredentials { credentials ->
        val uid = credentials[2]
        val req = Request.Builder()
            .url(BASE_URL + REFRESH_PATH + "?uid=${uid.toHexString()}&format=$BITSTREAM_FORMAT")
            .get()
            .build()
        // print request without the query part
        tree.i("GET $BASE_URL$REFRESH_PATH")
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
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
     * Loads the stored credential, writes deviceId from the reply's uid through toHexByteArray,
     * then commits; a missing uid key throws and is reported as false.
     */
    private fun processRegistration(context : Context, content: JSONObject): Boolean {
        return try {
            Credential.loadup(context)
            val uid = content.getString("uid").toHexByteArray()
            Credential.deviceId = uid
            Credential.commit(context)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Reads kmd and cp into the access fields and requires a badgeid key; any missing key throws
     * before commit and yields false, though fields already assigned stay set in memory.
     */
    private fun processRefresh(context : Context, content: JSONObject): Boolean {
        return try {
            Credential.loadup(context)
            var kmdHex = content.getString("kmd")
            val kmd = kmdHex.toHexByteArray()
            Credential.accessKmd = kmd
            val cpHex = content.getString("cp")
            val cp = cpHex.toHexByteArray()
            Credential.accessCp = cp
            val badgeId = content.getString("badgeid")
            Credential.commit(context)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
