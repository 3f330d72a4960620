/*
 * Checks the NFC side in two parts. First, startNfc, startNfcInterface and stopNfc reply according
 * to whether an adapter exists and is enabled. Second, NfcService answers a reader's command APDUs
 * with the credential stored through the issuer. The tap test registers and refreshes against a
 * local IssuerServer and loads Credential to learn the expected values. It then feeds
 * processCommandApdu the select, challenge and close commands and traces which credential each
 * transaction presents. onDeactivated and the enableNfc setting decide when a transaction starts
 * over and when commands are refused.
 */
package com.briririx.keepcards

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import com.briririx.keepcards.mainview.MainActivity
import com.briririx.keepcards.service.NfcService
import com.briririx.keepcards.userdatastore.Credential
import com.briririx.keepcards.utilities.SecureStore
import com.briririx.keepcards.utilities.toHexByteArray
import com.briririx.keepcards.utilities.toHexString
import issuer.IssuerServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class NfcTest {
    /**
     * Command APDUs and status words as hex. close is both the suffix each frame ends with and the
     * command that ends a tap.
     */
    private val select = "00A4040005F222222222".toHexByteArray()
    private val challenge = "80CA000008".toHexByteArray()
    private val close = "9000"
    /**
     * The whole reply when a command is refused.
     */
    private val refused = "6F00"
    private lateinit var activity: MainActivity

    @After
    fun stop() {
        EventBus.getDefault().unregister(activity)
    }

    @Test
    fun startNfcWithoutNfcIsNotSupported() {
        // No NFC hardware is set up in this test, so startNfc gives the not-supported error.
        activity = launchApp()
        assertEquals("ERROR NFC ERROR: NFC is not supported", DartSide(MainActivity.flutterEngineInstance!!).call(CHANNEL, "startNfc"))
    }

    @Test
    fun interfaceCallsFollowTheAdapter() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        // Both the hardware and the package manager feature are set before launch, which is when
        // they are looked at.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        activity = launchApp()
        val dart = DartSide(MainActivity.flutterEngineInstance!!)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))

        adapter.setEnabled(true)
        // With the adapter on, startNfc and startNfcInterface succeed and stopNfc replies false.
        // Once it is off, every reply flips, so each follows the adapter's state.
        assertEquals("Done starting NFC: true", dart.call(CHANNEL, "startNfc"))
        assertEquals(true, dart.call(CHANNEL, "startNfcInterface"))
        assertEquals(false, dart.call(CHANNEL, "stopNfc"))

        adapter.setEnabled(false)
        assertEquals("ERROR NFC ERROR: Not started", dart.call(CHANNEL, "startNfc"))
        assertEquals(false, dart.call(CHANNEL, "startNfcInterface"))
        assertEquals(true, dart.call(CHANNEL, "stopNfc"))
    }

    @Test
    fun tapsPresentTheStoredCredential() {
        val issuer = IssuerServer()
        System.setProperty("nyx.api.url", issuer.url())
        activity = launchApp()
        val dart = DartSide(MainActivity.flutterEngineInstance!!)
        // Cleared after launch so that register and refresh store a fresh credential.
        SecureStore.clear(activity)
        dart.call(CHANNEL, "registerToWavelynx")
        dart.call(CHANNEL, "refreshWavelynx")
        // The issuer is stopped before the taps, so NfcService answers from the store alone.
        issuer.stop()
        // enableNfc true marks the app open; setting it false below is what makes the select be
        // refused.
        dart.call(CHANNEL, "enableNfc", mapOf("enabled" to true))
        Credential.loadup(activity)
        val keyset = Credential.keysetKmd.toHexString() to Credential.keysetCp.toHexString()
        val access = Credential.accessKmd.toHexString() to Credential.accessCp.toHexString()
        val deviceId = Credential.deviceId.toHexString()
        val service = Robolectric.buildService(NfcService::class.java).create().get()
        fun tap(command: ByteArray) = service.processCommandApdu(command, null)!!.toHexString()
        // Puts the service in a deactivated state, so the first select opens a new transaction.
        service.onDeactivated(0)

        // A full tap: the card's frames, then 90 00; the next tap presents the other credential.
        val first = tap(select)
        // The test does not fix which credential comes first. It reads it from the first reply:
        // with the keyset first, the reply ends in E1E2E3 and then 9000.
        val (kmd, cp) = if (first.endsWith(keyset.first + close)) keyset else access
        assertTrue(Regex("01${deviceId}[0-9A-F]{4}$kmd$close").matches(first))
        assertEquals("02$cp$close", tap(challenge))
        assertEquals(close, tap(close.toHexByteArray()))
        // Whichever credential came first, the next tap presents the other.
        val other = if (kmd == keyset.first) access else keyset
        assertTrue(tap(select).endsWith(other.first + close))

        // Two unexpected commands switch the payload; the next transaction answers with the first again.
        assertEquals(refused, tap(select))
        assertEquals(refused, tap(select))
        // After two refusals, the payload presented is again the one the first tap chose.
        assertTrue(tap(select).endsWith(kmd + close))
        // onDeactivated makes the next command start a new transaction.
        service.onDeactivated(0)
        assertNotEquals(refused, tap(select))

        // Refusals: the app not open, then no stored credential.
        dart.call(CHANNEL, "enableNfc", mapOf("enabled" to false))
        // Deactivated after the setting change so the next select starts a transaction under the
        // new setting.
        service.onDeactivated(0)
        assertEquals(refused, tap(select))
        dart.call(CHANNEL, "enableNfc", mapOf("enabled" to true))
        dart.call(CHANNEL, "clearData")
        val fresh = Robolectric.buildService(NfcService::class.java).create().get()
        // A new service after clearData: with no stored credential, select is refused.
        assertEquals(refused, fresh.processCommandApdu(select, null)!!.toHexString())
    }
}
