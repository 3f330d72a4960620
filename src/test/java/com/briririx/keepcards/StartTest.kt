package com.briririx.keepcards

import androidx.preference.PreferenceManager
import com.briririx.keepcards.mainview.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startRegistersChannelsAndPlugins() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(MainActivity.flutterEngineInstance!!)
        val channel = "cardholders.platformchannel"
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        assertEquals(true, dart.call(channel, "enableNfc", mapOf("enabled" to true)))
        assertEquals(true, prefs.getBoolean("app_is_open", false))
        assertEquals(false, dart.call(channel, "getNfcAppOnlySetting"))
        assertEquals(true, dart.call(channel, "nfcAppOnlySetting", mapOf("enabled" to true)))
        assertEquals(true, dart.call(channel, "getNfcAppOnlySetting"))
        // Without "enabled" the call succeeds and writes nothing.
        assertEquals(true, dart.call(channel, "enableNfc", emptyMap<String, Any>()))
        assertEquals(true, prefs.getBoolean("app_is_open", false))
        assertEquals("notImplemented", dart.call(channel, "noSuchMethod"))

        dart.call("alert", "showToast", mapOf("message" to "Card ready", "short-duration" to true))
        assertEquals("Card ready", ShadowToast.getTextOfLatestToast())
    }
}
