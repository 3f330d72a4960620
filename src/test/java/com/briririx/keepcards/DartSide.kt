package com.briririx.keepcards

import android.os.Handler
import android.os.Looper
import com.briririx.keepcards.mainview.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.security.Security
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric

const val CHANNEL = "cardholders.platformchannel"

/** Installs the keystore stand-in and launches MainActivity, as the start does. */
fun launchApp(): MainActivity {
    // A later addProvider for a provider already installed gives -1 and changes nothing.
    Security.addProvider(AndroidKeyStoreProvider())
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * Plays the Dart side on the stand-in messenger: calls the app's channels and answers its loadups.
 */
class DartSide(engine: FlutterEngine) {
    /**
     * The Dart end of the messenger, so channels made on it reach the app's handlers.
     */
    private val messenger = engine.dartExecutor.otherSide()

    /** The reply: the success value, "ERROR <code>: <details>", or "notImplemented". */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        // Kept when no callback runs before invokeMethod returns, so a late reply reads "no
        // reply".
        var reply: Any? = "no reply"
        MethodChannel(messenger, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                // errorMessage is dropped; the tests match on the code and the details.
                reply = "ERROR $errorCode: $errorDetails"
            }

            override fun notImplemented() {
                reply = "notImplemented"
            }
        })
        return reply
    }

    /** Answers method on this channel with value, and any other method notImplemented, later on the main thread as Dart does. */
    fun answer(channel: String, method: String, value: Any?) {
        // Replaces any earlier handler on this channel, so the last answer set wins.
        MethodChannel(messenger, channel).setMethodCallHandler { call, result ->
            Handler(Looper.getMainLooper()).post { if (call.method == method) result.success(value) else result.notImplemented() }
        }
    }
}
