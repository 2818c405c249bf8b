/*
 * Process-wide singleton that wraps Firebase Analytics. init must run first, since logEvent does
 * nothing until init sets initialized. Each init also reads the first open time, in seconds, from
 * its own private preferences file, and sends a single app_open_d3 event once more than three days
 * have passed.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    private static Analytics instance = new Analytics();
    private FirebaseAnalytics analytics;
    boolean initialized = false;
    SharedPreferences prefs;

    public static Analytics getInstance() {
        return instance;
    }

    private Analytics() {

    }

    public void init(Context context) {
        if (initialized) {
            return;
        }
        try {
            analytics = FirebaseAnalytics.getInstance(context);
            initialized = true;
            prefs = context.getSharedPreferences(context.getPackageName() + ".analytics", Context.MODE_PRIVATE);
            int t = (int) (System.currentTimeMillis() / 1000);
            // -1 marks that the third-day event has already been sent
            if (prefs.getInt("first_open_time", 0) == -1) {
                return;

            } else if (prefs.getInt("first_open_time", 0) == 0) {
                prefs.edit().putInt("first_open_time", t).apply();
            } else {
                // 60 * 60 * 24 * 3 is 259200 seconds: a stored time of 1000 and a current time of
                // 260201 differ by 259201, so the event is sent. initialized is already true at
                // this point, otherwise logEvent would drop the event.
                if (t - prefs.getInt("first_open_time", t) > 60 * 60 * 24 * 3) {
                    logEvent("app_open_d3");
                    prefs.edit().putInt("first_open_time", -1).apply();
                }
            }
        } catch (Throwable e) {
            initialized = false;
        }
    }

    public void logEvent(String eventName, String... params) {
        if (!initialized) {
            return;
        }
        try {
            Bundle bundle = new Bundle();
            if (params != null) {
                // Params are name/value pairs. Stopping at length-1 drops an unpaired last name,
                // so ("action", "3") gives one entry.
                for (int i = 0; i < params.length-1; i += 2) {
                    bundle.putString(params[i], params[i + 1]);
                }
            }
            analytics.logEvent(eventName, bundle);
        } catch (Throwable e) {
        }
    }
}
