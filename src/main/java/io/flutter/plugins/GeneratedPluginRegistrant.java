package io.flutter.plugins;

import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the plugins that the app uses with the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        // AlertPlugin answers the "alert" channel that the showToast tests call.
        flutterEngine.getPlugins().add(new com.vallatec.alert.AlertPlugin());
    }
}
