// Stand-in for the Flutter messenger (not served): the handlers that one side set, by channel
// name, and the messenger of the other side, which a call on a channel reaches.
package io.flutter.plugin.common;

import java.util.Map;

public interface BinaryMessenger {
    Map<String, MethodChannel.MethodCallHandler> handlers();

    BinaryMessenger otherSide();
}
