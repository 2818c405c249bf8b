/*
 * Drives the app's settings list under Robolectric by tapping rows, picking items in the list
 * dialogs they open, and checking both the stored preference and the row's shown text. Each test
 * starts the app through AppRunner and reads preferences through AppPreferences. It calls
 * AppRunner.idle after each click so that posted work and fragment transactions finish before the
 * asserts. Further tests cover the custom search engine and custom action dialogs, which
 * result-screen buttons appear, and the rating prompt shown when leaving a result or backing out
 * at the root. The activity and prefs fields are set per test, and activity is replaced when a
 * night-mode change recreates it.
 */
package qr.code.scanner.qr.code.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.prefs.CustomActionDialog;
import app.prefs.CustomEngineDialog;
import app.prefs.PrefsFragment;
import app.prefs.ResultFragment;
import common.AppPreferences;
import model.HistoryItem;

/** The settings tab, its dialogs, and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private BarcodeCaptureActivity activity;
    private SharedPreferences prefs;

    /**
     * Default night mode is static process-wide state in AppCompatDelegate, so resetting it after
     * each test keeps the dark mode chosen in one test from leaking into the next.
     */
    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Sets both fields, so it must run before row, latestList or prefs are used; the first three
     * tests start this way.
     */
    private PrefsFragment openSettings() {
        activity = AppRunner.start();
        prefs = AppPreferences.get(activity);
        return AppRunner.settings(activity);
    }

    /**
     * pos is an adapter position in the settings list, which has 15 rows, 0 to 14.
     */
    private static View row(PrefsFragment settings, int pos) {
        return AppRunner.settingRow(settings, pos);
    }

    private static void pick(ListView list, int position) {
        // The child index is also passed as position and id, so positions count from the first
        // child the list has laid out.
        list.performItemClick(list.getChildAt(position), position, position);
        AppRunner.idle();
    }

    private static ListView latestList() {
        // The row dialogs must be AppCompat AlertDialogs, or this cast fails.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Keeps the activity recreated from the settings tab. */
    private static final class Created implements Application.ActivityLifecycleCallbacks {
        final Activity[] out;
        Created(Activity[] out) { this.out = out; }
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (savedInstanceState != null && PrefsFragment.TAG.equals(savedInstanceState.getString("tag"))) {
                out[0] = activity;
            }
        }
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) { }
        public void onActivityDestroyed(Activity activity) { }
    }

    private static View colour(PrefsFragment settings, int pos) {
        // Row 1 holds a RecyclerView of theme swatches. findViewHolderForAdapterPosition gives
        // null for a position that is not bound, so pos must already be laid out.
        return ((RecyclerView) row(settings, 1).findViewById(R.id.themes_list)).findViewHolderForAdapterPosition(pos).itemView;
    }

    @Test
    public void settingsRowsStoreAndShowTheirValues() {
        // Registers a front-facing camera with id 1, so the camera row offers a second choice and
        // opening the scanner can be checked against that id.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        PrefsFragment settings = openSettings();
        RecyclerView list = settings.requireView().findViewById(R.id.list);
        assertEquals(15, list.getAdapter().getItemCount());

        // Tapping swatch 3 stores index 3 under g_current_light_theme.
        colour(settings, 3).performClick();
        AppRunner.idle();
        assertEquals(3, prefs.getInt("g_current_light_theme", 0));
        settings = AppRunner.settings(activity);
        // Registered before the night-mode pick so that it catches the activity rebuilt by that
        // change.
        Activity[] created = new Activity[1];
        activity.getApplication().registerActivityLifecycleCallbacks(new Created(created));
        row(settings, 0).performClick();
        // Item 1 stores mode 1 over the default of 2, and the row then shows "Dark".
        pick(latestList(), 1);
        assertEquals(1, prefs.getInt("g_preferences_force_theme_preff_mode", 2));
        // the night mode recreates the activity, which reopens the settings tab
        activity = (BarcodeCaptureActivity) created[0];
        // Idling after the swap lets the recreated activity restore its fragments before they are
        // looked up.
        AppRunner.idle();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        settings = (PrefsFragment) activity.getSupportFragmentManager().findFragmentByTag(PrefsFragment.TAG);
        assertEquals("Dark", ((TextView) row(settings, 0).findViewById(R.id.desc)).getText().toString());
        // and the colour tapped before is the recreated activity's theme
        assertEquals(activity.getColor(R.color.colorPrimaryLight3), AppStartTest.colorPrimary(activity));
        assertEquals(View.VISIBLE, colour(settings, 3).findViewById(R.id.theme_selected_mark).getVisibility());

        // There are three parallel arrays of key, row position and default. Each click flips the
        // boolean, so both the stored value and the checkbox must equal the negated default. For
        // example, vibrate at row 2 with default false must read true afterwards. Rows 0 and 1 are
        // covered above, and rows 6, 10 and 14 open dialogs and are tested separately.
        String[] keys = {"g_preferences_vibrate", "g_preferences_play_beep", "g_preferences_copy_to_clipboard",
                "g_preferences_auto_focus", "g_preferences_bulk_mode", "g_preferences_auto_load_link",
                "g_preferences_open_internal_browser", "g_preferences_save_to_history",
                "g_preferences_remember_duplicates", "g_preferences_retrieve_url_data"};
        int[] rows = {2, 3, 4, 5, 7, 8, 9, 11, 12, 13};
        boolean[] defaults = {false, false, true, true, false, false, false, true, true, true};
        for (int i = 0; i < keys.length; i++) {
            row(settings, rows[i]).performClick();
            AppRunner.idle();
            // The key is the failure message, so a failure names the row that broke.
            assertEquals(keys[i], !defaults[i], prefs.getBoolean(keys[i], defaults[i]));
            assertEquals(keys[i], !defaults[i], ((CheckBox) row(settings, rows[i]).findViewById(R.id.checkbox)).isChecked());
        }

        row(settings, 6).performClick();
        // Item 1 stores camera id 1 and the row shows "Camera 2". Switching to the scan tab must
        // then open that camera, which the shadow's last opened id confirms.
        pick(latestList(), 1);
        assertEquals(1, prefs.getInt("g_preferences_preferred_camera", -1));
        assertEquals("Camera 2", ((TextView) row(settings, 6).findViewById(R.id.desc)).getText().toString());
        activity.findViewById(R.id.nav_scan).performClick();
        AppRunner.idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void searchEngineRowStoresChoiceAndCustomUrl() {
        PrefsFragment settings = openSettings();
        row(settings, 14).performClick();
        // Item 2 stores selection 2 and the row shows that engine's name.
        pick(latestList(), 2);
        assertEquals(2, prefs.getInt("g_preferences_search_engine_selection", 0));
        assertEquals("DuckDuckGo", ((TextView) row(settings, 14).findViewById(R.id.desc)).getText().toString());

        // Item 4 opens the custom engine dialog. The first URL is stored, selection becomes 4, and
        // the row shows the URL. The bare scheme is still stored as the custom string, but
        // selection falls back to 0 and the row shows the first engine's name.
        String[] urls = {"https://example.com/?q=", "http://"};
        int[] selected = {4, 0};
        for (int i = 0; i < urls.length; i++) {
            row(settings, 14).performClick();
            pick(latestList(), 4);
            // The dialog is a child fragment of the settings fragment, found by its tag.
            Dialog dialog = ((DialogFragment) settings.getChildFragmentManager().findFragmentByTag(CustomEngineDialog.TAG)).requireDialog();
            ((EditText) dialog.findViewById(R.id.url)).setText(urls[i]);
            dialog.findViewById(R.id.ok).performClick();
            AppRunner.idle();
            assertEquals(urls[i], prefs.getString("g_preferences_search_engine_custom_string", ""));
            assertEquals(selected[i], prefs.getInt("g_preferences_search_engine_selection", -1));
            assertEquals(i == 0 ? urls[0] : "Google", ((TextView) row(settings, 14).findViewById(R.id.desc)).getText().toString());
        }
    }

    /**
     * Shows a QR result for text and returns the container that holds its action buttons.
     */
    private ViewGroup resultButtons(String text) {
        // No page title lookup: the URL is not served here
        AppPreferences.get(activity).edit().putBoolean("g_preferences_retrieve_url_data", false).commit();
        ResultFragment result = ResultFragment.newInstance(new HistoryItem(text, null, BarcodeFormat.QR_CODE),
                null, false, false, System.currentTimeMillis(), -1);
        activity.showFragment(result, "MainResultFragment", true, false);
        AppRunner.idle();
        return result.requireView().findViewById(R.id.result_button_view);
    }

    /**
     * A child is either a TextView itself or a container whose R.id.icon TextView carries the
     * label. contentEquals compares characters only, so styled text still matches. An empty group
     * gives false.
     */
    private static boolean hasButton(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            TextView button = child instanceof TextView ? (TextView) child : child.findViewById(R.id.icon);
            if (button != null && label.contentEquals(button.getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void customActionIsStoredOnOkAndOfferedForChosenTypes() {
        PrefsFragment settings = openSettings();
        Dialog dialog = AppRunner.customAction(activity, "Lookup", "https://example.com/?c={code}", 1);
        // Ticking the dialog's box before OK leaves the stored type set holding the single entry
        // "0".
        dialog.findViewById(R.id.checkbox).performClick();
        dialog.findViewById(R.id.ok).performClick();
        AppRunner.idle();
        assertEquals("Lookup", prefs.getString("g_preferences_custom_url_name", ""));
        assertEquals("https://example.com/?c={code}", prefs.getString("g_preferences_custom_url_string", ""));
        assertTrue(prefs.getBoolean("g_preferences_show_custom_url", false));
        assertEquals(Collections.singleton("0"), prefs.getStringSet("g_preferences_show_custom_url_type", null));
        assertTrue(((CheckBox) row(settings, 10).findViewById(R.id.checkbox)).isChecked());

        // Cancelling the second dialog must leave the stored name and types unchanged.
        dialog = AppRunner.customAction(activity, "Other", "https://other.example/{code}", 2);
        dialog.cancel();
        AppRunner.idle();
        assertEquals("Lookup", prefs.getString("g_preferences_custom_url_name", ""));
        assertEquals(Collections.singleton("0"), prefs.getStringSet("g_preferences_show_custom_url_type", null));
        // Un-ticking the row's box opens nothing, ticking it opens the dialog
        for (boolean opens : new boolean[]{false, true}) {
            row(settings, 10).findViewById(R.id.checkbox).performClick();
            AppRunner.idle();
            assertEquals(opens, settings.getChildFragmentManager().findFragmentByTag(CustomActionDialog.TAG) != null);
        }

        // With type "0" chosen, the URL result offers the Lookup button and the plain-text result
        // does not.
        assertTrue(hasButton(resultButtons("https://example.org/page"), "Lookup"));
        assertFalse(hasButton(resultButtons("just some text"), "Lookup"));
    }

    /**
     * Shows a result and backs out of it, which is what raises the rating prompt in these tests.
     */
    private void leaveResult() {
        ResultFragment result = ResultFragment.newInstance(new HistoryItem("hello", null, BarcodeFormat.QR_CODE),
                null, false, false, System.currentTimeMillis(), -1);
        activity.showFragment(result, "MainResultFragment", true, false);
        AppRunner.idle();
        activity.onBackPressed();
        AppRunner.idle();
    }

    @Test
    public void ratingPromptAfterResultScreenStoresTheAnswer() {
        activity = AppRunner.start();
        prefs = AppPreferences.get(activity);
        leaveResult();
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The negative button postpones. It sets has_postponed_rated to 1 and stores
        // last_rate_show_time in seconds, hence the divide by 1000 and the five-second window.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.idle();
        assertEquals(1, prefs.getInt("has_postponed_rated", 0));
        assertTrue(System.currentTimeMillis() / 1000 - prefs.getLong("last_rate_show_time", 0) < 5);
        leaveResult();
        // The same dialog is still the latest, so no new prompt appeared while the last show time
        // is recent.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        // Zeroing the show time makes the prompt due again.
        prefs.edit().putLong("last_rate_show_time", 0).apply();
        leaveResult();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        ((RatingBar) ((ViewGroup) ((ViewGroup) prompt.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).setRating(5);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        // Five stars plus the positive button raise show_rate_counter to 1. After that, even with
        // the show time zeroed, no new prompt appears.
        assertEquals(1, prefs.getInt("show_rate_counter", 0));
        prefs.edit().putLong("last_rate_show_time", 0).apply();
        leaveResult();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratingPromptAtRootStopsAfterMaxPostpones() {
        // Written through the application context before start, so the new activity reads a rated
        // flag and two postpones at launch.
        AppPreferences.get(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("has_rated_1", true).putInt("has_postponed_rated", 2).apply();
        activity = AppRunner.start();
        prefs = AppPreferences.get(activity);
        activity.onBackPressed();
        AppRunner.idle();
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.idle();
        // The third postpone takes the count to 3 and leaves the activity open.
        assertEquals(3, prefs.getInt("has_postponed_rated", 0));
        assertFalse(activity.isFinishing());

        prefs.edit().putLong("last_rate_show_time", 0).apply();
        // With the show time zeroed, backing out now shows no prompt and finishes the activity.
        activity.onBackPressed();
        AppRunner.idle();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
    }
}
