// Stand-in for the Flutter engine's plugin registry (not served): adding a plugin attaches it.
package io.flutter.embedding.engine.plugins;

/**
 * Add only; Flutter's registry also removes.
 */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
