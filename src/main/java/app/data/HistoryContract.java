package app.data;

import android.net.Uri;

/**
 * The history provider's address and the names of its table and columns.
 */
public final class HistoryContract {
    public static final String AUTHORITY = "qr.code.scanner.qr.code.reader.fcsda14a.provider";
    public static final String TABLE = "history";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

    public static final String TEXT = "text";
    public static final String DISPLAY = "display";
    public static final String FORMAT = "format";
    public static final String TIMESTAMP = "timestamp";
    public static final String DETAILS = "details";
    /** 0: history list only, 1: both lists, 2: favorites list only. */
    public static final String FAVORITE = "favorite";
    /** The favorites list shows higher values first. */
    public static final String SORTING_ORDER = "sorting_order";
    public static final String ID = "id";
    /** The name the user gave the row, if any. */
    public static final String NAME = "name";

    private HistoryContract() {
    }
}
