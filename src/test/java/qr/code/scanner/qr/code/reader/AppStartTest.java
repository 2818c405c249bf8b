/*
 * Robolectric tests of the first launch through AppRunner. They check the default theme colour,
 * the visible toolbar, the five-item bottom navigation and the ZXing scan fragment. They also
 * check that saved theme and night-mode preferences are applied, and that the camera permission is
 * requested when it is not granted.
 */
package qr.code.scanner.qr.code.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import codescan.CodeScanFragment;
import common.AppPreferences;
import vision.ScanResultTag;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Resolves colorPrimary from the activity theme with reference resolution on, so value.data
     * holds the final colour rather than a resource reference.
     */
    static int colorPrimary(BarcodeCaptureActivity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void opensTheScanScreenWithToolbarNavigationAndTheFallbackScanner() {
        BarcodeCaptureActivity activity = AppRunner.start();
        assertEquals(activity.getColor(R.color.colorPrimary), colorPrimary(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_toolbar).getVisibility());
        BottomNavigationView nav = activity.findViewById(R.id.nav_bottom_view);
        assertEquals(5, nav.getMenu().size());
        assertEquals(R.id.nav_scan, nav.getSelectedItemId());
        // The vision scanner can't run here, so the ZXing scanner has taken its place
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ScanResultTag.getTag()));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CodeScanFragment.TAG));
    }

    @Test
    public void appliesTheSavedThemeAndNightMode() {
        // Both preferences are written before start so the activity reads them while it is
        // created; commit writes synchronously, unlike apply.
        AppPreferences.get(RuntimeEnvironment.getApplication()).edit()
                .putInt("g_current_light_theme", 3)
                .putInt("g_preferences_force_theme_preff_mode", 1).commit();
        BarcodeCaptureActivity activity = AppRunner.start();
        assertEquals(activity.getColor(R.color.colorPrimaryLight3), colorPrimary(activity));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static and outlives the test, so it is reset for the tests
        // that follow.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void asksForTheCameraWithoutThePermission() {
        // Without the camera grant, the activity requests only CAMERA and adds no
        // CodeScanFragment.
        BarcodeCaptureActivity activity = AppRunner.start(null, false);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(CodeScanFragment.TAG));
    }
}
