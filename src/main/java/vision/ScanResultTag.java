package vision;

/**
 * The vision scanner's fragment tag, and whether frames found after a result go on to the result
 * screen.
 */
public final class ScanResultTag {
    private ScanResultTag() {
    }

    public static String getTag() {
        // A fixed string, not taken from the class; any lookup by tag must use this same value.
        return "CaptureFragment";
    }

    /**
     * Off: the result screen shows the frame that opened it and takes no later ones.
     */
    public static boolean isEnabled() {
        return false;
    }
}
