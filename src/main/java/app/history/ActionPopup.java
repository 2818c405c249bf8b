/*
 * Builds a popup menu of actions for history entries and picks its icon and label list once, in
 * the constructor, from the id and flags passed in. setup inflates the shared options layout,
 * installs a vertical list with a PopupAdapter and makes that the popup content. Because of this,
 * setOnOptionSelectedListener and getHeight can rely on the adapter being there. getHeight sizes
 * the popup from the entry count rather than by measuring the view.
 */
package app.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.barcode.PopupAdapter;

import qr.code.scanner.qr.code.reader.R;

public class ActionPopup extends PopupWindow {

	private PopupAdapter adapter;
	private Context context;
	private RecyclerView optionsList;
	final long dataId, dataSize;
	final boolean favorited, extended;

	public ActionPopup(Context context, boolean favorited, boolean extendedMenu, long dataId, long dataSize) {
		super(context);

		this.context = context;
		this.favorited = favorited;
		this.extended = extendedMenu;
		this.dataId = dataId;
		this.dataSize = dataSize;

		setup();
	}

	private void setup() {
		View view = LayoutInflater.from(context).inflate(R.layout.options_popup, null);
		optionsList = view.findViewById(R.id.rv_options);

		optionsList.setHasFixedSize(true);

		optionsList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

		// A non-negative dataId gives the 4-entry menu. A negative one gives 7 entries when
		// extended is set, otherwise 6. Icon and title arrays pair by index, and positions 0 to 3
		// mean the same actions in all three variants. Higher positions exist only for a negative
		// dataId, and they shift by one depending on whether the favorites entry is present.
		if (dataId >= 0)
			adapter = new PopupAdapter(new int[]{R.drawable.clearhistory, R.drawable.export_txt, R.drawable.export_csv, R.drawable.d_share},
										new int[]{R.string.delete, R.string.export_txt, R.string.export_csv, R.string.button_share});
		else
			if (extended)
				adapter = new PopupAdapter(new int[]{R.drawable.clearhistory, R.drawable.export_txt, R.drawable.export_csv, R.drawable.d_share, R.drawable.rename, (favorited ? R.drawable.d_favorites_add : R.drawable.d_favorites), R.drawable.d_create},
						new int[]{R.string.delete, R.string.export_txt, R.string.export_csv, R.string.button_share, R.string.custom_action_name, R.string.drawer_entry_favorites, R.string.drawer_entry_create});
			else
				adapter = new PopupAdapter(new int[]{R.drawable.clearhistory, R.drawable.export_txt, R.drawable.export_csv, R.drawable.d_share, R.drawable.rename, R.drawable.d_create},
						new int[]{R.string.delete, R.string.export_txt, R.string.export_csv, R.string.button_share, R.string.custom_action_name, R.string.drawer_entry_create});

		optionsList.setAdapter(adapter);

		setContentView(view);
	}

	public void setOnOptionSelectedListener(PopupAdapter.OnItemClickListener listener) {
		adapter.setOnItemClickListener(listener);
	}

	@Override
	public int getHeight() {
		// Each row is one icon plus padding above and below. For example, 4 entries with a 24 px
		// icon and an 8 px pad give 4 × (24 + 16) = 160 px.
		return adapter.getItemCount() * (context.getResources().getDimensionPixelSize(R.dimen.context_menu_icon_size) + 2 * context.getResources().getDimensionPixelSize(R.dimen.context_menu_icon_pad));
	}

}
