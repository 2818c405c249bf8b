package qr.code.scanner.qr.code.reader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import app.prefs.CustomActionDialog;
import app.prefs.PrefsFragment;

/**
 * Starts the app as its launcher does, with a back camera registered and, when asked, granted.
 */
public final class AppRunner {
    private AppRunner() {
    }

    /**
     * With cameraGranted false, CAMERA stays ungranted so that the activity requests it. A null
     * intent means a launcher start (ACTION_MAIN). Any intent given is pointed at
     * BarcodeCaptureActivity.
     */
    public static BarcodeCaptureActivity start(Intent intent, boolean cameraGranted) {
        // This runs before any activity is built, so it can't clear entries that the new activity
        // registers.
        forgetEarlierTests();
        if (cameraGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 facing back, so the app finds a rear camera.
        ShadowCamera.addCameraInfo(0, info);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), BarcodeCaptureActivity.class);
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        // Runs the work that setup() left posted, so callers see the settled screen.
        idle();
        return activity;
    }

    public static BarcodeCaptureActivity start() {
        return start(null, true);
    }

    /**
     * Statics outlive a test here, unlike on a device where each run is a new process: FileProvider's
     * resolved roots (each test has new folders) and AppCompat's live activities (a night mode change
     * would recreate earlier tests' activities) are forgotten.
     */
    static void forgetEarlierTests() {
        try {
            // These private static field names belong to androidx. If they are renamed there, this
            // fails with IllegalStateException.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings tab. */
    public static PrefsFragment settings(BarcodeCaptureActivity activity) {
        activity.findViewById(R.id.nav_settings).performClick();
        idle();
        return (PrefsFragment) activity.getSupportFragmentManager().findFragmentByTag(PrefsFragment.TAG);
    }

    /** The settings row at pos, scrolled into view. */
    public static View settingRow(PrefsFragment settings, int pos) {
        RecyclerView list = settings.requireView().findViewById(R.id.list);
        // A RecyclerView has view holders only for rows that are laid out, so the row is scrolled
        // in and laid out first.
        list.scrollToPosition(pos);
        idle();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Opens the settings tab and taps its row pos. */
    public static PrefsFragment tapSetting(BarcodeCaptureActivity activity, int pos) {
        PrefsFragment settings = settings(activity);
        settingRow(settings, pos).performClick();
        idle();
        return settings;
    }

    /** Taps the custom action row and fills its dialog in, with the type at list position type chosen. */
    public static Dialog customAction(BarcodeCaptureActivity activity, String name, String url, int type) {
        // Row 10 is the custom action row.
        PrefsFragment settings = tapSetting(activity, 10);
        Dialog dialog = ((DialogFragment) settings.getChildFragmentManager().findFragmentByTag(CustomActionDialog.TAG)).requireDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((EditText) dialog.findViewById(R.id.url)).setText(url);
        dialog.findViewById(R.id.select_targets_action).performClick();
        idle();
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getChildAt(type) matches list position only while the list is unscrolled.
        types.performItemClick(types.getChildAt(type), type, type);
        // Closes the type list so that the custom action dialog is the one returned.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        return dialog;
    }
}
