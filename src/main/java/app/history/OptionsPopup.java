package app.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.barcode.PopupAdapter;

import qr.code.scanner.qr.code.reader.R;

/**
 * Popup menu for the history screen. Its entries depend on the share and batch flags.
 */
public class OptionsPopup extends PopupWindow {

    private PopupAdapter adapter;
    private Context context;
    private boolean batchMode, shareEnabled;
    private RecyclerView optionsList;

    public OptionsPopup(Context context, boolean batchMode, boolean shareEnabled) {
        super(context);

        this.context = context;
        this.shareEnabled = shareEnabled;
        this.batchMode = batchMode;

        // The adapter is built in the constructor, so setOnOptionSelectedListener can be called
        // right after construction.
        setup();
    }

    private void setup() {
        View view = LayoutInflater.from(context).inflate(R.layout.options_popup, null);
        optionsList = view.findViewById(R.id.rv_options);

        optionsList.setHasFixedSize(true);

        optionsList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // shareEnabled wins over batchMode. Icon and title arrays pair up by index, so click
        // positions mean different actions in each variant: position 0 is the first export entry
        // here, but delete in the other two.
        if (shareEnabled)
            adapter = new PopupAdapter(new int[]{R.drawable.export_txt, R.drawable.export_csv, R.drawable.d_share},
                    new int[]{R.string.export_txt, R.string.export_csv, R.string.button_share});
        else
            if (batchMode)
                adapter = new PopupAdapter(new int[]{R.drawable.clearhistory, R.drawable.export_txt, R.drawable.export_csv},
                        new int[]{R.string.delete, R.string.export_txt, R.string.export_csv});
            else
                adapter = new PopupAdapter(new int[]{R.drawable.clearhistory, R.drawable.import_csv, R.drawable.export_txt, R.drawable.export_csv},
                        new int[]{R.string.delete, R.string.import_csv, R.string.export_txt, R.string.export_csv});

        optionsList.setAdapter(adapter);

        setContentView(view);
    }

    public void setOnOptionSelectedListener(PopupAdapter.OnItemClickListener listener) {
        adapter.setOnItemClickListener(listener);
    }
}
