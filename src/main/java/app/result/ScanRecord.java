package app.result;

import model.HistoryItem;

/**
 * A history row read back as the scan it holds.
 */
public class ScanRecord {
    private final HistoryItem result;

    /** display and details are the row's own texts; the scan is rebuilt from its contents alone. */
    public ScanRecord(HistoryItem result, String display, String details) {
        // The display and details arguments are not stored; only the HistoryItem is kept.
        this.result = result;
    }

    /** The scan, or null when the row holds no text. */
    public HistoryItem getResult() {
        // A row without text counts as no scan, so callers only need to check for null.
        return result == null || result.getText() == null ? null : result;
    }
}
