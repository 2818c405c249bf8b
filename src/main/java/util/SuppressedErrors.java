package util;

public final class SuppressedErrors extends SuppressedBase {
    /**
     * Attaches badException as suppressed onto goodException, delegating to the base class.
     */
    public static void addSuppressed(Throwable goodException, Throwable badException) {
        SuppressedBase.addSuppressed(goodException, badException);
    }
}
