package app.attach;

/**
 * Told when the banner controller has attached to the activity.
 */
public interface AttachCallback {
    /**
     * Reports the banner state at attach time: still loading, and whether an error occurred.
     */
    void onAttached(boolean loading, boolean hasError);
}
