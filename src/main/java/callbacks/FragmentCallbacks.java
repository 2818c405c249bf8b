package callbacks;

/**
 * Callbacks that dialogs report to their activity.
 */
public final class FragmentCallbacks {
    /**
     * Only holds the listener interface and is never instantiated.
     */
    private FragmentCallbacks() {
    }

    public interface FragmentEventListener {
        void onRatingSubmitted(float rating, boolean notNow, int code);
    }
}
