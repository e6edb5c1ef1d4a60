// Stand-in for the Flutter engine's method call (not served by any registry reached here):
// the method name and its arguments, as a screen sends them over a method channel.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    private final Map<String, ?> arguments;

    /**
     * Takes only a Map here; Flutter's MethodCall accepts any arguments object.
     */
    public MethodCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when the call has none. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
