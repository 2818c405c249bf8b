/*
 * Binds one RecyclerView row per icon resource, each with an image and an optional label taken
 * from the parallel labels array at the same position. Row clicks are forwarded, with the row
 * position, to the single listener set through setOnItemClickListener; with no listener set,
 * clicks do nothing.
 */
package app.barcode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import qr.code.scanner.qr.code.reader.R;

public class PopupAdapter extends RecyclerView.Adapter<PopupAdapter.IconViewHolder> {

    private int[] icons;
    private int[] labels;
    private OnItemClickListener itemClickListener;

    public PopupAdapter(int[] icons, int[] labels){
        this.icons = icons;
        this.labels = labels;
    }

    @Override
    public void onBindViewHolder(@NonNull IconViewHolder holder, int position) {
        int icon = icons[position];
        holder.icon.setImageResource(icon);

        // A null labels array hides every label and gives icon-only rows; a non-null one must be
        // at least as long as icons, or binding throws an index exception.
        if(labels != null) {
            holder.label.setText(labels[position]);
        } else {
            holder.label.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after the rows are bound still
                // receives their clicks.
                if(itemClickListener != null)
                    itemClickListener.onItemClick(v, position);
            }
        });
    }

    @NonNull
    @Override
    public PopupAdapter.IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.popup_item, parent, false);
        return new IconViewHolder(v);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // The icons array alone sets the row count, e.g. three icons give three rows.
        return icons.length;
    }

    public static class IconViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView label;

        public IconViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.item_icon);
            label = v.findViewById(R.id.item_label);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
