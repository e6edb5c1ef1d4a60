// Stand-in for the Flutter engine's method-channel result: exactly one of these answers a call.
package J2;

public interface n {
    /** An error, with its code, message and details. */
    void a(String code, String message, Object details);

    /** The method name is not handled. */
    void b();

    /** A value. */
    void c(Object value);
}
