/*
 * Shows a popup window whose content is a vertical list of icon rows with optional labels, one row
 * per icon entry. The constructor builds the list and its PopupAdapter at once, so
 * setOnItemClickListener may be called any time after construction and is passed straight to that
 * adapter.
 */
package app.barcode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import qr.code.scanner.qr.code.reader.R;

public class ActionPopupWindow extends PopupWindow {

    int[] icons;
    int[] labels;
    private Context context;
    private PopupAdapter adapter;
    private RecyclerView recyclerView;

    public ActionPopupWindow(Context context, int[] icons, int[] labels) {
        super(context);
        this.context = context;
        this.icons = icons;
        this.labels = labels;
        // initView reads icons and labels, so both must be assigned before this call.
        initView();
    }

    private void initView() {
        View card = LayoutInflater.from(context).inflate(R.layout.options_popup, null);
        recyclerView = card.findViewById(R.id.rv_options);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        adapter = new PopupAdapter(icons, labels);
        recyclerView.setAdapter(adapter);
        setContentView(card);
    }

    public void setOnItemClickListener(PopupAdapter.OnItemClickListener listener) {
        this.adapter.setOnItemClickListener(listener);
    }
}
