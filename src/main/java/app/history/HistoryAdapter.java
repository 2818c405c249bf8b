package app.history;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.barcode.PopupAdapter;
import app.data.HistoryItem;
import database.HistoryDatabase;
import parsed.ParsedResultType;
import util.Bundles;

import qr.code.scanner.qr.code.reader.R;

/**
 * The history, favorites and batch lists: one row per scan of the cursor (columns in the order of
 * HistoryDatabase.PROJECTION) and, in the plain history list, a header row before each day. Rows
 * are selected in selection mode, and their menus report through the HistoryListener.
 */
public class HistoryAdapter extends CursorRecyclerAdapter<HistoryAdapter.HistoryViewHolder> {

    static final int TYPE_HEADER = 0;
    static final int TYPE_ITEM = 1;

    /**
     * What the list reports to its screen. bulkId is the row's id (-1 for a day header), type the
     * row's favorite column (0 history only, 1 both, 2 favorites only).
     */
    public interface HistoryListener {
        /** A long press changed a row's selection: state is its new state, count the selected rows. */
        void onSelectionChanged(boolean state, int count, int type);

        /**
         * A drag in favorites ended: row bulkId (timestamp bulkTime) moved from list index
         * prevPosition to startIndex, taking the place of row resultId (timestamp resultTime,
         * sorting_order mode). The list is ordered by sorting_order DESC, timestamp DESC.
         */
        void onOrderChanged(int bulkId, int startIndex, long bulkTime, int prevPosition, int type, int resultId, long resultTime, int mode);

        void onFavoriteSwiped(int bulkId, int swipePosition, int type);

        /** A tap on a scan row; in selection mode the tap has already toggled its selection. */
        void onItemClicked(int bulkId);

        /**
         * An entry of a row's menu. Day headers give their time range (startTime to endTime, both
         * included) and their date as name and detail; scan rows give -1 for both times, their
         * custom name as detail and their type title as hint, and name is the one shown.
         */
        void onOptionSelected(RecyclerView.ViewHolder viewHolder, ActionPopup optionsPopup, View anchor, int bulkId, int position, int index, int type, String name, String detail, String hint, long startTime, long endTime);
    }

    /** A day of the history list: timestamps from start to end, both included. */
    private static final class Header {
        final long start, end;
        /**
         * Counted while rows are built; handed to the header's menu.
         */
        int count;

        /**
         * Spans local midnight to 1 ms before the next midnight. Adding a calendar day, not 24 h,
         * keeps DST days right: on a 23-hour day, end = start + 23 h - 1 ms.
         */
        Header(long time) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            start = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            end = calendar.getTimeInMillis() - 1;
        }
    }

    private final FragmentActivity activity;
    final boolean favoritesMode;
    private final boolean dayHeaders;
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final DateFormat timeFormat;

    public boolean selectionMode;
    public int selectedCount;
    /** Only rows of this type are listed; null lists all. Read when a cursor is swapped in. */
    public ParsedResultType typeFilter;
    /** The scan rows shown, in list order. */
    public List<HistoryItem> items = new ArrayList<>();
    /** Day headers and scan rows, by adapter position. */
    private List<Object> rows = new ArrayList<>();
    public ItemTouchHelper touchHelper;
    public HistoryListener listener;

    /**
     * Day headers are shown only in the plain history list (not in favorites, which keep their own
     * order, nor in a batch, bulkId >= 0).
     */
    public HistoryAdapter(FragmentActivity activity, Cursor cursor, boolean favoritesMode, long bulkId) {
        super(activity, cursor);
        this.activity = activity;
        this.favoritesMode = favoritesMode;
        this.dayHeaders = !favoritesMode && bulkId < 0L;
        // History rows sit under a day header, so only their time is shown; other lists show date
        // and time.
        timeFormat = dayHeaders ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // Stable ids rely on getItemId being unique per row: row ids for scans, negative ids for
        // headers.
        setHasStableIds(true);
        buildRows();
    }

    @Override
    protected Cursor swapCursor(Cursor cursor) {
        Cursor old = super.swapCursor(cursor);
        // Every HistoryItem is rebuilt, so per-row selected and removed flags start cleared with
        // each new cursor.
        buildRows();
        return old;
    }

    private void buildRows() {
        items = new ArrayList<>();
        rows = new ArrayList<>();
        Cursor cursor = getCursor();
        // A null or closed cursor leaves both lists empty.
        if (cursor == null || cursor.isClosed())
            return;
        Header header = null;
        // moveToPosition returns false past the last row, which ends the loop.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            ParsedResultType type = typeOf(cursor);
            // Filtered-out rows still advance i, so an item's position stays its cursor index.
            if (typeFilter != null && type != typeFilter)
                continue;
            // Column 3 is the timestamp.
            long time = cursor.getLong(3);
            // Rows come newest first, so a row older than the current day starts a new one.
            if (dayHeaders && (header == null || time < header.start)) {
                header = new Header(time);
                rows.add(header);
            }
            if (header != null)
                header.count++;
            HistoryItem item = new HistoryItem(i, type);
            items.add(item);
            rows.add(item);
        }
    }

    /** The type of the scan under the cursor, from its text (column 0) and format (column 2). */
    private static ParsedResultType typeOf(Cursor cursor) {
        BarcodeFormat format = null;
        try {
            format = BarcodeFormat.valueOf(cursor.getString(2));
        } catch (RuntimeException e) {
            // An unknown or missing format reads as a 2D code.
        }
        String text = cursor.getString(0);
        // Null text becomes "" so parsing never sees null; column 3 is the timestamp.
        model.HistoryItem scan = new model.HistoryItem(text == null ? "" : text, null, format, cursor.getLong(3));
        return ParsedResultType.of(Bundles.parseResult(scan).getType(), format);
    }

    private HistoryItem itemAt(int position) {
        // Null for headers and for out-of-range positions such as -1 (no position).
        if (position < 0 || position >= rows.size() || !(rows.get(position) instanceof HistoryItem))
            return null;
        return (HistoryItem) rows.get(position);
    }

    private Cursor cursorAt(HistoryItem item) {
        Cursor cursor = getCursor();
        // Moves the one shared cursor: read the columns you need before the next cursorAt call.
        cursor.moveToPosition(item.position);
        return cursor;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return itemAt(position) != null ? TYPE_ITEM : TYPE_HEADER;
    }

    /** Scan rows use their row id, day headers a negative id from their day. */
    @Override
    public long getItemId(int position) {
        HistoryItem item = itemAt(position);
        if (item != null)
            return cursorAt(item).getLong(7);
        // -1 - start keeps header ids negative, e.g. start 1000 gives -1001, so they never match
        // the positive AUTOINCREMENT row ids.
        return -1L - ((Header) rows.get(position)).start;
    }

    /** The row id (column 7) of the scan row at this position, -1 for any other position. */
    public long getRowId(int position) {
        HistoryItem item = itemAt(position);
        return item == null ? -1L : cursorAt(item).getLong(7);
    }

    /**
     * The columns of the scan row at this position, keyed by their names in
     * HistoryDatabase.PROJECTION, so a deleted row can be restored; null for any other position.
     */
    public Bundle getItemBundle(int position) {
        HistoryItem item = itemAt(position);
        if (item == null)
            return null;
        Cursor cursor = cursorAt(item);
        String[] keys = HistoryDatabase.PROJECTION;
        // Puts follow the PROJECTION indexes: column 3 is a long, columns 5 to 7 are ints, the
        // rest are strings.
        Bundle bundle = new Bundle();
        bundle.putString(keys[0], cursor.getString(0));
        bundle.putString(keys[1], cursor.getString(1));
        bundle.putString(keys[2], cursor.getString(2));
        bundle.putLong(keys[3], cursor.getLong(3));
        bundle.putString(keys[4], cursor.getString(4));
        bundle.putInt(keys[5], cursor.getInt(5));
        bundle.putInt(keys[6], cursor.getInt(6));
        bundle.putInt(keys[7], cursor.getInt(7));
        bundle.putString(keys[8], cursor.getString(8));
        return bundle;
    }

    /**
     * Leaves selection mode and clears every row's selection, whatever the argument. Returns
     * whether selection mode was on.
     */
    public boolean exitSelectionMode(boolean selected) {
        boolean changed = selectionMode;
        selectionMode = false;
        selectedCount = 0;
        for (HistoryItem item : items)
            item.selected = false;
        // No rebind when selection mode was already off.
        if (changed)
            notifyDataSetChanged();
        return changed;
    }

    /**
     * The row's menu chose delete: the row is marked removed, so the item animator collapses it
     * and its screen then deletes it.
     */
    public void markMenuShown(RecyclerView.ViewHolder viewHolder, int position) {
        HistoryItem item = itemAt(position);
        if (item == null)
            return;
        item.removed = true;
        if (item.selected) {
            item.selected = false;
            // Keeps selectedCount equal to the number of selected rows.
            selectedCount--;
        }
        ((HistoryViewHolder) viewHolder).selected = true;
        notifyItemChanged(position);
    }

    /** One step of a drag: the rows at from and to change places. */
    void moveRow(int from, int to) {
        HistoryItem fromItem = itemAt(from), toItem = itemAt(to);
        if (fromItem == null || toItem == null)
            return;
        Collections.swap(rows, from, to);
        // items is kept in list order too; its indexes differ from rows wherever headers sit.
        Collections.swap(items, items.indexOf(fromItem), items.indexOf(toItem));
        // Each item keeps its cursor position, so later reads still hit the moved row's own data.
        notifyItemMoved(from, to);
    }

    /** The end of a drag that moved a row from list position from to position to. */
    void saveOrder(int from, int to) {
        // After the drop, the moved row sits at to, and the row it displaced is its neighbour on
        // the side it came from. E.g. from 5 to 2: the displaced row is now at 3.
        HistoryItem moved = itemAt(to);
        HistoryItem replaced = itemAt(to < from ? to + 1 : to - 1);
        if (moved == null || replaced == null || listener == null)
            return;
        // The replaced row is read first, because cursorAt(moved) moves the shared cursor.
        Cursor cursor = cursorAt(replaced);
        int resultId = cursor.getInt(7);
        long resultTime = cursor.getLong(3);
        int resultOrder = cursor.getInt(6);
        cursor = cursorAt(moved);
        // Column 5 is the favorite type and column 6 the sorting_order.
        listener.onOrderChanged(cursor.getInt(7), to, cursor.getLong(3), from, cursor.getInt(5), resultId, resultTime, resultOrder);
    }

    /** A swipe on the scan row at this position. */
    void toggleFavorite(int position) {
        HistoryItem item = itemAt(position);
        if (item == null || listener == null)
            return;
        Cursor cursor = cursorAt(item);
        listener.onFavoriteSwiped(cursor.getInt(7), position, cursor.getInt(5));
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts need history_menu, because its listener is set before the view type is
        // checked.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == TYPE_ITEM ? R.layout.history_item : R.layout.history_header, parent, false);
        final HistoryViewHolder holder = new HistoryViewHolder(view);
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(holder, v);
            }
        });
        // Headers get only the menu: no tap, long press or drag.
        if (viewType == TYPE_HEADER)
            return holder;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, since rows move while the holder lives.
                HistoryItem item = itemAt(holder.getAdapterPosition());
                if (item == null)
                    return;
                // Taps toggle selection only in selection mode; the listener hears every tap.
                if (selectionMode)
                    toggleSelected(holder, item);
                if (listener != null)
                    listener.onItemClicked(cursorAt(item).getInt(7));
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                HistoryItem item = itemAt(holder.getAdapterPosition());
                if (item == null)
                    return false;
                // A long press always turns selection mode on, even when it deselects the last
                // row.
                selectionMode = true;
                toggleSelected(holder, item);
                if (listener != null)
                    listener.onSelectionChanged(item.selected, selectedCount, cursorAt(item).getInt(5));
                return true;
            }
        });
        // In favorites the type icon is the drag handle.
        holder.typeIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag starts on ACTION_DOWN, so no long press is needed. Returning false
                // leaves the touch to the other handlers.
                if (favoritesMode && !selectionMode && touchHelper != null && event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    touchHelper.startDrag(holder);
                return false;
            }
        });
        return holder;
    }

    private void toggleSelected(HistoryViewHolder holder, HistoryItem item) {
        item.selected = !item.selected;
        selectedCount += item.selected ? 1 : -1;
        paintSelection(holder, item);
    }

    private void paintSelection(HistoryViewHolder holder, HistoryItem item) {
        // Only paints in selection mode, so a rebind after leaving it clears the colour.
        holder.itemView.setBackgroundColor(selectionMode && item.selected ? ContextCompat.getColor(activity, R.color.nav_bar_sel_bg) : Color.TRANSPARENT);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        HistoryItem item = itemAt(position);
        if (item == null) {
            // Header holders never collapse.
            holder.selected = false;
            holder.dateText.setText(dateFormat.format(new Date(((Header) rows.get(position)).start)));
            return;
        }
        Cursor cursor = cursorAt(item);
        String name = cursor.getString(8);
        // iconIds and titleIds need an entry for every ParsedResultType ordinal.
        holder.typeIcon.setImageResource(ResultTypeAdapter.iconIds[item.type.ordinal()]);
        holder.nameText.setText(name != null && name.length() > 0 ? name : activity.getString(ResultTypeAdapter.titleIds[item.type.ordinal()]));
        // Column 1 holds the display text, decoded before it is shown.
        holder.displayText.setText(HistoryDatabase.decodeText(cursor.getString(1)));
        holder.timeText.setText(timeFormat.format(new Date(cursor.getLong(3))));
        // A removed row stays flagged on rebind, so its collapse isn't lost when the holder is
        // reused.
        holder.selected = item.removed;
        // A holder collapsed for an earlier delete gets its height back.
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // Holders are reused, so a height left at 0 by an earlier collapse must be undone here.
        if (!item.removed && params != null && params.height == 0) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(params);
        }
        paintSelection(holder, item);
    }

    /** Opens the ActionPopup of a day header (4 entries) or of a scan row (6, or 7 in favorites). */
    private void showMenu(final HistoryViewHolder holder, View anchor) {
        // Captured when the menu opens; the listener gets this position even if rows move later.
        final int position = holder.getAdapterPosition();
        if (position < 0 || position >= rows.size())
            return;
        final ActionPopup popup;
        final int id, type;
        final String name, detail, hint;
        final long start, end;
        HistoryItem item = itemAt(position);
        if (item == null) {
            Header header = (Header) rows.get(position);
            popup = new ActionPopup(activity, false, false, header.start, header.count);
            // An id of -1 and type 0 mark a header for the listener.
            id = -1;
            type = 0;
            detail = dateFormat.format(new Date(header.start));
            name = detail;
            hint = null;
            start = header.start;
            end = header.end;
        } else {
            Cursor cursor = cursorAt(item);
            id = cursor.getInt(7);
            type = cursor.getInt(5);
            detail = cursor.getString(8);
            hint = activity.getString(ResultTypeAdapter.titleIds[item.type.ordinal()]);
            name = detail != null && detail.length() > 0 ? detail : hint;
            // type > 0 means the row is a favorite (1 both lists, 2 favorites only).
            popup = new ActionPopup(activity, type > 0, favoritesMode, -1L, 1L);
            start = -1L;
            end = -1L;
        }
        popup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.bg_color)));
        popup.setElevation(activity.getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        // Focusable and outside-touchable, so a touch outside the popup or back closes it.
        popup.setFocusable(true);
        popup.setOnOptionSelectedListener(new PopupAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int index) {
                if (listener != null)
                    listener.onOptionSelected(holder, popup, v, id, position, index, type, name, detail, hint, start, end);
            }
        });
        // The negative offsets shift the popup left and up from below the anchor.
        popup.showAsDropDown(anchor, -activity.getResources().getDimensionPixelSize(R.dimen.options_pop_xoffset), -activity.getResources().getDimensionPixelSize(R.dimen.options_pop_yoffset));
    }

    /** A day header or a scan row; the header binds only dateText and menuButton. */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        /** True while the row collapses before its delete: ChangeFadeItemAnimator animates only those. */
        public boolean selected;
        final TextView dateText;
        final ImageView typeIcon;
        final TextView nameText;
        final TextView displayText;
        final TextView timeText;
        final View menuButton;

        HistoryViewHolder(View view) {
            super(view);
            dateText = view.findViewById(R.id.history_date);
            typeIcon = view.findViewById(R.id.history_type_icon);
            nameText = view.findViewById(R.id.history_name);
            displayText = view.findViewById(R.id.history_text);
            timeText = view.findViewById(R.id.history_time);
            menuButton = view.findViewById(R.id.history_menu);
        }
    }
}
