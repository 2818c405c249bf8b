package util;

/**
 * Base of the helpers that attach one failure to another.
 */
public class SuppressedBase {
    public static void addSuppressed(Throwable primary, Throwable suppressed) {
        // Throws IllegalArgumentException when both are the same object and NullPointerException
        // when suppressed is null.
        primary.addSuppressed(suppressed);
    }
}
