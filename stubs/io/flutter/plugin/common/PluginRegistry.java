// Stand-in for the older Flutter plugin registry (not served).
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();

        Context context();
    }
}
