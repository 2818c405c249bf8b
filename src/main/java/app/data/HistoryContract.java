package app.data;

import android.net.Uri;

/**
 * The history provider's address and its table's name (columns: HistoryDatabase.PROJECTION).
 */
public final class HistoryContract {
    public static final String AUTHORITY = "qr.code.scanner.qr.code.reader.fcsda14a.provider";
    public static final String TABLE = "history";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

    private HistoryContract() {
    }
}
