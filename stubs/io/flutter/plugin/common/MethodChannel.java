// Stand-in for the Flutter engine's method channel: only the two types that a handler uses.
package io.flutter.plugin.common;

/**
 * This stub has no constructor or methods, unlike Flutter's MethodChannel, so nothing can be sent
 * or registered through it.
 */
public final class MethodChannel {
    /** A call's result: exactly one of these answers a call. */
    public interface Result {
        /** An error, with its code, message and details. */
        void error(String code, String message, Object details);

        /** The method name is not handled. */
        void notImplemented();

        /** A value. */
        void success(Object value);
    }

    /** Answers each call sent on its channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
