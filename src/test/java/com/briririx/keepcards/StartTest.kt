/*
 * Checks that launch wires the cardholders channel and the alert plugin. NFC settings are written
 * to the default shared preferences and read back, and an unknown method replies notImplemented.
 * showToast shows its message both through the engine MainActivity uses and through a second
 * engine registered by the older Registrar path.
 */
package com.briririx.keepcards

import androidx.preference.PreferenceManager
import com.briririx.keepcards.mainview.MainActivity
import com.vallatec.alert.AlertPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.PluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startRegistersChannelsAndPlugins() {
        val activity = launchApp()
        val dart = DartSide(MainActivity.flutterEngineInstance!!)
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        assertEquals(true, dart.call(CHANNEL, "enableNfc", mapOf("enabled" to true)))
        // enableNfc stores its flag under app_is_open.
        assertEquals(true, prefs.getBoolean("app_is_open", false))
        // false before any write, the default the app reads.
        assertEquals(false, dart.call(CHANNEL, "getNfcAppOnlySetting"))
        assertEquals(true, dart.call(CHANNEL, "nfcAppOnlySetting", mapOf("enabled" to true)))
        assertEquals(true, dart.call(CHANNEL, "getNfcAppOnlySetting"))
        // Without "enabled" the call succeeds and writes nothing.
        assertEquals(true, dart.call(CHANNEL, "enableNfc", emptyMap<String, Any>()))
        // Still true from the first call, which proves the empty call wrote nothing.
        assertEquals(true, prefs.getBoolean("app_is_open", false))
        assertEquals("notImplemented", dart.call(CHANNEL, "noSuchMethod"))

        // showToast replies null on success, and the shadow shows the toast really appeared.
        assertEquals(null, dart.call("alert", "showToast", mapOf("message" to "Card ready", "short-duration" to true)))
        assertEquals("Card ready", ShadowToast.getTextOfLatestToast())

        // The older embedding registers the plugin through its registrar.
        val legacy = FlutterEngine(activity)
        // The Registrar's messenger is the second engine's executor, the same one DartSide wraps,
        // so the call below reaches this registration.
        AlertPlugin.registerWith(object : PluginRegistry.Registrar {
            override fun messenger() = legacy.dartExecutor
            override fun context() = activity.applicationContext
        })
        assertEquals(null, DartSide(legacy).call("alert", "showToast", mapOf("message" to "Door open", "short-duration" to false)))
        assertEquals("Door open", ShadowToast.getTextOfLatestToast())
    }
}
