package util;

public final class SuppressedErrors extends SuppressedBase {
    /**
     * Attaches suppressed onto primary, delegating to the base class.
     */
    public static void addSuppressed(Throwable primary, Throwable suppressed) {
        SuppressedBase.addSuppressed(primary, suppressed);
    }
}
