package util;

/**
 * Base of the helpers that attach one failure to another.
 */
public class SuppressedBase {
    public static void addSuppressed(Throwable goodException, Throwable badException) {
        goodException.addSuppressed(badException);
    }
}
