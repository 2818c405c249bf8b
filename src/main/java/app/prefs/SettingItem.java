package app.prefs;

/**
 * One row of the settings list: its preference key, title and description strings (-1 for no
 * description), default value and row type (2 is a header).
 */
class SettingItem {
    final String key;
    final int titleRes;
    final int descRes;
    /**
     * Typed Object so rows of different preference types share one class.
     */
    final Object defaultValue;
    final int type;

    SettingItem(String key, int titleRes, int descRes, Object defaultValue, int type) {
        this.key = key;
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.defaultValue = defaultValue;
        this.type = type;
    }
}
