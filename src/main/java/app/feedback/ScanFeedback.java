package app.feedback;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Feedback given when a code has been scanned.
 */
public interface ScanFeedback {
    /**
     * Runs after a scan with the preferences and the activity to act on.
     */
    void perform(SharedPreferences prefs, Activity activity);
}
