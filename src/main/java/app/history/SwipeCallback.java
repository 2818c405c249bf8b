package app.history;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch gestures of the history list: a sideways swipe of a scan row toggles its favorite, and in
 * favorites a drag (started from the row's type icon) reorders the rows. Day headers and rows in
 * selection mode don't move.
 */
public class SwipeCallback extends ItemTouchHelper.Callback {

    private final HistoryAdapter adapter;
    /** List position the dragged row started from, -1 while no drag runs. */
    private int dragFrom = -1;

    public SwipeCallback(HistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // A position of -1 reads as a header here, so a row being removed can't move.
        if (adapter.selectionMode || adapter.getItemViewType(viewHolder.getAdapterPosition()) != HistoryAdapter.TYPE_ITEM)
            return 0;
        // Drag only in favorites; swiping works in every list.
        int drag = adapter.favoritesMode ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        return makeMovementFlags(drag, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press starts selection mode instead.
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        // A row never passes onto a header: a move whose target is a header is refused.
        if (from < 0 || to < 0 || adapter.getItemViewType(to) != HistoryAdapter.TYPE_ITEM)
            return false;
        // Only the first step of a drag records its start; later steps move from the current
        // position.
        if (dragFrom < 0)
            dragFrom = from;
        adapter.moveRow(from, to);
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The row stays in place: it slides back and the reload shows its new favorite state.
        getDefaultUIUtil().clearView(viewHolder.itemView);
        adapter.toggleFavorite(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The drop: the new order is saved once, not at every step of the drag.
        int to = viewHolder.getAdapterPosition();
        // A drag back to its start, or a swipe (dragFrom -1), saves nothing.
        if (dragFrom >= 0 && to >= 0 && to != dragFrom)
            adapter.saveOrder(dragFrom, to);
        // Reset for the next gesture.
        dragFrom = -1;
    }
}
