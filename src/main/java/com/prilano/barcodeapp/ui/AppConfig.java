package com.prilano.barcodeapp.ui;

/**
 * The app's configuration: rating prompt limits, experiment, preference defaults and product
 * buttons. The remote config it came from is a server that is not rebuilt, so these are local
 * defaults, loaded at once; a listener is told as soon as it is added.
 */
public final class AppConfig {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final AppConfig instance = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /** Tells the listener that the config is loaded; it is local, so that is at once. */
    public void addListener(ConfigListener listener) {
        // The listener runs before addListener returns and is not kept. remote is always false.
        listener.onConfigLoaded(false);
    }

    /** A rating of at least this many stars counts as positive. */
    public float getRateStars() {
        return 4f;
    }

    public boolean isRateEnabled() {
        return true;
    }

    /** How often the user may put the rating prompt off. */
    public int getMaxPostpone() {
        return 3;
    }

    /** Seconds between two rating prompts: three days. */
    public long getRateIntervalSeconds() {
        // 3 * 24 * 60 * 60 = 259200 seconds.
        return 3 * 24 * 60 * 60;
    }

    public String getExperimentId() {
        // Empty, and isExperimentActive is false, so no experiment runs.
        return "";
    }

    public boolean isExperimentActive() {
        return false;
    }

    public boolean isInternalBrowserDefault() {
        return false;
    }

    public boolean isClipboardCopyDisabled() {
        return false;
    }

    public boolean isUrlDataRetrievalDisabled() {
        return false;
    }

    public boolean isExtraProductButtonEnabled() {
        return false;
    }

    /** JSON {"domain", "tag", optional "first"} of the primary product button; empty for none. */
    public String getPrimaryDomainConfig() {
        // The empty string here and below means neither product button is configured.
        return "";
    }

    /** JSON {"domain", "tag"} of the secondary product button; empty for none. */
    public String getSecondaryDomainConfig() {
        return "";
    }

    public interface ConfigListener {
        void onConfigLoaded(boolean remote);
    }
}
