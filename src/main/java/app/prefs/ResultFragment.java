/*
 * Shows one scanned or history barcode result and wires its actions. newInstance puts the item's
 * text, format, time and flags into the arguments and keeps raw bytes, metadata and bitmap in
 * fields. onCreateView rebuilds a HistoryItem from both, finds the host activity's toolbar buttons
 * and calls refresh, which builds a ResultDisplayable and hands it to bindContent. bindContent
 * inserts a new scan into the history or loads the name and favorite state of an existing entry,
 * fills the views and builds the action buttons. historyId is shared by the rename, favorite,
 * delete and export paths.
 */
package app.prefs;

import app.barcode.ActionPopupWindow;
import app.barcode.PopupAdapter;
import app.barcode.ResultBundleBuilder;
import app.barcode.TypePopupWindow;
import app.history.ResultTypeAdapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ui.ScanUiHelper;

import clipboard.ClipboardHelper;

import com.prilano.barcodeapp.ui.AppConfig;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;
import model.HistoryItem;
import com.google.zxing.ResultMetadataType;

import database.HistoryDatabase;

import qrcode.QrEncoder;

import util.Bundles;
import handler.ResultButton;
import handler.ResultButtonListener;
import handler.ResultDisplayable;
import handler.WifiResultDisplayable;

import metadata.MetadataParser;

import parsed.ParsedResultType;

import preview.UrlPreviewLoader;

import common.FragmentHost;
import common.AppPreferences;

import task.BitmapTask;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import qr.code.scanner.qr.code.reader.R;

public class ResultFragment extends Fragment {
	ImageButton contextMenuButton;
	boolean isLargeScreen;
	boolean fromHistory;
	/**
	 * Image of the scanned code. When it is null and the result comes from history, bindContent
	 * draws a QR code instead.
	 */
	Bitmap barcodeBitmap;
	/**
	 * Favorite flag of the current entry, 0 or 1. The toolbar button toggles it, and bindContent
	 * reads it from column 5 of the history row.
	 */
	int favorite = 0;
	/**
	 * Raw bytes and metadata live only in fields, not in the arguments, so they are set by
	 * newInstance alone and are null when the framework recreates the fragment through the empty
	 * constructor.
	 */
	byte[] rawBytes;
	Map<ResultMetadataType, Object> metadata;
	SharedPreferences prefs;
	/**
	 * Name passed to exports: customName when set, otherwise the display's default title (see
	 * resolveTitle).
	 */
	String resultName;
	boolean favoriteOnly;
	boolean clipboardCopied;
	/**
	 * Empty means no custom name. bindContent overwrites it from column 8 of an existing history
	 * row, and the rename dialog sets it.
	 */
	String customName = "";
	/**
	 * Row id in the history database, or -1 when not yet inserted or already deleted. It is
	 * mirrored in the arguments under history_id, so a recreated view finds the same row.
	 */
	int historyId = -1;
	/**
	 * These toolbar buttons belong to the host activity's toolbar, not to this fragment's layout.
	 * They are shown in onResume and hidden again in onDestroyView.
	 */
	ImageButton shareButton, copyButton, favoriteButton, extraActionButton;
	private HistoryDatabase historyDb;
	HistoryItem item;
	/**
	 * Time of the result. onBitmapReady uses it as a token and accepts only a bitmap delivered
	 * with the same time.
	 */
	long timestamp;
	View resultContainer;
	ViewGroup contextOptionsMenu, adContainer;
	/**
	 * Format of the last requested export, remembered so onPermissionGranted can repeat it.
	 */
	boolean pendingCsv = false;
	private int counter = 0;
	Collection<Spannable> linkSpans = null;
	ImageView barcodeView = null;

	private FragmentHost host;
	/**
	 * Set to false by the TXT export button and to true by the CSV one.
	 */
	boolean saveMode = false;

	private static final Collection<ResultMetadataType> HIDDEN_METADATA_TYPES =
			EnumSet.of(ResultMetadataType.ISSUE_NUMBER,
					ResultMetadataType.SUGGESTED_PRICE,
					ResultMetadataType.ERROR_CORRECTION_LEVEL,
					ResultMetadataType.POSSIBLE_COUNTRY);

	/**
	 * Returns null when item is null. Text, format, time, source and favorite filter go into the
	 * arguments so they survive recreation. Raw bytes, metadata and bitmap are only assigned to
	 * fields.
	 */
	public static ResultFragment newInstance(
											 HistoryItem item,
											 Bitmap barcodeBitmap,
											 boolean fromHistory,
											 boolean favoriteOnly,
											 long time,
											 int historyId) {
		ResultFragment fragment = new ResultFragment();
		MetadataParser parser = new MetadataParser();
		if (item != null) {

			Bundle bundle = new Bundle();
			fragment.rawBytes = item.getRawBytes();
			fragment.barcodeBitmap = barcodeBitmap;

			// Metadata is parsed only when the item carries none yet; existing metadata is kept as
			// is.
			if (item.getMetadata() == null)
				parser.parse(item);

			fragment.metadata = item.getMetadata();
			bundle.putSerializable("resultFormat", item.getFormat());
			bundle.putString("resultText", item.getText());

			bundle.putLong("resultTimestamp", time);
			bundle.putBoolean("fromhistory", fromHistory);
			bundle.putInt("history_id", historyId);
			bundle.putBoolean("favorite_only", favoriteOnly);
			fragment.setArguments(bundle);
		} else {
			return null;
		}
		return fragment;
	}

	/**
	 * Underlines the whole text and, on tap, opens it as a URI with ACTION_VIEW. If no activity
	 * handles the intent or the launch is refused, the same intent and text go to
	 * ResultDisplayable.launchFallback. If building the span throws, the plain text is shown
	 * instead.
	 */
	void setClickableText(CharSequence text, final TextView textView) {
        try {
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
			textView.setText(spannableString);
		} catch (Exception e) {
			textView.setText(text);
        }

		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text.toString()));
				try {
					// FLAG_ACTIVITY_NEW_DOCUMENT opens the target as its own entry in the recent
					// tasks list.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					getActivity().startActivity(intent);
				} catch (SecurityException | ActivityNotFoundException ex) {
					ResultDisplayable.launchFallback(getActivity(), intent, text.toString());
				}
			}
		});
	}

	/**
	 * Shows the export options popup.
	 */
	public void showExportMenu(View anchor) {

		// The create entry and the extra toolbar button appear only while saving to history is on
		// (default true). The icon and label arrays must stay the same length: three entries with
		// create, two without.
		boolean showCreate = prefs.getBoolean("g_preferences_save_to_history", true);
		if (showCreate) {
			extraActionButton.setVisibility(View.VISIBLE);
		} else {
			extraActionButton.setVisibility(View.GONE);
		}

		ActionPopupWindow popup = new ActionPopupWindow(getActivity(),
				showCreate ? new int[]{R.drawable.export_txt, R.drawable.export_csv, R.drawable.d_create} : new int[]{R.drawable.export_txt, R.drawable.export_csv},
				showCreate ? new int[]{R.string.export_txt, R.string.export_csv, R.string.drawer_entry_create} : new int[]{R.string.export_txt, R.string.export_csv});

		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		popup.setWidth(LayoutParams.WRAP_CONTENT);

		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		// The offsets come from dimens and are negated, which moves the popup left and up relative
		// to the anchor.
		popup.showAsDropDown(anchor,
				-getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_xoffset),
				-getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_yoffset));

		popup.setOnItemClickListener(new PopupAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int pos) {
				try {
					if (pos == 0) {
						// Position 0 exports as TXT and position 1 as CSV. Position 2 is the
						// create entry.
						showShareMenuFromPopup(popup, view, resultName, historyId, false);
					} else if (pos == 1) {
						showShareMenuFromPopup(popup, view, resultName, historyId, true);
					} else if (pos == 2) {
						// Passes -1 as the first argument, together with the current historyId and
						// favoriteOnly.
						if (getActivity() != null)
							((BarcodeCaptureActivity) getActivity()).onTypeSelected(-1, historyId, favoriteOnly);
						popup.dismiss();
					}
				} catch (Throwable e) {
				}
			}
		});
	}

	/**
	 * The export buttons in the result card open the share/save chooser anchored at the tapped
	 * icon, using the card's contextOptionsMenu.
	 */
	private void onExportTxtClick(ImageView view, View v) {
		saveMode = false;
		showShareMenu(contextOptionsMenu, view, resultName, historyId, false);
	}

	private void onExportCsvClick(ImageView view, View v) {
		saveMode = true;
		showShareMenu(contextOptionsMenu, view, resultName, historyId, true);
	}

	private void onCreateClick(View v) {
		if (getActivity() != null)
			((BarcodeCaptureActivity) getActivity()).onTypeSelected(-1, historyId, favoriteOnly);
	}

	/**
	 * Launches the URL through the Custom Tabs intent from ScanUiHelper. Does nothing once the
	 * fragment has no activity.
	 */
	private void openUrl(String url) {
		if (getActivity() != null) {
			ScanUiHelper.buildCustomTabsIntent(getActivity()).launchUrl(getActivity(), Uri.parse(url));
		}
	}

	/**
	 * Shows a Share/Save chooser below anchor. If building or showing the popup throws, an
	 * AlertDialog with the same two choices is shown instead.
	 */
	public void showShareMenu(View contextOptionsMenu, final View anchor, String text, int id, boolean csv) {
		// failed stays true unless every popup step, including attaching the listener, completed.
		// Only then is the dialog fallback skipped.
		boolean failed = true;
		try {
			TypePopupWindow popup = new TypePopupWindow(getActivity());
			popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

			popup.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));
			popup.setHeight(LayoutParams.WRAP_CONTENT);
			popup.setWidth(LayoutParams.WRAP_CONTENT);

			popup.setOutsideTouchable(true);
			popup.setFocusable(true);
			// Shifted right by 3% of the anchor width; for example, a 100 px wide icon gives a 3
			// px offset.
			popup.showAsDropDown(anchor, (int) (anchor.getWidth() * 0.03), 0);

			popup.setItemListener(new PopupAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int pos) {
					try {
						// Position 0 means share and any later position means save. The dialog
						// fallback applies the same rule to which.
						performShareOrSave(text, id, csv, pos > 0);
						popup.dismiss();
					} catch (Throwable e) {
					}
				}
			});
			failed = false;
		} catch (Throwable e) {
		}

		// Fall back to a dialog when the popup could not be shown
		if (failed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setSingleChoiceItems(new String[]{getActivity().getString(R.string.button_share), getActivity().getString(R.string.save)},
					-1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							performShareOrSave(text, id, csv, which > 0);
							dialog.dismiss();
						}
					});

			builder.setCancelable(true);
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
		}
	}

	/**
	 * The same chooser as showShareMenu, but opened from the export popup. It is placed left of
	 * and over the anchor: a 200 x 48 px row gives offsets -148 and -48. Choosing an entry also
	 * dismisses parentPopup, and a failure to build the popup falls back to the same dialog.
	 */
	public void showShareMenuFromPopup(PopupWindow parentPopup,
									   final View anchor, String text, int id, boolean csv) {
		boolean failed = true;
		try {
			TypePopupWindow popup = new TypePopupWindow(getActivity());

			popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			popup.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));
			popup.setHeight(LayoutParams.WRAP_CONTENT);
			popup.setWidth(LayoutParams.WRAP_CONTENT);

			popup.setOutsideTouchable(true);
			popup.setFocusable(true);
			popup.showAsDropDown(anchor, (int) (-anchor.getWidth() * 0.74), -anchor.getHeight());

			popup.setItemListener(new PopupAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int pos) {
					try {
						performShareOrSave(text, id, csv, pos > 0);
						popup.dismiss();
						parentPopup.dismiss();
					} catch (Throwable e) {
					}
				}
			});
			failed = false;
		} catch (Throwable e) {
		}

		if (failed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setSingleChoiceItems(new String[]{getActivity().getString(R.string.button_share), getActivity().getString(R.string.save)},
					-1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							performShareOrSave(text, id, csv, which > 0);
							dialog.dismiss();
						}
					});

			builder.setCancelable(true);
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
		}
	}

	/**
	 * Accepts the bitmap only while the fragment is added and not detached, and only if time
	 * equals the result's timestamp, so a late bitmap for an older result is dropped. Before
	 * bindContent sets barcodeView, the bitmap is only stored and is used at the next bind.
	 */
	public void onBitmapReady(BitmapTask task, Bitmap bitmap, long time) {
		if (isAdded() && !isDetached() && time == timestamp) {
			barcodeBitmap = bitmap;
			if (barcodeView != null) barcodeView.setImageBitmap(bitmap);
		}
	}


	/**
	 * A later frame of the vision scanner: its preview replaces the code image.
	 */
	public void deliverResult(Barcode result, Bitmap bitmap, long time) {
		onBitmapReady(null, bitmap, time);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// host stays null when the activity does not implement FragmentHost. Each host callback in
		// this class checks for null first.
		if (context instanceof FragmentHost)
			host = ((FragmentHost) context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefs must be ready before onCreateView, because refresh and bindContent read it.
		prefs = AppPreferences.get(getActivity());
	}

	public ResultFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Requires the arguments set by newInstance. The format is read back as a serializable
		// BarcodeFormat.
		Bundle arguments = getArguments();
		BarcodeFormat format = (BarcodeFormat) arguments
				.getSerializable("resultFormat");

		String text = arguments.getString("resultText");
		// A missing resultTimestamp falls back to the current time.
		timestamp = arguments.getLong("resultTimestamp", System.currentTimeMillis());
		item = new HistoryItem(text, rawBytes, format, timestamp);

		item.setMetadata(metadata);

		fromHistory = arguments.getBoolean("fromhistory");
		favoriteOnly = arguments.getBoolean("favorite_only", false);
		historyId = arguments.getInt("history_id", -1);

		try {
			// The database handle is opened only for new scans, which bindContent inserts through
			// it. Any error here is ignored and the view is still built.
			historyDb = new HistoryDatabase(getContext(), false);
			if (!fromHistory) historyDb.open();
		} catch (Throwable e) {
		}

		View view = inflater.inflate(R.layout.fragment_result, container, false);

		// The activity must be a BarcodeCaptureActivity, or this cast throws.
		ViewGroup toolbar = ((BarcodeCaptureActivity) getActivity()).toolbarController.getToolbar();
		contextMenuButton = (ImageButton) toolbar.findViewById(R.id.context_menu);
		extraActionButton = (ImageButton) toolbar.findViewById(R.id.extra_action_button);
		favoriteButton = (ImageButton) toolbar.findViewById(R.id.add_to_favorites);
		shareButton = (ImageButton) toolbar.findViewById(R.id.menu_share_button);
		copyButton = (ImageButton) toolbar.findViewById(R.id.menu_copy_to_clipboard);
		resultContainer = view.findViewById(R.id.result_container);
		contextOptionsMenu = (ViewGroup) view.findViewById(R.id.context_options_menu);

		// True only for the LARGE size class; an XLARGE screen gives false.
		isLargeScreen = (getResources().getConfiguration()
				.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_LARGE;

		// refresh binds into resultContainer and the toolbar buttons, so it must run after these
		// lookups.
		refresh();

		adContainer = (ViewGroup) view.findViewById(R.id.ad_native_container);
		// The host is told about the new view and its ad container under the tag
		// MainResultFragment.
		if (host != null) {
			host.onFragmentViewCreated(view, adContainer, "MainResultFragment");
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		// The toolbar is shared with other screens, so the buttons made visible in onResume are
		// hidden here.
		if (copyButton != null) copyButton.setVisibility(View.GONE);
		if (shareButton != null) shareButton.setVisibility(View.GONE);
		if (favoriteButton != null) favoriteButton.setVisibility(View.GONE);
		if (extraActionButton != null)
			extraActionButton.setVisibility(View.GONE);
		if (host != null) {
			host.onFragmentDisplayed(adContainer, "MainResultFragment");
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// A fresh scan is deleted when the fragment detaches if saving to history is off.
		// historyId is reset in both the field and the arguments, so a later bindContent inserts
		// the item again.
		if (!fromHistory && !prefs.getBoolean("g_preferences_save_to_history", true)) {
			HistoryDatabase.deleteItem(getActivity(), historyId, favoriteOnly, favorite);
			historyId = -1;
			getArguments().putInt("history_id", historyId);
		}
		this.host = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			// Request code 3 is the one refresh uses for the Wi-Fi location permissions. A grant
			// rebuilds the view; a denial or an empty result shows a dialog whose OK button
			// finishes the activity.
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length != 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					refresh();
				} else {
					DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					};
					new android.app.AlertDialog.Builder(getActivity())
							.setTitle(R.string.wifi_permission_title)
							.setMessage(R.string.no_wifi_permission)
							.setPositiveButton(R.string.ok, onClick).show();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
	}


	@Override
	public void onResume() {
		// Runs on every resume. It shows the toolbar buttons and rebinds the delete and favorite
		// handlers. favoriteButton and extraActionButton must have been found in onCreateView.
		super.onResume();

		if (host != null) {
			host.onFragmentChanged(this, true, "MainResultFragment");
		}

		if (getActivity() != null) {
			if (copyButton != null) copyButton.setVisibility(View.VISIBLE);
			if (shareButton != null) shareButton.setVisibility(View.VISIBLE);
			favoriteButton.setVisibility(View.VISIBLE);

			extraActionButton.setVisibility(View.VISIBLE);
			extraActionButton.setImageResource(R.drawable.clearhistory);
			extraActionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					deleteAndClose();
				}
			});

			favoriteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (favoriteButton != null) {
						// Toggles between 0 and 1, updates the icon and writes the new value to
						// the row at historyId straight away.
						favorite = (favorite > 0) ? 0 : 1;
						favoriteButton.setImageResource((favorite > 0) ? R.drawable.d_favorites_add : R.drawable.d_favorites);
						HistoryDatabase.setFavorite(getActivity(), historyId, favorite);
					}
				}
			});
		}
	}

	/**
	 * Deletes the row at historyId, sets the id to -1 so onDetach and later binds treat the entry
	 * as gone, then closes the screen through the activity's back handling.
	 */
	public void deleteAndClose() {
		HistoryDatabase.deleteItem(getActivity(), historyId, favoriteOnly, favorite);
		historyId = -1;
		((BarcodeCaptureActivity) getActivity()).onBackPressed();
	}


	/**
	 * Inflates one action cell, adds it to the row with wrap-content size and returns it for the
	 * caller to fill.
	 */
	public View addIconView(FlexboxLayout layoutParent) {
		final View layout = getLayoutInflater().inflate(R.layout.result_icon,
				null);

		layout.setVisibility(View.VISIBLE);

		layoutParent.addView(layout, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

		return layout;
	}

	public HistoryItem getItem() {
		return item;
	}

	/**
	 * Only history entries get a regenerated QR image here, encoded from the bundle
	 * ResultBundleBuilder builds, at the size app.barcode.ResultFragment.getQrSize gives. A new
	 * scan without a bitmap leaves the view unchanged, and an encoding error is only logged.
	 */
	void renderQrInto(ImageView target, HistoryItem item) {
		if (fromHistory) {
			try {
				target.setImageBitmap(new QrEncoder(getActivity(),
						(Bundle) ResultBundleBuilder.buildResultBundle(item)[0],
						app.barcode.ResultFragment.getQrSize(getActivity()), false).encode());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns customName unless it is null or empty; otherwise returns the string of
	 * display.getTitleRes().
	 */
	String resolveTitle(ResultDisplayable display) {
		return (customName == null || "".equals(customName)) ? getResources().getString(
				display.getTitleRes()) : customName;
	}

	/**
	 * Shares or saves the history export of the current entry.
	 */
	public void performShareOrSave(String name, int id, boolean csv, boolean save) {

		// The format is kept for onPermissionGranted, which repeats the save. export receives the
		// field historyId and the given name; the remaining arguments are fixed.
		this.pendingCsv = csv;
		HistoryDatabase.export(getActivity(), save, name, historyId, csv,
				13, false, -1, -1, false, null, null);
	}

	/**
	 * Fills the result card for item from display. It must run after onCreateView has set
	 * resultContainer and the toolbar buttons, and may run again through refresh.
	 */
	void bindContent(HistoryItem item, ResultDisplayable display, Bitmap barcodeBitmap) {

		resultContainer.setVisibility(View.VISIBLE);

		ImageView barcodeImageView = (ImageView) resultContainer.findViewById(R.id.barcode_image_view);

		// Kept so onBitmapReady can replace the image later.
		this.barcodeView = barcodeImageView;

		// Set the UI elements.
		if (barcodeBitmap == null) renderQrInto(barcodeImageView, item);
		else barcodeImageView.setImageBitmap(barcodeBitmap);

		// New scans are inserted into the history once (their id is kept in the arguments, so a
		// second showing finds it); history entries load their name and favorite state.
		if (!fromHistory && historyId == -1) {
			// insert returns the new row id. With remember-duplicates off, deleteDuplicates then
			// receives the item text and this id as a string.
			historyId = historyDb.insert(getActivity(), item, display);
			getArguments().putInt("history_id", historyId);
			// auto delete duplicate setting

			if (!prefs.getBoolean("g_preferences_remember_duplicates", true))
				historyDb.deleteDuplicates(item.getText(), historyId + "");
			favorite = 0;
		} else {
			// Column 8 is read into customName and column 5 into favorite. If no row is found,
			// both keep their current values.
			Cursor data = HistoryDatabase.findById(getActivity(), historyId);
			if (data != null) {
				if (data.moveToFirst()) {
					customName = data.getString(8);
					favorite = data.getInt(5);
				}
				data.close();
			}
		}

		TextView formatTextView = (TextView) resultContainer.findViewById(R.id.format_text_view);
		formatTextView.setText(item.getFormat().toString() + ", ");

		TextView typeTextView = (TextView) resultContainer.findViewById(R.id.type_text_view);
		typeTextView.setText(display.getType().toString() + ", ");

		View typeImageBackground = resultContainer.findViewById(R.id.history_type_icon_bg);

		ImageView typeImageView = (ImageView) resultContainer.findViewById(R.id.history_type_icon);


		typeImageView.setImageResource(display.getIconRes());
		typeImageBackground.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), display.getTintRes()));

		ImageView editButton = (ImageView) resultContainer.findViewById(R.id.rename_button);

		ImageView clearhistoryButton = (ImageView) resultContainer.findViewById(R.id.clearhistory);
		ImageView exportTxtButton = (ImageView) resultContainer.findViewById(R.id.export_txt);
		ImageView exportCsvButton = (ImageView) resultContainer.findViewById(R.id.export_csv);
		ImageView createSubButton = (ImageView) resultContainer.findViewById(R.id.d_create);


		// The icon depends on favorite, so this must follow the history lookup above.
		favoriteButton.setImageResource((favorite > 0) ? R.drawable.d_favorites_add : R.drawable.d_favorites);

		// Computed after customName is loaded, so exports use the stored name.
		resultName = resolveTitle(display);
		TextView historyTypeTextView = (TextView) resultContainer.findViewById(R.id.history_type_text_view);

		// Takes the same steps as deleteAndClose.
		clearhistoryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HistoryDatabase.deleteItem(getActivity(), historyId, favoriteOnly, favorite);
				historyId = -1;
				((BarcodeCaptureActivity) getActivity()).onBackPressed();
			}
		});

		exportTxtButton.setOnClickListener(view -> onExportTxtClick(exportTxtButton, view));
		exportCsvButton.setOnClickListener(view -> onExportCsvClick(exportCsvButton, view));
		createSubButton.setOnClickListener(view -> onCreateClick(view));
		// The listener receives the title view so EditNameOkListener can update it in place.
		editButton.setOnClickListener(new EditNameClickListener(this, display, historyTypeTextView));

		historyTypeTextView.setText(resolveTitle(display));
		// Date in MEDIUM style and time in SHORT style, in the configuration's locale.
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, getResources().getConfiguration().locale);
		TextView timeTextView = (TextView) resultContainer.findViewById(R.id.time_text_view);
		TextView metaTextView = (TextView) resultContainer.findViewById(R.id.meta_text_view);
		View metaTextViewLabel = resultContainer.findViewById(R.id.meta_text_view_label);

		try {
			Map<ResultMetadataType, Object> metadata = item.getMetadata();
			// With a POSSIBLE_COUNTRY entry, the date and the country are combined through
			// result_date_format; otherwise only the date is shown.
			if (metadata == null
					|| !metadata.containsKey(ResultMetadataType.POSSIBLE_COUNTRY)) {
				timeTextView.setText(dateFormat.format(new Date(item
						.getTimestamp())));
			} else {
				String country = (String) metadata
						.get(ResultMetadataType.POSSIBLE_COUNTRY);
				timeTextView.setText(getString(R.string.result_date_format,
						dateFormat.format(new Date(item.getTimestamp())),
						country));
			}
		} catch (Throwable e) {
		}

		if (true) {
			metaTextView.setVisibility(View.GONE);
			metaTextViewLabel.setVisibility(View.GONE);
		}


		TextView contentsTextView = (TextView) resultContainer.findViewById(R.id.contents_text_view);

		CharSequence displayContents = display.getContents();

		if (fromHistory) {
			Analytics.getInstance().logEvent("HISTORY",
					"type", "" + display.getType().toString(),
					"format", "" + item.getFormat().toString());
		} else {
			Analytics.getInstance().logEvent("SCAN",
					"type", "" + display.getType().toString(),
					"format", "" + item.getFormat().toString());
		}

		// Only URI results get an underlined contents view that can be tapped.
		if (display.getType() == ParsedResultType.URI)
			setClickableText(displayContents, contentsTextView);
		else
			contentsTextView.setText(displayContents);

		// The size shrinks by 1 sp per 4 characters from 26, with a floor of 20: 8 characters give
		// 24 sp, 23 give 21 sp, and 24 or more give 20 sp.
		contentsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(20, 26
				- displayContents.length() / 4));

		TextView supplementTextView = (TextView) resultContainer.findViewById(R.id.contents_supplement_text_view);
		// Reset so that text or a click handler from an earlier bind does not remain.
		supplementTextView.setText("");
		supplementTextView.setOnClickListener(null);
		FlexboxLayout buttonView = (FlexboxLayout) resultContainer.findViewById(R.id.result_button_view);
		ResultButton[] buttons = display.getButtons();
		buttonView.requestFocus();

		// Removes the cells of an earlier bind, since refresh can call bindContent again after a
		// permission grant.
		clearButtons(buttonView);

		boolean showCustomUrl = prefs.getBoolean("g_preferences_show_custom_url", false);
		// Auto-copy defaults to on unless AppConfig disables clipboard copying.
		boolean autoCLipboard = prefs.getBoolean("g_preferences_copy_to_clipboard", !AppConfig.getInstance().isClipboardCopyDisabled());
		clipboardCopied = false;

		// Custom url setting
		if (showCustomUrl) {
			// The custom button is limited by type only when fewer entries are stored than
			// titleIds.length - 1. With no set stored, or with that many entries or more, it stays
			// on for all types. Each entry is a type index as a string, for example "0" for URI
			// and "2" for WIFI.
			Set<String> vTypes = prefs.getStringSet("g_preferences_show_custom_url_type", null);
			if (vTypes != null && vTypes.size() < ResultTypeAdapter.titleIds.length - 1) {
				showCustomUrl =
						(display.getType() == ParsedResultType.URI && vTypes.contains("0"))
								|| (display.getType() == ParsedResultType.TEXT && vTypes.contains("1"))
								|| (display.getType() == ParsedResultType.PRODUCT && vTypes.contains("3"))
								|| (display.getType() == ParsedResultType.ADDRESSBOOK && vTypes.contains("6"))
								|| (display.getType() == ParsedResultType.EMAIL_ADDRESS && vTypes.contains("8"))
								|| (display.getType() == ParsedResultType.SMS && vTypes.contains("9"))
								|| (display.getType() == ParsedResultType.GEO && vTypes.contains("10"))
								|| (display.getType() == ParsedResultType.TEL && vTypes.contains("5"))
								|| (display.getType() == ParsedResultType.CALENDAR && vTypes.contains("11"))
								|| (display.getType() == ParsedResultType.WIFI && vTypes.contains("2"))
								|| (display.getType() == ParsedResultType.ISBN && vTypes.contains("7"))
								|| (display.getType() == ParsedResultType.BARCODE1D && vTypes
								.contains("4"));
			}
		}

		// Copy the contents to the clipboard automatically unless the result is marked secure
		if (!display.isSecure() && autoCLipboard) {
			try {
				ClipboardHelper.copy(displayContents, getActivity());
				Toast.makeText(getActivity(), R.string.result_toast_clipboard_worning, Toast.LENGTH_LONG).show();
			} catch (Throwable e) {
			}
		}

		boolean copyConf = !autoCLipboard;
		boolean ready1 = false, ready2 = false, book = false;

		// Product-like types read two domain configs as JSON with domain and tag keys; the primary
		// config may also carry a first flag. A blank or unparsable config leaves its ready flag
		// false, which hides that button in the loop below.
		if (display.getType() == ParsedResultType.PRODUCT
				|| display.getType() == ParsedResultType.ISBN || display.getType() == ParsedResultType.BARCODE1D) {

			book = AppConfig.getInstance().isExtraProductButtonEnabled();
			String amazonConfig = AppConfig.getInstance().getPrimaryDomainConfig();
			String bookConfig = AppConfig.getInstance().getSecondaryDomainConfig();
			boolean isFirstDomain = false;

			if (amazonConfig != null && !"".equals(amazonConfig)) {
				try {
					JSONObject root = new JSONObject(amazonConfig);
					display.setDomainTag(root.getString("domain"), root.getString("tag"));
					ready1 = true;
					if (root.has("first") && root.getBoolean("first"))
						isFirstDomain = true;
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (bookConfig != null && !"".equals(bookConfig)) {
				try {
					JSONObject root = new JSONObject(bookConfig);
					display.setSecondDomainTag(root.getString("domain"), root.getString("tag"));
					ready2 = true;
				} catch (Throwable t) {
					ready2 = false;
					t.printStackTrace();
				}
			}

			// Move the primary domain button to the front when configured
			int primaryDomainIndex = (display.getType() == ParsedResultType.PRODUCT || display.getType() == ParsedResultType.BARCODE1D) ? 4 : 5;
			// The primary domain button sits at index 4 for PRODUCT and BARCODE1D and at index 5
			// for ISBN. It is saved, the buttons before it shift right by one, and it is put at
			// index 0: [a,b,c,d,P,e] becomes [P,a,b,c,d,e].
			if (isFirstDomain) {
				ResultButton amazon = buttons[primaryDomainIndex];
				try {
					System.arraycopy(buttons, 0, buttons, 1, Math.min(primaryDomainIndex, buttons.length));
				} catch (Throwable t) {
				}
				buttons[0] = amazon;
			}

			// For these types the custom URL button goes before the last three buttons, or at
			// index 0 when there are three or fewer. For all other types it is appended at the
			// end.
			if (showCustomUrl)
				buttons = insertButton(buttons,
						new ResultButton(R.drawable.after_custom, -1, -1, (short) 3, R.drawable.circle_copy), Math.max(buttons.length - 3, 0));


		} else {
			if (showCustomUrl)
				buttons = insertButton(buttons,
						new ResultButton(R.drawable.after_custom, -1, -1, (short) 3, R.drawable.circle_copy), buttons.length);
		}

		// set user selected custom search engine
		int searchEngineIndex = prefs.getInt("g_preferences_search_engine_selection", 0);
		// Index 0 keeps the display's default search. The last entry of search_engines_urls marks
		// a custom engine whose URL comes from a separate preference. With 5 entries, indices 1 to
		// 3 take the array URL and index 4 takes the custom string.
		if (searchEngineIndex > 0) {
			String[] searchUrls = getResources().getStringArray(R.array.search_engines_urls);
			display.searchUrl = searchEngineIndex < searchUrls.length - 1 ? searchUrls[searchEngineIndex] : prefs.getString("g_preferences_search_engine_custom_string", "");
			display.customSearch = searchEngineIndex == searchUrls.length - 1;
		}


		// open links in the internal browser
		boolean autoInternal = prefs.getBoolean("g_preferences_open_internal_browser", AppConfig.getInstance().isInternalBrowserDefault());
		// The internal-browser default follows AppConfig. When on, the display sends links to
		// openUrl.
		if (autoInternal) {
			display.openInInternalBrowser = true;
			display.linkHandler = (url) -> openUrl(url);
		}

		for (int x = 0; x < buttons.length; x++) {
			final ResultButton button = buttons[x];
			// A button is skipped unless its kind is enabled. Primary and secondary domain buttons
			// need their parsed config, the extra product button needs the AppConfig flag, and the
			// copy button needs auto-copy off.
			if (!((ready1 || button.type != ResultButton.TYPE_PRIMARY_DOMAIN) && (ready2 || button.type != ResultButton.TYPE_SECONDARY_DOMAIN)
					&& (book || button.type != ResultButton.TYPE_EXTRA_PRODUCT) && (copyConf || button.type != ResultButton.TYPE_COPY))) {
				continue;
			}

			// Share and copy are wired to the toolbar buttons below
			if (button.type == ResultButton.TYPE_COPY || button.type == ResultButton.TYPE_SHARE)
				continue;
			View view = addIconView(buttonView);

			if (view != null) {
				MaterialButton uiButton = (MaterialButton) view.findViewById(R.id.icon);
				uiButton.setIconResource(button.iconResId);
				// Buttons of type 3 take their label from the custom-name preference and open the
				// custom URL instead of running a ResultButtonListener action.
				uiButton.setText(button.type == 3 ? prefs.getString("g_preferences_custom_url_name", "") : getResources().getString(button.labelResId));
				if (button.type != 3) {
					uiButton.setOnClickListener(new ResultButtonListener(display, button.actionId, new OnClickListener() {

						@Override
						public void onClick(View v) {
							Analytics.getInstance().logEvent("RESULT_ACTION",
									"type", "" + display.getType().toString(),
									"format", "" + item.getFormat().toString(),
									"action", display.getActionLabel(button.actionId));
							// Action 1 on a Wi-Fi result also shows the clipboard toast.
							if (button.actionId == 1
									&& display.getType() == ParsedResultType.WIFI) {
								try {
									Toast.makeText(getActivity(), R.string.result_toast_clipboard_worning, Toast.LENGTH_LONG).show();
								} catch (Throwable e) {
								}
							}
						}
					}));
				} else {
					uiButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String customUrl = prefs.getString("g_preferences_custom_url_string", "");
							if (customUrl != null) {
								try {
									// {code} is replaced by the URL-encoded contents, so "a b"
									// becomes "a+b". A valid URL opens in the browser; anything
									// else goes to openChooser.
									String url = customUrl.replace("{code}", URLEncoder.encode(display.getContents() + "", "utf-8"));
									if (URLUtil.isValidUrl(url))
										display.openBrowser(url);
									else
										display.openChooser(url);
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
						}
					});
				}
			}
		}


		// Share and copy actions are bound to the toolbar buttons rather than to cells. The extra
		// callback given to the listener is ignoreClick, which does nothing.
		for (int x = 0; x < buttons.length; x++) {
			final ResultButton button = buttons[x];
			if (button.type == ResultButton.TYPE_COPY
					|| button.type == ResultButton.TYPE_SHARE) {
				final ResultButtonListener listener = new ResultButtonListener(
						display, button.actionId, v -> ignoreClick(v));
				if (button.type == ResultButton.TYPE_SHARE)
					shareButton.setOnClickListener(v -> forwardShareClick(listener, v));
				if (button.type == ResultButton.TYPE_COPY)
					copyButton.setOnClickListener(v -> forwardCopyClick(listener, v));
				continue;
			}
		}

		// URL previews load into the supplement view unless the preference turns them off. The
		// default follows AppConfig.
		if (prefs.getBoolean("g_preferences_retrieve_url_data", !AppConfig.getInstance().isUrlDataRetrievalDisabled()))
			UrlPreviewLoader.load(
					supplementTextView,
					display.getUrl(),
					historyDb,
					getContext(),
					false,
					new UrlPreviewLoader.Callback() {
						@Override
						public void onLoaded(Collection<Spannable> spans, int clearPolicy) {

						}
					});
	}

	public void clearButtons(ViewGroup buttonView) {
		buttonView.removeAllViews();
	}

	/**
	 * Returns a new array one longer, with button at pos and the later entries shifted right:
	 * [a,b,c] with pos 1 gives [a,X,b,c]. pos must lie between 0 and length; otherwise the copy
	 * throws and the original array is returned unchanged.
	 */
	public ResultButton[] insertButton(ResultButton[] buttons, ResultButton button, int pos) {
		try {
			ResultButton[] temp = new ResultButton[buttons.length + 1];
			System.arraycopy(buttons, 0, temp, 0, pos);
			temp[pos] = button;
			System.arraycopy(buttons, pos, temp, pos + 1, buttons.length - pos);
			return temp;
		} catch (Throwable e) {
		}
		return buttons;
	}

	/**
	 * Rebuilds the display from the current item and binds it again.
	 */
	public void refresh() {
		HistoryItem item = getItem();
		Bitmap bitmap = barcodeBitmap;

		// A new scan gets the current time as its item timestamp on each refresh. History entries
		// keep theirs, and the timestamp field is not changed.
		if (!fromHistory) {
			long temp = System.currentTimeMillis();
			if (getActivity() != null) {
				item.setTimestamp(temp);
			}
		}

		ResultDisplayable display = Bundles.create(getActivity(), item);

		// Wi-Fi results get a permission hook that asks for the location permissions with request
		// code 3, which onRequestPermissionsResult handles. Below API 23 nothing is requested.
		if (display.getType() == ParsedResultType.WIFI) {
			((WifiResultDisplayable) display).permissionListener = new WifiResultDisplayable.OnPermissionListener() {
				@Override
				public void requestPermission() {
					getActivity();
					View.OnClickListener forward = new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								requestPermissions(WifiResultDisplayable.LOCATION_PERMISSIONS, 3);
						}
					};
					forward.onClick(null);
				}
			};
		}
		bindContent(item, display, bitmap);
	}

	/**
	 * Repeats the pending save once the permission is granted, using the format recorded in
	 * pendingCsv. grantResults must not be empty.
	 */
	public void onPermissionGranted(int requestCode, int[] grantResults) {
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Always a save, named resultName, with the same fixed export arguments as
			// performShareOrSave.
			HistoryDatabase.export(getActivity(), true,
					resultName, historyId, pendingCsv,
					13, false, -1, -1, false, null, null);
		}
	}

	/**
	 * A do-nothing callback for the toolbar share and copy listeners.
	 */
	private static void ignoreClick(View v) {
	}

	private static void forwardShareClick(ResultButtonListener listener, View v) {
		listener.onClick(v);
	}

	private static void forwardCopyClick(ResultButtonListener listener, View v) {
		listener.onClick(v);
	}

}
