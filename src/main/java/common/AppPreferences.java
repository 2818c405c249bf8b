/*
 * Opens the app's private SharedPreferences file, named after the package name with "_preferences"
 * appended.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference store.
 */
public final class AppPreferences {
    private AppPreferences() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
