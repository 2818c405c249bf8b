/*
 * Copies the text to the system clipboard as a plain-text primary clip with no label, and does
 * nothing when the clipboard service or the text is null.
 */
package clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts text on the clipboard.
 */
public final class ClipboardHelper {
    private ClipboardHelper() {
    }

    public static void copy(CharSequence text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && text != null) clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
