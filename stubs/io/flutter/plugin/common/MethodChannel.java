// Stand-in for a Flutter method channel (not served): a call is delivered at once to the handler
// that the other side set for this channel name, and answers notImplemented where there is none.
package io.flutter.plugin.common;

public class MethodChannel {
    private static final Result DISCARD = new Result() {
        public void success(Object result) {
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        public void notImplemented() {
        }
    };

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.handlers().remove(name);
        } else {
            messenger.handlers().put(name, handler);
        }
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        Result result = callback == null ? DISCARD : callback;
        MethodCallHandler handler = messenger == null ? null : messenger.otherSide().handlers().get(name);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Runs the handler at once on this thread; Flutter delivers calls and replies
            // asynchronously.
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
