/*
 * Holds the toolbar, camera-menu and bottom-navigation views of the scanning activity and switches
 * which of them are shown. It also acts as the bottom navigation's item listener: each tab tap is
 * logged through Analytics and then handed to a show method on the BarcodeCaptureActivity.
 * configureForScreen runs the other way: it takes a screen's tag, styles the status bar and marks
 * the matching tab as checked. The view fields start out null and are assigned by
 * ScanUiHelper.setupUi, so any method that touches them must run after that call.
 */
package ui;

import app.history.HistoryFragment;

import app.barcode.BarcodeTypeFragment;
import app.barcode.QrDialogFragment;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ImageViewCompat;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.prefs.Analytics;
import app.prefs.PrefsFragment;

import common.ViewHelper;

import qr.code.scanner.qr.code.reader.R;

import vision.ScanResultTag;

public class BottomNavController implements BottomNavigationView.OnNavigationItemSelectedListener {

    public BottomNavigationView bottomNav;
    public ImageButton expandMenuButton;
    public ImageButton contextMenuButton;
    public ImageButton extraActionButton;
    public ImageButton backButton;
    public ImageButton bulkScanButton;
    public TextView titleText;
    /**
     * Container of the camera buttons; it is package-private because ScanUiHelper fills it in, and
     * setBackMode hides it whenever the back button is shown.
     */
    ViewGroup cameraMenu;
    public Toolbar toolbar;
    public ImageView arrowIcon;

    /**
     * The host activity, whose show methods carry out every navigation started from the tabs.
     */
    BarcodeCaptureActivity activity;

    public BottomNavController(BarcodeCaptureActivity activity) {
        this.activity = activity;
    }

    /**
     * Applies a state-dependent tint through ImageViewCompat rather than calling the ImageView
     * method directly.
     */
    public static void tintImageView(ImageView imageView, ColorStateList color) {
        ImageViewCompat.setImageTintList(imageView, color);
    }

    public static void tintDrawable(Drawable drawable, int color) {
    }

    /**
     * Does nothing when the activity has no support action bar; otherwise fragmentTitle must be
     * non-null, because equalsIgnoreCase is called on it.
     */
    public void setToolbarTitle(String fragmentTitle, boolean transparentBar) {
        if (activity.getSupportActionBar() != null) {
            ActionBar supportActionBar = activity.getSupportActionBar();
            // A transparent bar is used when transparentBar is set; otherwise the bar gets the
            // app background colour.
            supportActionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(transparentBar ? android.R.color.transparent : R.color.bg_color)));
            // The scan screen shows no title: a name equal to the scan drawer entry (case ignored)
            // is replaced with an empty string before it reaches titleText.
            if (fragmentTitle.equalsIgnoreCase(activity.getString(R.string.drawer_entry_scan))) {
                fragmentTitle = "";
            }
            titleText.setText(fragmentTitle);
        }
    }

    public boolean isDrawerOpen() {
        return false;
    }

    /**
     * Only VISIBLE counts as visible, so INVISIBLE and GONE both return false.
     */
    public boolean isBulkScanVisible() {
        return bulkScanButton.getVisibility() == View.VISIBLE;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Masks uiMode down to its night bits, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
     * give false.
     */
    public static boolean isNightMode(Configuration conf) {
        return (conf.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The Activity parameter hides the activity field, so window styling uses the passed activity.
     * callerId is the tag of the screen being shown.
     */
    public void configureForScreen(String callerId, Activity activity) {
        try {
            Window window = activity.getWindow();

            // Clearing translucent status and asking the window to draw system bar backgrounds is
            // what lets setStatusBarColor below take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // peekDecorView returns null before the decor exists, and the light-status-bar flag
            // needs API 23 (M); in either case the icon style is left unchanged.
            View decor = window.peekDecorView();
            if (decor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A night configuration clears the light-status-bar flag so the status icons are
                // drawn light; a day configuration sets it so they are drawn dark.
                if (isNightMode(activity.getResources().getConfiguration())) {
                    decor.setSystemUiVisibility(decor.getSystemUiVisibility() &
                            ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    decor.setSystemUiVisibility(decor.getSystemUiVisibility() |
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
            // Any Throwable thrown while styling the window is caught and ignored, so the tab
            // update below still runs.
            window.setStatusBarColor(activity.getResources().getColor(R.color.result_bg_color));
        } catch (Throwable t) {
        }
        // Each known tag maps to exactly one tab. The method returns early if that tab is missing
        // from the menu or is already selected, and an unknown tag leaves the selection as it is.
        if (bottomNav != null && bottomNav.getMenu() != null) {
            Menu nav = bottomNav.getMenu();
            MenuItem navItem = null;
            // Both the scan result tag and the literal "MainResultFragment" map to the scan tab.
            if (ScanResultTag.getTag().equals(callerId) || "MainResultFragment".equals(callerId)) {
                navItem = nav.findItem(R.id.nav_scan);
                if (navItem == null || navItem.getItemId() == bottomNav.getSelectedItemId())
                    return;
            } else if (PrefsFragment.TAG.equals(callerId)) {
                navItem = nav.findItem(R.id.nav_settings);
                if (navItem == null || navItem.getItemId() == bottomNav.getSelectedItemId())
                    return;
            } else if (HistoryFragment.TAG.equals(callerId)) {
                navItem = nav.findItem(R.id.nav_history);
                if (navItem == null || navItem.getItemId() == bottomNav.getSelectedItemId())
                    return;
            } else if (BarcodeTypeFragment.TAG.equals(callerId) ||
                    QrDialogFragment.TAG.equals(callerId) || QrDialogFragment.MY_QR_KEY.equals(callerId) ||
                    QrDialogFragment.PREV_STATE_KEY.equals(callerId)) {
                // The barcode-type screen, the QR dialog and the QR dialog's two keys all count as
                // the create flow.
                navItem = nav.findItem(R.id.nav_create);
                if (navItem == null || navItem.getItemId() == bottomNav.getSelectedItemId())
                    return;
            } else if (HistoryFragment.TAG_FAVORITES.equals(callerId)) {
                navItem = nav.findItem(R.id.nav_favorite);
                if (navItem == null || navItem.getItemId() == bottomNav.getSelectedItemId())
                    return;
            } else {
                return;
            }
            // navItem is non-null here, because every branch that finds no item returns first.
            navItem.setChecked(true);
        }
    }


    /**
     * GONE removes the button from the layout. The selected flag picks the accent colour set up in
     * tintBulkScanIcon.
     */
    public void setBulkScanState(boolean visible, boolean selected) {
        bulkScanButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        bulkScanButton.setSelected(selected);
    }

    public void setHomeEnabled(boolean homeEnabled) {
    }

    public void setExtraActionIcon(int icon) {
        extraActionButton.setImageResource(icon);
    }

    public void setTitle(String title) {
        titleText.setText(title);


    }

    /**
     * The back button and the camera menu are never both shown: back mode swaps one for the other.
     */
    public void setBackMode(boolean value) {
        backButton.setVisibility(value ? View.VISIBLE : View.GONE);
        cameraMenu.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    public void setFlashEnabled(boolean flashEnabled) {

    }

    /**
     * Shows the context menu button when true (the screens whose menu showContextMenu opens) and
     * hides it when false.
     */
    public void setContextMenuVisible(boolean visible) {
        contextMenuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Every tab logs a "navigation" event with its type before opening its screen. History and
     * favorites both open showBatchFragment with -1 arguments and differ only in the final flag.
     * True is returned for every id, unknown ones included, so the tapped item is always shown as
     * selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_scan:
                Analytics.getInstance().logEvent("navigation", "type", "scan");
                activity.showHomeFragment();
                return true;

            case R.id.nav_history:
                Analytics.getInstance().logEvent("navigation", "type", "history");
                activity.showBatchFragment(-1, -1, -1, false);
                return true;
            case R.id.nav_create:
                Analytics.getInstance().logEvent("navigation", "type", "create");
                activity.showCreateScreen(false);
                return true;
            case R.id.nav_settings:
                Analytics.getInstance().logEvent("navigation", "type", "settings");
                activity.showSettingsFragment(false);
                return true;
            case R.id.nav_favorite:
                Analytics.getInstance().logEvent("navigation", "type", "favorites");
                activity.showBatchFragment(-1, -1, -1, true);
                return true;
            default:
                break;
        }
        return true;
    }

    public void setExtraActionVisible(boolean visible) {
        extraActionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The controls of a list in selection mode: the context menu, whose options act on the
     * selected items.
     */
    public void showSelectionControls(boolean visible) {
        contextMenuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The controls of a list outside selection mode: the extra action (clear) button.
     */
    public void showDefaultControls(boolean visible) {
        extraActionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * In a ColorStateList the first matching row wins. For example, a pressed but unselected
     * button matches the pressed row before the not-selected row, so it gets the accent colour;
     * only an unselected, unpressed button gets scan_action_icon_color.
     */
    public void tintBulkScanIcon(Activity activity) {
        ColorStateList colorStateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_selected},
        },
                new int[]{
                        ViewHelper.resolveColor(activity, com.google.android.material.R.attr.colorAccent),
                        ViewHelper.resolveColor(activity, com.google.android.material.R.attr.colorAccent),
                        activity.getResources().getColor(R.color.scan_action_icon_color)
                }
        );
        ImageViewCompat.setImageTintList(bulkScanButton, colorStateList);
        // Forces a redraw so the new tint shows at once.
        bulkScanButton.invalidate();

    }
}
