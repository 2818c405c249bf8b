/*
 * Base RecyclerView adapter over a database Cursor that tracks, through a registered
 * DataSetObserver, whether the cursor's data is currently valid. swapCursor moves the observer
 * from the old cursor to the new one and hands the old cursor back to the caller. Subclasses read
 * dataValid and getCursor to bind rows.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private class CursorDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();

            dataValid = true;
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();

            dataValid = false;
        }
    }

    private Context context;
    private Cursor cursor;
    protected boolean dataValid;
    private DataSetObserver observer;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        // A null cursor starts the adapter with no valid data and with no observer registered.
        this.dataValid = cursor != null;

        observer = new CursorDataObserver();

        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    protected Cursor swapCursor(Cursor cursor) {
        // Swapping in the current cursor again returns null and leaves the observer registration
        // and dataValid unchanged.
        if(cursor == this.cursor)
            return null;

        Cursor oldCursor = this.cursor;

        if(oldCursor != null && observer != null)
            oldCursor.unregisterDataSetObserver(observer);

        this.cursor = cursor;

        dataValid = false;

        if (cursor != null) {
            if (observer != null)
                cursor.registerDataSetObserver(observer);

            dataValid = true;
        }

        return oldCursor;
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Stable ids are always switched on, whatever argument is passed.
        super.setHasStableIds(true);
    }
}
