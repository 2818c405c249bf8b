/*
 * Shows a small popup listing two options, share and save, in a vertical list inflated from the
 * options popup layout. The adapter is built in the constructor, so a click listener can be
 * attached through setItemListener at any time afterwards; position 0 is share and 1 is save.
 */
package app.barcode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import qr.code.scanner.qr.code.reader.R;

public class TypePopupWindow extends PopupWindow {
    private Context context;
    private RecyclerView recyclerView;
    private PopupAdapter adapter;

    public TypePopupWindow(Context context) {
        super(context);
        this.context = context;
        setupView();
    }

    private void setupView() {
        View inflatedView = LayoutInflater.from(context).inflate(R.layout.options_popup, null);
        recyclerView = inflatedView.findViewById(R.id.rv_options);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter = new PopupAdapter(
                new int[] { R.drawable.icon_choice_first,  R.drawable.save_icon},
                new int[]{
                        R.string.button_share,
                        R.string.save});
        recyclerView.setAdapter(adapter);
        setContentView(inflatedView);
    }

    /**
     * The listener gets the clicked position, which callers read as share (0) or save (1).
     */
    public void setItemListener(PopupAdapter.OnItemClickListener listener) {
        adapter.setOnItemClickListener(listener);
    }
}
