/*
 * Exercises the issuer flows the Dart side reaches over the cardholders channel: registering,
 * refreshing and clearing the stored credential, error replies from failing servers, the engine
 * API's register and refresh, and reading identities back from the Dart side's loadups. Before
 * each test, launch points nyx.api.url at a local IssuerServer, starts MainActivity and clears the
 * store. Tests then switch the URL properties between that server and a MockWebServer that plays
 * failures or canned bodies. The engine API's outcome arrives later, so eventAfter polls the
 * activity's currentEvent. stop unregisters the activity from EventBus and shuts both servers
 * down.
 */
package com.briririx.keepcards

import com.briririx.keepcards.api.NyxApiEventType
import com.briririx.keepcards.api.NyxEngineApi
import com.briririx.keepcards.mainview.CardholdersMethodChannels
import com.briririx.keepcards.mainview.MainActivity
import com.briririx.keepcards.userdatastore.Credential
import com.briririx.keepcards.utilities.SecureStore
import com.briririx.keepcards.utilities.toHexString
import issuer.IssuerServer
import java.io.ByteArrayOutputStream
import java.io.InvalidClassException
import java.io.ObjectOutputStream
import java.security.KeyPairGenerator
import java.security.KeyStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IssuerTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide
    private val issuer = IssuerServer()
    private val failing = MockWebServer()
    /**
     * MockWebServer's url ends in a slash, which is trimmed because the app appends paths such as
     * /device/credential, as the request checked below shows.
     */
    private val failingUrl get() = failing.url("").toString().trimEnd('/')

    @Before
    fun launch() {
        // Set before launch. The tests below change this property between calls and get replies
        // from the new server, so it is read per call.
        System.setProperty("nyx.api.url", issuer.url())
        activity = launchApp()
        dart = DartSide(MainActivity.flutterEngineInstance!!)
        // Each test starts from an empty store.
        SecureStore.clear(activity)
    }

    @After
    fun stop() {
        // Leaves no activity from this test subscribed when the next test posts its events.
        EventBus.getDefault().unregister(activity)
        issuer.stop()
        failing.shutdown()
    }

    @Test
    fun registerRefreshAndClear() {
        // A first registration replies "done".
        assertEquals("done", dart.call(CHANNEL, "registerToWavelynx"))
        val display = dart.call(CHANNEL, "refreshWavelynx") as String
        assertTrue(display.matches(Regex("\\d{6}")))
        // Loads the store into Credential so its fields can be compared with the channel's reply.
        Credential.loadup(activity)
        assertTrue(Credential.exists())
        assertEquals(display, Credential.cardDisplay)

        // Answered from the store: the issuer is no longer there.
        issuer.stop()
        // With a credential stored, refresh returns the stored display, and register replies
        // "Credential Saved" instead of "done".
        assertEquals(display, dart.call(CHANNEL, "refreshWavelynx"))
        assertEquals("Credential Saved", dart.call(CHANNEL, "registerToWavelynx"))

        assertEquals(true, dart.call(CHANNEL, "clearData"))
        // clearData removes the store itself, not only its contents.
        assertFalse(SecureStore.exists(activity))
    }

    @Test
    fun issuerFailuresGiveErrorReplies() {
        // A refresh before any register: no server identity yet.
        assertEquals("ERROR EVENT ERROR: Event bus in Android returned an error", dart.call(CHANNEL, "refreshWavelynx"))

        // A JSON body with 500 and an HTML body with 502; both must give the same REGISTER ERROR
        // reply, so the form of the body does not change it.
        failing.enqueue(MockResponse().setResponseCode(500).setBody("{\"error\":\"down\"}"))
        failing.enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"))
        System.setProperty("nyx.api.url", failingUrl)
        // repeat(2) consumes the two queued responses in order.
        repeat(2) { assertEquals("ERROR REGISTER ERROR: NyxApiEventType returned error", dart.call(CHANNEL, "registerToWavelynx")) }

        System.setProperty("nyx.api.url", issuer.url())
        // Registering against the local issuer succeeds, so the refresh below fails only because
        // of the mock, whose body carries only a deviceId.
        assertEquals("done", dart.call(CHANNEL, "registerToWavelynx"))
        failing.enqueue(MockResponse().setBody("{\"deviceId\":\"0102\"}"))
        System.setProperty("nyx.api.url", failingUrl)
        assertEquals("ERROR EVENT ERROR: Event bus in Android returned an error", dart.call(CHANNEL, "refreshWavelynx"))

        // The store's keystore key is gone, as after a keystore reset: the store no longer unlocks.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("com.galvavel.nyx.securestore.key")
        // The reply carries the store's own message instead of the issuer error seen above.
        assertEquals("ERROR REGISTER ERROR: Error: Store not unlocked", dart.call(CHANNEL, "registerToWavelynx"))
    }

    @Test
    fun engineApiStoresWhatItGetsForTheDartSideUid() {
        // Registering with the issuer unlocks the store and subscribes the activity.
        assertEquals("done", dart.call(CHANNEL, "registerToWavelynx"))
        // Only engine calls go to the mock; nyx.api.url stays on the local issuer.
        System.setProperty("nyx.engine.url", failingUrl)
        val uid = byteArrayOf(0x0A, 0x0B, 0x0C)
        // The Dart side's uid, 0A0B0C, sits third, where the device id sits in the BLE tests'
        // list; the other byte arrays are single zero bytes.
        dart.answer("credential loadup", "get credentials", arrayListOf(ByteArray(1), ByteArray(1), uid, ByteArray(1), ByteArray(1), ByteArray(1), null, true))

        failing.enqueue(MockResponse().setBody("{\"uid\":\"0D0E0F\"}"))
        // The register body's uid, 0D0E0F, becomes the stored device id checked below.
        assertEquals(NyxApiEventType.REGISTER, eventAfter { NyxEngineApi.register(activity) })
        failing.enqueue(MockResponse().setBody("{\"kmd\":\"01\",\"cp\":\"02\",\"badgeid\":\"7\"}"))
        assertEquals(NyxApiEventType.REFRESH, eventAfter { NyxEngineApi.refresh(activity) })
        Credential.loadup(activity)
        // Traced: deviceId from the register body's uid, accessKmd from kmd 01, accessCp from cp
        // 02.
        assertEquals(listOf("0D0E0F", "01", "02"), listOf(Credential.deviceId, Credential.accessKmd, Credential.accessCp).map { it.toHexString() })
        failing.takeRequest()
        // The first takeRequest discards the register request. The refresh asks by the Dart side's
        // uid 0A0B0C, not the stored 0D0E0F, and passes the format W36-9.
        assertEquals("/device/credential?uid=0A0B0C&format=W36-9", failing.takeRequest().path)
        failing.enqueue(MockResponse().setResponseCode(404).setBody("{\"error\":\"uid not issued\"}"))
        // A 404 with a JSON error and a 502 with HTML both end in ERROR, for refresh and register
        // alike.
        assertEquals(NyxApiEventType.ERROR, eventAfter { NyxEngineApi.refresh(activity) })
        failing.enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"))
        assertEquals(NyxApiEventType.ERROR, eventAfter { NyxEngineApi.register(activity) })
    }

    @Test
    fun identitiesAreReadBackAndOtherClassesAreRefused() {
        val key = KeyPairGenerator.getInstance("EC").generateKeyPair().public
        // The EC public key goes in Java-serialized as the third entry of the server identity.
        dart.answer("server identity loadup", "get server identity", arrayListOf("device-1", "hash", serialized(key), true))
        dart.answer("identity loadup", "get identity", arrayListOf(byteArrayOf(7)))
        var identity = arrayOf<Any?>()
        var keyPairBytes: ByteArray? = null
        CardholdersMethodChannels().getServerIdentity { identity = it }
        CardholdersMethodChannels().getIdentity { keyPairBytes = it }
        // DartSide.answer posts its reply to the main looper, so the callbacks run only once idle
        // drains it.
        idle()
        assertEquals(listOf("device-1", "hash", key, true), identity.toList())
        // The cast to PublicKey also proves that the third entry came back as a key object, not as
        // bytes.
        assertArrayEquals(key.encoded, (identity[2] as java.security.PublicKey).encoded)
        assertArrayEquals(byteArrayOf(7), keyPairBytes)

        dart.answer("server identity loadup", "get server identity", arrayListOf("device-1", "hash", serialized(java.util.Date()), true))
        CardholdersMethodChannels().getServerIdentity {}
        // A serialized Date in the key's place is refused while reading; the InvalidClassException
        // comes out of the callback that idle runs.
        assertThrows(InvalidClassException::class.java) { idle() }
    }

    private fun serialized(value: Any): ByteArray {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        return bytes.toByteArray()
    }

    /**
     * Resets currentEvent to NONE so a value left by an earlier call cannot pass. It then runs the
     * main looper every 20 ms until an event lands or 10 s pass, and returns what is there, which
     * is NONE on timeout.
     */
    private fun eventAfter(call: () -> Unit): NyxApiEventType {
        activity.currentEvent = NyxApiEventType.NONE
        call()
        val deadline = System.currentTimeMillis() + 10_000
        while (activity.currentEvent == NyxApiEventType.NONE && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
        return activity.currentEvent
    }
}
