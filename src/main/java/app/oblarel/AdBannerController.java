/*
 * Controls the ad container on the barcode capture screen and decides when to show the rating
 * dialog. attachToActivity binds the container, resets the top margin and requests the banner;
 * setBannerShown and setAdVisible turn that request into container visibility. checkAndShowRate
 * and submitRating share state through SharedPreferences keys. A completed rating stops further
 * prompts, while each postponement records its time and raises a counter that later checks compare
 * against AppConfig limits.
 */
package app.oblarel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.prilano.barcodeapp.ui.AppConfig;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import app.prefs.Analytics;
import events.ActivityCallback;
import app.attach.AttachCallback;
import common.AppPreferences;
import common.ViewHelper;
import app.rate.RateDialog;

import qr.code.scanner.qr.code.reader.R;

public class AdBannerController {
    ViewGroup adContainer;
    BarcodeCaptureActivity activity;
    boolean adReady;
    boolean adVisible;
    /**
     * When true, submitRating does not finish the activity after a rating below the threshold or
     * after a postponement.
     */
    boolean showRatePrompt = true;
    boolean dismissed = false;

    public boolean isAdEnabled() {
        return true;
    }

    public int getAdHeight() {
        return 0;
    }

    public void onAdPaused() {
    }

    public void onAdResumed() {
    }

    public void loadAd(Activity activity, Runnable runnable) {
    }

    public void onAdClosed() {
    }

    public void onAdContainerCreated(ViewGroup viewGroup) {
    }

    public boolean isRateShown() {
        return false;
    }

    public void onDismissed() {
    }

    public void onRateCancelled(Activity activity) {
    }

    public void onRateDialogShown() {
    }

    public boolean canShowRate(Activity activity) {
        return false;
    }

    public void onAdDestroyed() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdRefreshed() {
    }

    public void dismiss() {
        releaseAd();
        onDismissed();
        this.dismissed = true;
    }

    public void onHostActivityReady(FragmentActivity fragmentActivity) {
    }

    public void onActivityStart(Activity activity) {
        initActivity(activity);
    }

    void initActivity(Activity activity) {
    }

    public void attachToActivity(BarcodeCaptureActivity barcodeCaptureActivity, boolean rightToLeft, AttachCallback attachCallback, ActivityCallback activityCallback) {
        this.activity = barcodeCaptureActivity;
        this.adReady = false;
        // The container is looked up on each attach, so later visibility changes act on this
        // activity's view. findViewById gives null if the layout has no ad_container.
        this.adContainer = (ViewGroup) barcodeCaptureActivity.findViewById(R.id.ad_container);
        View topLayout = barcodeCaptureActivity.findViewById(R.id.topLayout);
        this.dismissed = false;
        // The top layout gets a margin of exactly one size_1dp, independent of any ad height.
        ViewHelper.setTopMargin(topLayout, 0 + barcodeCaptureActivity.getResources().getDimensionPixelSize(R.dimen.size_1dp));
        // setBannerShown acts only on a change. This call therefore shows the container on the
        // first attach, but on a later attach with adVisible already true it leaves the
        // container's visibility as it is.
        setBannerShown(true);
        // The attach callback always reports true and false, whatever the value of rightToLeft.
        attachCallback.onAttached(true, false);
    }

    public void submitRating(FragmentActivity fragmentActivity, boolean rated, float rating, int code) {
        SharedPreferences prefs = AppPreferences.get(fragmentActivity);
        SharedPreferences.Editor editor;
        // A positive rating at or above the configured star threshold sets show_rate_counter to 1.
        // After that, checkAndShowRate never shows the dialog again. With code 1 the host activity
        // is closed.
        if (rated && rating >= AppConfig.getInstance().getRateStars()) {
            Analytics.getInstance().logEvent("rate", "stars", "" + rating, "action", "rated");
            prefs.edit().putInt("show_rate_counter", 1).apply();
            if (code == 1) {
                fragmentActivity.finish();
                return;
            }
            return;
        }
        // A rating below the threshold also stops further prompts, through the same counter.
        if (rated) {
            Analytics.getInstance().logEvent("rate", "stars", "" + rating, "action", "rated");
            editor = prefs.edit().putInt("show_rate_counter", 1);
        } else {
            // Postponing stores the time in seconds, the unit checkAndShowRate compares against,
            // and adds one to the postpone count.
            Analytics.getInstance().logEvent("rate", "action", "not_now");
            prefs.edit().putLong("last_rate_show_time", System.currentTimeMillis() / 1000).apply();
            editor = prefs.edit().putInt("has_postponed_rated", prefs.getInt("has_postponed_rated", 0) + 1);
        }
        editor.apply();
        // When showRatePrompt is true, the activity is not finished here, even with code 1.
        if (this.showRatePrompt) {
            canShowRate(fragmentActivity);
        } else if (code == 1) {
            fragmentActivity.finish();
        }
    }

    public void setBannerShown(boolean shown) {
        // The new value is stored before setAdVisible is called because setAdVisible only shows
        // the container while adVisible is true.
        boolean wasShown = adVisible;
        this.adVisible = shown;
        if (wasShown != shown) {
            setAdVisible(shown);
        }
    }

    public void setAdVisible(boolean visible) {
        // A request to hide is always honoured. A request to show is ignored unless adVisible is
        // set.
        if (this.adVisible || !visible) {
            ViewGroup viewGroup = this.adContainer;
            if (viewGroup != null) {
                if (visible && viewGroup.getVisibility() != View.VISIBLE) {
                    this.adContainer.setVisibility(View.VISIBLE);
                } else if (!visible && this.adContainer.getVisibility() == View.VISIBLE) {
                    this.adContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    public boolean checkAndShowRate(FragmentActivity fragmentActivity, int code) {
        boolean show;
        SharedPreferences prefs = AppPreferences.get(fragmentActivity);
        long nowSeconds = System.currentTimeMillis() / 1000;
        // While show_rate_counter is at least 1, nothing is shown. The very first check marks
        // has_rated_1 and shows the dialog. After that, the dialog needs rating enabled, fewer
        // postponements than the maximum and the interval elapsed. For example, with an interval
        // of 86400 and a postponement stored at 1000, the dialog can show again only once now
        // exceeds 87400. With no postponement stored, last_rate_show_time defaults to 0, so the
        // interval test passes.
        if (prefs.getInt("show_rate_counter", 0) >= 1) {
            show = false;
        } else if (!prefs.getBoolean("has_rated_1", false)) {
            prefs.edit().putBoolean("has_rated_1", true).apply();
            show = true;
        } else {
            show = AppConfig.getInstance().isRateEnabled() && prefs.getInt("has_postponed_rated", 0) < AppConfig.getInstance().getMaxPostpone() && nowSeconds > prefs.getLong("last_rate_show_time", 0L) + AppConfig.getInstance().getRateIntervalSeconds();
        }
        if (show) {
            RateDialog.show(fragmentActivity, fragmentActivity.getResources().getString(R.string.app_name), code);
        }
        return show;
    }

    public void onAdContainerChanged(ViewGroup viewGroup) {
    }

    void releaseAd() {
    }
}
