package app.input;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * The text the create dialog starts with: the clipboard's text.
 */
public final class InputText {
    private InputText() {
    }

    /** The clipboard's text, null when it holds none. */
    public static CharSequence read(Activity activity) {
        // A missing clipboard service counts as an empty clipboard.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return null;
        // Only the first item is read; coerceToText also gives text for items holding a URI or an
        // intent. Empty text returns null.
        CharSequence text = clip.getItemAt(0).coerceToText(activity);
        return text == null || text.length() == 0 ? null : text;
    }
}
