/*
 * Builds the scanning screen's controls. setupUi creates a BottomNavController, looks up the
 * toolbar, camera-menu and navigation views into its fields, wires their clicks to
 * BarcodeCaptureActivity actions and installs the toolbar as the support action bar. The expand
 * button slides the camera buttons out as a stack and back. The static menuExpanded flag records
 * across taps whether that stack is open. The class also themes a Custom Tabs intent and tints the
 * bottom navigation.
 */
package ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import common.ViewHelper;

import qr.code.scanner.qr.code.reader.R;

public class ScanUiHelper {
    /**
     * True while the camera menu is expanded. Each call to animateMenuButtons flips it, and
     * setupUi clears it, since a new screen starts with the menu collapsed.
     */
    static boolean menuExpanded;

    /**
     * Uses the app's background and inverse colours for the toolbars; the close icon is back_arrow
     * in night mode and back_arrow_dark otherwise, as decided by isNightMode.
     */
    public static CustomTabsIntent buildCustomTabsIntent(Activity activity) {
        return new CustomTabsIntent.Builder()
                .setToolbarColor(activity.getResources().getColor(R.color.bg_color))
                .setSecondaryToolbarColor(activity.getResources().getColor(R.color.color_inverse))
                .setCloseButtonIcon(ViewHelper.getBitmap(activity, BottomNavController.isNightMode(activity.getResources().getConfiguration()) ? R.drawable.back_arrow : R.drawable.back_arrow_dark)).build();

    }


    private static void onScanLibraryClick(BarcodeCaptureActivity activity, View view) {
        activity.openGallery();
    }

    /**
     * Flips the activity's bulk mode and mirrors it in the button's selected state, so the tint
     * follows. The toast appears only when bulk mode is turned on.
     */
    private static void onBulkScanClick(BarcodeCaptureActivity activity, BottomNavController nav, View view) {
        activity.bulkMode = !activity.bulkMode;
        nav.bulkScanButton.setSelected(activity.bulkMode);

        if (activity.bulkMode) {
            Toast.makeText(activity, R.string.preferences_bulk_scan, Toast.LENGTH_SHORT).show();
        }
    }

    private static void onBackClick(BarcodeCaptureActivity activity, View view) {
        activity.onBackPressed();
    }

    /**
     * isOn is unboxed, so it must not be null.
     */
    private static void updateFlashIcon(ImageButton toggleFlash, Boolean isOn) {
        toggleFlash.setImageResource(isOn ? R.drawable.flash_on : R.drawable.flash_off);
    }

    private static void onToggleFlashClick(final BarcodeCaptureActivity activity, final ImageButton toggleFlash, View view) {
        // The icon follows whatever value toggleTorch passes to its callback rather than being set
        // here directly.
        activity.toggleTorch(on -> updateFlashIcon(toggleFlash, on));
    }

    /**
     * The flash icon is reset to off before the camera is switched.
     */
    private static void onFlipCameraClick(ImageButton toggleFlash, final BarcodeCaptureActivity activity, View view) {
        toggleFlash.setImageResource(R.drawable.flash_off);
        activity.switchCamera();
    }

    /**
     * Uses the same selected/pressed/otherwise rule as tintBulkScanIcon, with nav_default as the
     * fallback, and applies it to both the icons and the labels.
     */
    public static void applyNavTint(BottomNavController nav, BarcodeCaptureActivity activity) {

        ColorStateList colorStateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_selected},
        },
                new int[]{
                        ViewHelper.resolveColor(activity, com.google.android.material.R.attr.colorAccent),
                        ViewHelper.resolveColor(activity, com.google.android.material.R.attr.colorAccent),
                        activity.getResources().getColor(R.color.nav_default)
                }
        );
        nav.bottomNav.setItemIconTintList(colorStateList);
        nav.bottomNav.setItemTextColor(colorStateList);
    }



    /**
     * Must be called after the activity's layout is in place, since every view is found by id.
     * Toolbar controls are looked up inside the toolbar and camera buttons inside the camera menu.
     */
    public static BottomNavController setupUi(final BarcodeCaptureActivity activity, final SharedPreferences prefs) {

        BottomNavController nav = new BottomNavController(activity);
        // Resets the shared flag so that the first tap on the expand button opens the menu.
        menuExpanded = false;

        nav.bottomNav = activity.findViewById(R.id.nav_bottom_view);
        // The controller is its own navigation listener.
        nav.bottomNav.setOnNavigationItemSelectedListener(nav);

        nav.toolbar = activity.findViewById(R.id.my_toolbar);
        nav.cameraMenu = activity.findViewById(R.id.camera_menu);
        nav.titleText = nav.toolbar.findViewById(R.id.toolbar_title);
        nav.contextMenuButton = nav.toolbar.findViewById(R.id.context_menu);

        nav.extraActionButton = nav.toolbar.findViewById(R.id.extra_action_button);


        nav.backButton = nav.toolbar.findViewById(R.id.back_button);
        nav.arrowIcon = activity.findViewById(R.id.batch_color_arrow);

        View scanLibrary = nav.cameraMenu.findViewById(R.id.scan_library);
        scanLibrary.setOnClickListener(v -> onScanLibraryClick(activity, v));


        nav.contextMenuButton.setOnClickListener(v -> activity.showContextMenu(v));

        nav.expandMenuButton = nav.cameraMenu.findViewById(R.id.expand_menu);


        nav.bulkScanButton = nav.cameraMenu.findViewById(R.id.bulk_scan);
        // Starts the button's selected state from the activity's current bulk mode so the two
        // agree from the start.
        nav.bulkScanButton.setSelected(activity.bulkMode);
        nav.bulkScanButton.setOnClickListener(v -> onBulkScanClick(activity, nav, v));
        nav.tintBulkScanIcon(activity);
        nav.backButton.setOnClickListener(v -> onBackClick(activity, v));

        nav.extraActionButton.setOnClickListener(v -> activity.onExtraAction(v));
        ImageButton toggleFlash = nav.cameraMenu.findViewById(R.id.toggle_flash);
        toggleFlash.setImageResource(R.drawable.flash_off);
        toggleFlash.setOnClickListener(v -> onToggleFlashClick(activity, toggleFlash, v));
        nav.cameraMenu.findViewById(R.id.flip_camera).setOnClickListener(v -> onFlipCameraClick(toggleFlash, activity, v));

        // setSupportActionBar has to come before the getSupportActionBar calls. The built-in title
        // is disabled because titleText shows the title instead.
        activity.setSupportActionBar(nav.toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getSupportActionBar().setHomeButtonEnabled(false);

        ImageButton flipCameraButton = nav.cameraMenu.findViewById(R.id.flip_camera);
        ImageButton toggleFlashButton = nav.cameraMenu.findViewById(R.id.toggle_flash);
        ImageButton scanLibraryButton = nav.cameraMenu.findViewById(R.id.scan_library);
        nav.expandMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list is rebuilt on each tap, so a change to "g_preferences_bulk_mode" takes
                // effect on the next tap. When that flag is set, the bulk button comes first,
                // which puts it in the nearest slot.
                List<ImageButton> buttons = new ArrayList<>();
                if (prefs.getBoolean("g_preferences_bulk_mode", false))
                    buttons.add(nav.bulkScanButton);
                buttons.add(flipCameraButton);
                buttons.add(toggleFlashButton);
                buttons.add(scanLibraryButton);
                animateMenuButtons(activity, buttons);
            }
        });
        return nav;
    }

    // toggles the camera menu: slides the buttons up into view or back down and hides them
    private static void animateMenuButtons(Activity activity, List<ImageButton> buttons) {
        menuExpanded = !menuExpanded;
        for (int i = 0; i < buttons.size(); i++) {
            final ImageButton button = buttons.get(i);
            button.clearAnimation();
            // Slot i rises by (i + 1) × 1.1 button heights. For example, with a 100 px button at i
            // = 2 the target is 3 × -1.1 × 100 = -330 px. Collapsing always targets 0.
            final int targetY = menuExpanded ? (int) ((i + 1) * -1.1f * button.getHeight()) : 0;
            // Buttons become visible before they slide out; hiding them waits for onAnimationEnd.
            if (menuExpanded) {
                button.setVisibility(View.VISIBLE);
            }
            // Each button's start is delayed by i × 20 ms, so the fourth button starts 60 ms after
            // the first.
            button.animate().translationY(targetY).setDuration(200)
                    .setInterpolator(menuExpanded ? new OvershootInterpolator() : new
                            AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The shared flag is read when the animation ends, not when it starts, so a
                    // button whose collapse is overtaken by a reopening tap stays visible.
                    if (!menuExpanded) {

                        button.setVisibility(View.GONE);
                    }
                }
            }).setStartDelay(i * 20).start();
        }
    }
}
