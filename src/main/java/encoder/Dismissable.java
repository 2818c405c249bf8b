package encoder;

/**
 * A form that can hide its soft keyboard.
 */
public interface Dismissable {
    /**
     * In EncoderFragment this does nothing once the view or activity is gone.
     */
    void dismissInput();
}
