package app.data;

import parsed.ParsedResultType;

/**
 * The state of one scan row of the history list (not a scan result): its cursor position, its
 * content type, whether it is selected, and whether it is being removed.
 */
public class HistoryItem {
    public boolean selected, removed;
    /**
     * The cursor row index, not the adapter position, which also counts day headers.
     */
    public int position;
    public ParsedResultType type;

    public HistoryItem(int position, ParsedResultType type) {
        this.position = position;
        this.type = type;
    }
}
