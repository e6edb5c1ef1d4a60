// Stand-in for the Flutter engine's method call (not served by any registry reached here):
// the method name and its arguments, as a screen sends them over a method channel.
package C0;

import java.util.Map;

public final class c {
    public final String m;
    private final Map<String, ?> arguments;

    public c(String method, Map<String, ?> arguments) {
        this.m = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when the call has none. */
    public Object f(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
