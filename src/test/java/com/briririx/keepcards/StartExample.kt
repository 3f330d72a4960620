package com.briririx.keepcards

import com.briririx.keepcards.mainview.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The start: launches MainActivity under Robolectric, plays the Dart side and prints each reply.
 * Run it with `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val channel = "cardholders.platformchannel"

    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = DartSide(MainActivity.flutterEngineInstance!!)

        println("enableNfc -> " + dart.call(channel, "enableNfc", mapOf("enabled" to true)))
        println("nfcAppOnlySetting -> " + dart.call(channel, "nfcAppOnlySetting", mapOf("enabled" to true)))
        println("getNfcAppOnlySetting -> " + dart.call(channel, "getNfcAppOnlySetting"))
        dart.call("alert", "showToast", mapOf("message" to "Card ready", "short-duration" to true))
        println("showToast -> toast shown: " + ShadowToast.getTextOfLatestToast())
    }
}
