package tracking;

import android.app.Activity;

import common.EventLogger;

/**
 * Reports the app's open, resume and close through EventLogger.
 */
public class EventTracker {

    public void init(Activity activity) {
        EventLogger.log("app_open");
    }

    /**
     * Logged on every resume, so it repeats where app_open is logged once per init.
     */
    public void resume() {
        EventLogger.log("app_resume");
    }

    public void release() {
        EventLogger.log("app_close");
    }
}
