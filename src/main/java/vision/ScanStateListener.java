package vision;

/**
 * Told once whether the vision scanner can scan (false when ML Kit or the camera can't be had).
 */
public interface ScanStateListener {
    /**
     * Called during onResume; when false, the camera was already released.
     */
    void onScanStateChanged(boolean scanning);
}
