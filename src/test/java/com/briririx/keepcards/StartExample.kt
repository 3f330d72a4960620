/*
 * Walks the app from launch to a cleared store and prints each reply instead of asserting
 * anything. It registers and refreshes against a local IssuerServer, sets the NFC options, shows a
 * toast through the alert plugin, runs one NFC tap through NfcService and runs one BLE exchange
 * with a played reader. The BLE step hands the credential just stored back to the Dart side's
 * answer, in the order the BLE tests use, so its frames carry the same device id and cp values
 * that the NFC tap printed.
 */
package com.briririx.keepcards

import com.briririx.keepcards.mainview.MainActivity
import com.briririx.keepcards.service.NfcService
import com.briririx.keepcards.userdatastore.Credential
import com.briririx.keepcards.utilities.toHexByteArray
import com.briririx.keepcards.utilities.toHexString
import issuer.IssuerServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowToast

/**
 * The start: launches MainActivity under Robolectric, plays the Dart side and prints each reply.
 * Run it with `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val issuer = IssuerServer()
        System.setProperty("nyx.api.url", issuer.url())
        // Both URLs point at the one server, so engine calls are answered there too.
        System.setProperty("nyx.engine.url", issuer.url())
        launchApp()
        val dart = DartSide(MainActivity.flutterEngineInstance!!)

        // refreshWavelynx runs twice; IssuerTest shows that the second call is answered from the
        // store.
        for (method in listOf("registerToWavelynx", "refreshWavelynx", "refreshWavelynx")) {
            println("$method -> " + dart.call(CHANNEL, method))
        }
        println("enableNfc -> " + dart.call(CHANNEL, "enableNfc", mapOf("enabled" to true)))
        println("nfcAppOnlySetting -> " + dart.call(CHANNEL, "nfcAppOnlySetting", mapOf("enabled" to true)))
        println("getNfcAppOnlySetting -> " + dart.call(CHANNEL, "getNfcAppOnlySetting"))
        val toastReply = dart.call("alert", "showToast", mapOf("message" to "Card ready", "short-duration" to true))
        println("showToast -> $toastReply, toast shown: " + ShadowToast.getTextOfLatestToast())

        Credential.loadup(RuntimeEnvironment.getApplication())
        println("stored credential: deviceId ${Credential.deviceId.toHexString()}, keyset cp ${Credential.keysetCp.toHexString()}, access cp ${Credential.accessCp.toHexString()}")
        // A reader's tap: the OS hands its APDUs to NfcService.
        val nfc = Robolectric.buildService(NfcService::class.java).create().get()
        for (apdu in listOf("00A4040005F222222222", "80CA000008", "9000")) {
            println("NFC $apdu -> " + nfc.processCommandApdu(apdu.toHexByteArray(), null)!!.toHexString())
        }

        // A BLE reader: the Dart side asks for BLE and hands over the stored credential.
        val handedOver = listOf(Credential.accessCp, Credential.accessKmd, Credential.deviceId, Credential.keysetCp, Credential.keysetKmd, Credential.metadata, null, true)
        val service = launchWithBle(handedOver, -80)
        val reader = BleReader("00:11:22:33:44:55", "ETHS")
        reader.connectWhenFound(-60)
        println("BLE phone writes " + reader.written.toHexString())
        reader.send(byteArrayOf(0))
        println("BLE reader accepts, phone writes " + reader.written.toHexString())
        reader.send(byteArrayOf(0))
        println("BLE reader accepts, phone disconnected: " + Shadows.shadowOf(reader.gatt).isClosed)
        // Destroying the service lets go of the reader before clearData empties the store.
        service.destroy()

        println("clearData -> " + dart.call(CHANNEL, "clearData"))
        issuer.stop()
    }
}
