package handler;

/**
 * One action button of a result: its icon, label, the action it runs and where the result screen
 * shows it (type).
 */
public class ResultButton {
    /** A plain action shown in the button row. */
    public static final short TYPE_ACTION = -1;
    /** Search on the primary shop domain (shown when that domain is configured). */
    public static final short TYPE_PRIMARY_DOMAIN = 0;
    /** Search on the secondary shop domain (shown when that domain is configured). */
    public static final short TYPE_SECONDARY_DOMAIN = 1;
    /** The extra product search (shown when the config enables it). */
    public static final short TYPE_EXTRA_PRODUCT = 2;
    // 3 is the user's custom URL action, which the result screen adds itself.
    /** Copy, bound to the toolbar. */
    public static final short TYPE_COPY = 4;
    /** Share, bound to the toolbar. */
    public static final short TYPE_SHARE = 5;

    public final int iconResId;
    public final int labelResId;
    /**
     * The button's index in ResultDisplayable's lists, which is the id runAction and
     * getActionLabel expect.
     */
    public final int actionId;
    /**
     * One of the TYPE_ constants; the result screen places the button by this value.
     */
    public final short type;
    /**
     * ResultDisplayable always sets this to the same circle drawable.
     */
    public final int backgroundResId;

    public ResultButton(int iconResId, int labelResId, int actionId, short type, int backgroundResId) {
        this.iconResId = iconResId;
        this.labelResId = labelResId;
        this.actionId = actionId;
        this.type = type;
        this.backgroundResId = backgroundResId;
    }
}
