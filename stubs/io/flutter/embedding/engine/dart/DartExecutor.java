// Stand-in for the Flutter engine's Dart executor (not served): the app's messenger, paired with
// the messenger of the Dart side, which the start and the tests play.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final DartExecutor otherSide;

    public DartExecutor() {
        otherSide = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor otherSide) {
        this.otherSide = otherSide;
    }

    public BinaryMessenger getBinaryMessenger() {
        // Returns itself; Flutter's gives a separate wrapping messenger.
        return this;
    }

    @Override
    public Map<String, MethodChannel.MethodCallHandler> handlers() {
        return handlers;
    }

    @Override
    public BinaryMessenger otherSide() {
        return otherSide;
    }
}
