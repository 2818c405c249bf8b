/*
 * Shows scan records from HistoryContract.CONTENT_URI in a RecyclerView, in one of three modes
 * chosen by the fragment arguments: the full history, favorites, or a batch covering the timestamp
 * range bulkId..bulkEnd. reloadHistory restarts a loader through historyManager, onCreateLoader
 * builds the mode's query, and onLoadFinished swaps the cursor into HistoryAdapter and calls
 * updateViewState to sync the toolbar and empty view. Adapter callbacks and popup menus drive
 * deleting with undo, favorite toggling, renaming, sharing, CSV import and export, and clearing.
 * The mode fields are set in onCreate and must be in place before onCreateView builds the adapter
 * and starts the first load.
 */
package app.history;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import java.util.ArrayList;

import app.barcode.BarcodeTypeFragment;
import app.barcode.PopupAdapter;
import app.barcode.TypePopupWindow;
import app.prefs.Analytics;
import common.FragmentHost;
import common.ViewHelper;
import app.data.HistoryContract;
import database.HistoryDatabase;
import app.data.HistoryItem;
import app.result.ScanRecord;

import qr.code.scanner.qr.code.reader.R;

public class HistoryFragment extends Fragment {

    /**
     * The host receives one of these three tags through onFragmentViewCreated and
     * onFragmentChanged. Favorites mode takes precedence over batch mode when the tag is chosen.
     */
    public static final String TAG = HistoryFragment.class.getName();
    public static final String TAG_FAVORITES = TAG + "Fav";
    public static final String TAG_BATCH = TAG + "Batch";

    // UI Elements
    ViewGroup optionsMenuContainer;

    /**
     * This is created in onCreateView and used only to restart the loader. No load can be started
     * before the view exists.
     */
    private HistoryDatabase historyManager;
    private HistoryAdapter adapter;
    /**
     * The export fields hold the arguments of the last exportItems call so exportAfterPermission
     * can repeat it. Until that first call they stay at -1 or null. The delete dialogs in the
     * menus also overwrite exportStart and exportEnd.
     */
    boolean exportCsv = false;
    int exportId = -1;
    long exportStart = -1;
    long exportEnd = -1;
    String exportName = null;
    // View Items
    // Recycler view to list history items
    RecyclerView recyclerView;
    /**
     * The empty view is shown when the cursor is null or has no rows. It is also shown when a type
     * filter leaves no items.
     */
    View emptyView;

    /**
     * After each row delete the snack bar is shown for two seconds. Its action button restores
     * deletedBundle.
     */
    View snackBar;

    /**
     * deletedBundle holds the last row removed by deleteRow, taken from the adapter before the
     * database delete. Each delete replaces it, so only the latest deletion can be undone.
     */
    Bundle deletedBundle;
    TextView titleText;

    TextView detailText;
    ImageButton shareButton;
    /**
     * callbacks stays null when the context does not implement FragmentHost, and it is cleared in
     * onDetach. Both uses check it for null.
     */
    FragmentHost callbacks;
    LoaderManager loaderManager;
    /**
     * onCreate fills these from the arguments. A bulkId of 0 or more selects batch mode.
     * showClearDialog lowers bulkCount and writes it back to the arguments.
     */
    public boolean favoritesMode = false;
    public long bulkId = -1;
    public long bulkEnd = -1;
    public int bulkCount = -1;
    /**
     * loading becomes true when a loader is created and is reset in onCreateView. Its value is
     * handed to historyManager.restartLoader.
     */
    boolean loading = false;
    LoaderManager.LoaderCallbacks loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, final Bundle bundle) {
            // Only loader id 2 builds a query. Any other id returns null.
            Loader<Cursor> loader = null;
            loading = true;
            switch (id) {
                case 2:
                    // Batch mode selects rows with timestamp between bulkId and bulkEnd inclusive,
                    // newest first, with no favorite filter. Otherwise favorites mode keeps rows
                    // with favorite >= 1, ordered by sorting_order and then timestamp. History
                    // keeps favorite < 2. Either way the bundle becomes the loader's extras.
                    if (bulkId >= 0L) {
                        loader = new ExtraCursorLoader(getContext(), HistoryContract.CONTENT_URI, HistoryDatabase.PROJECTION, "timestamp >= ? AND timestamp <= ? ", new String[]{bulkId + "", bulkEnd + ""}, "timestamp DESC ", bundle);
                        break;
                    } else
                        loader = new ExtraCursorLoader(getContext(), HistoryContract.CONTENT_URI, HistoryDatabase.PROJECTION, favoritesMode? "favorite >= ? ": "favorite < ? ",
                            new String[]{favoritesMode? "1": "2" }, favoritesMode? "sorting_order DESC, timestamp DESC" : "timestamp DESC", bundle);
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Receiving the cursor the adapter already holds means nothing changed, so the swap,
            // refresh and view update are skipped.
            if (data == adapter.getCursor()) //This is not a change
                return;
            if (data == null || data.getCount() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            // Extras are set only by reloadItemHeight. They carry the row position and the height
            // it had when its change animation started. That height is applied to the visible holder
            // before the cursor swap, so the row gets its size back. If the row is off screen, the
            // holder is null and nothing is resized.
            ExtraCursorLoader extraLoader = (ExtraCursorLoader) loader;
            // This bundle is null for plain reloads because reloadHistory passes null extras.
            if (extraLoader.getExtras() != null) {
                int position = extraLoader.getExtras().getInt("position");
                int height = extraLoader.getExtras().getInt("height");
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    View v = holder.itemView;
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    params.height = height;
                    v.requestLayout();
                }
            }
            // updateViewState reads the adapter's cursor and items, so it has to run after the
            // swap and refresh.
            adapter.swapCursor(data);
            adapter.notifyDataSetChanged();
            updateViewState();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Dropping the cursor on reset stops the adapter from reading one the loader is
            // releasing.
            adapter.swapCursor(null);
            adapter.notifyDataSetChanged();
            updateViewState();
        }
    };

    /**
     * new Handler() binds to the calling thread's looper, here the main thread, and the hide runs
     * 2000 ms later. Every call schedules its own hide, so a later show can be hidden early by an
     * earlier timer.
     */
    private void flashSnackBar() {
        ViewHelper.showView(snackBar);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewHelper.hideView(snackBar);
            }
        }, 2000);
    }

    /**
     * onCreate reads these argument keys back. Pass -1 for bulkId, bulkEnd and bulkCount to get
     * the full history or favorites list.
     */
    public static HistoryFragment newInstance(long bulkId, long bulkEnd, int bulkCount, boolean favoritesMode) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fav", favoritesMode);
        bundle.putLong("bulk_id", bulkId);
        bundle.putLong("bulk_end", bulkEnd);
        bundle.putInt("bulk_count", bulkCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The extras travel with the restarted loader to onLoadFinished. For example, position 3 and
     * height 180 set the visible holder at adapter position 3 to 180 px before the new cursor is
     * swapped in.
     */
    private void reloadItemHeight(int position, int height) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("height", height);
        historyManager.restartLoader(loaderManager, loaderCallbacks, loading, bundle);
    }

    /**
     * The activity must be a BarcodeCaptureActivity, and the method returns early while the
     * fragment is detached. The toolbar's extra action, the clear button, shows only when the
     * cursor has rows.
     */
    void updateViewState() {
        if (getActivity() == null)
            return;
        if (adapter.selectionMode) {
            ((BarcodeCaptureActivity) getActivity()).toolbarController.setTitle(getActivity().getResources().getString(R.string.selected_codes, adapter.selectedCount));
        }
        ((BarcodeCaptureActivity) getActivity()).toolbarController.setExtraActionVisible(!(adapter.getCursor() == null || adapter.getCursor().getCount() <= 0));

        // The cursor has rows, but the type filter matches none. For example, with 5 rows and a
        // filter that keeps none, the empty view shows the filter message and hides its title.
        if (adapter.getCursor() != null && adapter.getCursor().getCount() > 0 && adapter.typeFilter != null && adapter.items != null && adapter.items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            detailText.setText(R.string.filter_empty);
            titleText.setVisibility(View.GONE);
        } else if (adapter.items != null && adapter.items.size() > 0) {
            emptyView.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
        }
        ((BarcodeCaptureActivity) getActivity()).toolbarController.setExtraActionIcon(R.drawable.clear_all);
    }

    /**
     * The adapter decides whether selection state changed. Only then is the toolbar title reset,
     * to the batch title with bulkCount or to the history title, and the default controls
     * restored. The return value reports that change.
     */
    boolean setAllSelected(boolean selected) {
        boolean changed = adapter.exitSelectionMode(selected);
        if (changed && getActivity() != null) {
            ((BarcodeCaptureActivity) getActivity()).toolbarController.setTitle((bulkId >= 0L ? getActivity().getResources().getString(R.string.batch_scan_his_title,  bulkCount): getActivity().getResources().getString(R.string.screen_title_history)));
            ((BarcodeCaptureActivity) getActivity()).toolbarController.showDefaultControls(true);
        }
        updateViewState();
        return changed;
    }

    /**
     * The clear icon is set again here because the same extra action button serves both the
     * default and the selection toolbar.
     */
    void showSelectionToolbar() {
        if (getActivity() == null)
            return;
        ((BarcodeCaptureActivity) getActivity()).toolbarController.setExtraActionIcon(R.drawable.clear_all);
        ((BarcodeCaptureActivity) getActivity()).toolbarController.showSelectionControls(true);
        ((BarcodeCaptureActivity) getActivity()).toolbarController.showDefaultControls(false);
    }

    /**
     * Every argument is stored before the empty check, so a later exportAfterPermission repeats
     * this request. The adapter's cursor and items are passed only in selection mode, and null
     * otherwise.
     */
    public void exportItems(String name, int id, boolean csv, boolean save, long startTime, long endTime, boolean selectedOnly) {
        exportCsv = csv;
        exportId = id;
        exportName = name;
        exportStart = startTime;
        exportEnd = endTime;
        // Exporting the whole list (id -1) while it is empty only shows a toast.
        if (id == -1 && adapter.getItemCount() == 0) {
            Toast.makeText(getContext(), favoritesMode ? R.string.history_empty_detail_fav : R.string.history_empty_detail, Toast.LENGTH_LONG).show();
            return;
        }
        HistoryDatabase.export(getActivity(), save, name,
            id, csv, 13, favoritesMode, startTime, endTime, selectedOnly, adapter.selectionMode? adapter.getCursor(): null, adapter.selectionMode?adapter.items:null);
    }

    /**
     * Import file
     *
     */
    public void importFile(String queryText, int index, boolean isDesc) {
        // The CSV MIME type is tried first. If no activity can take it and startActivityForResult
        // throws, any text type is tried. If both fail, an analytics event is logged and a toast
        // is shown. Request code 5 is matched in onActivityResult.
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("text/comma-separated-values");
            startActivityForResult(intent, 5);
        } catch (Throwable th) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setType("text/*");
                startActivityForResult(intent, 5);
            } catch (Throwable th2) {
                Analytics.getInstance().logEvent("import_intent_not_found");
                Toast.makeText(getContext(), getActivity().getString(R.string.intent_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    public boolean openHistoryItem(int id) {
        // The query selects by primary id. Columns are read by position 0 to 4, so it depends on
        // the order of HistoryDatabase.PROJECTION.
        Cursor cursor = getActivity().getContentResolver().query(HistoryContract.CONTENT_URI,
            HistoryDatabase.PROJECTION, "id =? ",
            new String[]{id + ""}, "timestamp DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String text = cursor.getString(0);
                String format = cursor.getString(1);
                String barcodeFormat = cursor.getString(2);
                long time = cursor.getLong(3);
                String errorCorrection = cursor.getString(4);

                // The name is fully qualified because app.data.HistoryItem is imported under the
                // same simple name. BarcodeFormat.valueOf throws IllegalArgumentException for a
                // stored name that is not one of its constants.
                model.HistoryItem result = new model.HistoryItem(text, null, com.google.zxing.BarcodeFormat.valueOf(barcodeFormat), time);

                ScanRecord pResult = new ScanRecord(result, format, errorCorrection);
                if (pResult.getResult() != null)
                    ((BarcodeCaptureActivity) getActivity()).showResult(pResult.getResult(), favoritesMode, id);
            }
            // A non-null cursor returns true even when no row matched the id. Only a null cursor
            // returns false.
            cursor.close();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 5 with data are handled. The runnable reloads the list
        // after importFromIntent finishes, and the value it returns is handed to the activity as
        // pending URIs.
        if (requestCode == 5 && data != null && getActivity() != null) {
            ((BarcodeCaptureActivity) getActivity()).setPendingUris(HistoryDatabase.importFromIntent(getActivity(), data, false, favoritesMode? 17: 15, new Runnable() {
                @Override
                public void run() {
                    //Show the saved items here
                    reloadHistory();
                }
            }));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentHost) {
            callbacks = (FragmentHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // With no arguments the fields keep their defaults, which is the full history, not
        // favorites.
        Bundle bundle = getArguments();
        if (bundle != null) {
            favoritesMode = bundle.getBoolean("fav", false);
            bulkId = bundle.getLong("bulk_id", -1L);
            bulkEnd = bundle.getLong("bulk_end", -1L);
            bulkCount = bundle.getInt("bulk_count", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        // The loader manager is scoped to this fragment. The adapter starts with a null cursor and
        // gets data from the first load, which reloadHistory starts at the end of this method.
        loading = false;
        loaderManager = LoaderManager.getInstance(this);
        adapter = new HistoryAdapter(getActivity(), null, favoritesMode, bulkId);
        if (getActivity() != null) {
            ((BarcodeCaptureActivity) getActivity()).toolbarController.setExtraActionVisible(false);
            // The share button belongs to the activity's toolbar, not to this layout. onResume
            // shows it and wires its click, and onDestroyView hides it.
            shareButton = (ImageButton) ((BarcodeCaptureActivity) getActivity()).toolbarController.getToolbar().findViewById(R.id.menu_share_button);
        }
        ((BarcodeCaptureActivity) getActivity()).toolbarController.extraActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDialog(v);
            }
        });
        View view = inflater.inflate(R.layout.fragment_history, parent, false);
        snackBar = view.findViewById(R.id.snack_bar);
        optionsMenuContainer = view.findViewById(R.id.context_options_menu);
        historyManager = new HistoryDatabase(getContext(), false);

        recyclerView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.no_items_view);
        titleText = emptyView.findViewById(R.id.history_title);
        detailText = emptyView.findViewById(R.id.history_detail);
        // A batch shows no detail text when it is empty. The other modes show the mode's
        // empty-list text.
        if (bulkId >= 0L)
            detailText.setText("");
        else
        detailText.setText(favoritesMode ? R.string.history_empty_detail_fav : R.string.history_empty_detail);

        recyclerView.setAdapter(adapter);
        // Swipe and drag gestures go through SwipeCallback. The adapter also gets the helper so
        // its rows can start gestures.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.touchHelper = itemTouchHelper;
        adapter.listener = new HistoryAdapter.HistoryListener() {
            @Override
            public void onSelectionChanged(boolean state, int count, int type) {
                if (state) {
                    showSelectionToolbar();
                }
                updateViewState();
            }


            @Override
            public void onOrderChanged(int bulkId, int startIndex, long bulkTime, int prevPosition, int type, int resultId, long resultTime, int mode) {
                // Persist the new order in the database
                historyManager.saveOrder(bulkId, startIndex, bulkTime, prevPosition, type, resultId, resultTime, mode);
            }

            // The new favorite value inverts the row type, and any type above 0 writes 0. For
            // example, type 1 writes 0 and type 0 writes 1. The list is then reloaded.
            @Override
            public void onFavoriteSwiped(int bulkId, int swipePosition, int type) {
                HistoryDatabase.setFavorite(getActivity(), bulkId, type > 0? 0: 1);
                reloadHistory();
            }

            // Outside selection mode a click opens the record. In selection mode it only refreshes
            // the selected-count title.
            @Override
            public void onItemClicked(int bulkId) {
                if(!adapter.selectionMode)
                openHistoryItem(bulkId);
                else
                    updateViewState();
            }

            // Cases that dismiss the popup themselves, open a submenu, or do nothing return early.
            // The others break to the shared dismiss at the end.
            @Override
            public void onOptionSelected(RecyclerView.ViewHolder viewHolder, final ActionPopup optionsPopup, View anchor, final int bulkId, int position, int index, final int type, final String name, final String detail, final String hint, final long startTime, final long endTime) {
                switch (index) {
                    case 0: // Remove entry from history
                        // A row with a date range, both times 0 or more, asks for confirmation and
                        // then deletes every row in that range. A single record is handed to the
                        // adapter's markMenuShown instead.
                        if (startTime >= 0L && endTime >= 0L) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                            builder.setMessage(getResources().getString(R.string.msg_sure_date, detail));
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    R.string.button_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            exportStart = HistoryFragment.this.bulkId;
                                            exportEnd = -1L;
                                            HistoryDatabase.deleteRange(getActivity(), favoritesMode, startTime, endTime);
                                            reloadHistory();
                                            dialog.dismiss();
                                        }
                                    });
                            builder.setNegativeButton(R.string.button_cancel, null);
                            builder.show();
                        } else {
                            adapter.markMenuShown(viewHolder, position);
                        }
                        break;
                    // Index 1 exports as non-CSV and index 2 exports as CSV. The submenu dismisses
                    // this popup when an item is picked, so both cases return.
                    case 1:
                        showExportMenu(optionsPopup, anchor, name, bulkId, false, startTime, endTime);
                        return;
                    case 2:
                        showExportMenu(optionsPopup, anchor, name, bulkId, true, startTime, endTime);
                        return;
                    case 3: //Share all
                        shareHistoryEntries(bulkId, startTime, endTime);
                        break;
                    // The dialog is filled with the current name and hint. Input that is empty or
                    // only whitespace is ignored, and other input is saved trimmed.
                    case 4: //Edit the name
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.edit_name_field, null);
                        builder.setView(dialogView);
                        final EditText input = dialogView.findViewById(R.id.name);
                        input.setText(detail);
                        input.setHint(hint);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String value = input.getText().toString();
                                if (value != null && !value.trim().equals("")) {
                                    //Save the entered value here
                                    HistoryDatabase.rename(getActivity(), bulkId, value.trim());
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // The popup is dismissed before the dialog opens, and the return skips the
                        // shared dismiss below.
                        optionsPopup.dismiss();
                        builder.show();
                        return;

                    case 5:
                    case 6:
                        // The meaning of 5 and 6 depends on the mode. In favorites, 5 toggles the
                        // favorite flag and 6 opens type selection. In history, 5 opens type
                        // selection and 6 returns with the popup still open. The activity must
                        // implement OnTypeSelectedListener.
                        if (favoritesMode && index == 5) {
                            HistoryDatabase.setFavorite(getActivity(), bulkId, type > 0 ? 0 : 1);
                            reloadHistory();
                        } else if (!favoritesMode && index == 5 || favoritesMode && index == 6) {
                            if (getActivity() != null)
                                ((BarcodeTypeFragment.OnTypeSelectedListener) getActivity()).onTypeSelected(-1, bulkId, favoritesMode);
                        } else {
                            return;
                        }
                        break;
                    default:
                        return;
                }
                optionsPopup.dismiss();
            }
        };
        if (callbacks != null)
            callbacks.onFragmentViewCreated(view, null, favoritesMode? TAG_FAVORITES: bulkId >= 0? TAG_BATCH: TAG);

        // When a row's change animation ends, that row is deleted from the database and the list
        // reloads with the height the row had at the start.
        ChangeFadeItemAnimator itemAnimator = new ChangeFadeItemAnimator(new ChangeFadeItemAnimator.ChangeAnimationListener() {
            @Override
            public void onChangeAnimationEnd(RecyclerView.ViewHolder viewHolder, int startHeight) {
                // startHeight reaches deleteRow as its second argument, and deleteRow uses it as the
                // row height when reloading.
                int position = viewHolder.getAdapterPosition();
                deleteRow(adapter.getRowId(position), startHeight, position);
                flashSnackBar();
            }
        });
        recyclerView.setItemAnimator(itemAnimator);
        // The undo button restores only the last deleted row, and only when one was recorded. It
        // hides the snack bar either way.
        snackBar.findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Revert the delete
                if (deletedBundle != null) {
                    HistoryDatabase.restoreItem(getActivity(), favoritesMode, deletedBundle);
                    reloadHistory();
                }
                ViewHelper.hideView(snackBar);
            }
        });
        ((TextView)snackBar.findViewById(androidx.media.R.id.text)).setText(R.string.deleted);
        // Clearing the selection first resets the toolbar title. Only then does the first load
        // start.
        setAllSelected(false);
        reloadHistory();
        new ResultTypeAdapter(getContext());
        return view;
    }

    @Override
    public void onDestroyView() {
        // The share button lives in the activity's toolbar, so it is hidden here or it would stay
        // visible once this view is gone.
        super.onDestroyView();
        if (shareButton != null)
            shareButton.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        // Release resources
        setAllSelected(false);
        // The adapter's cursor is closed before the fragment detaches. The host reference is
        // cleared after super.onDetach.
        if (adapter != null && adapter.getCursor() != null)
            adapter.getCursor().close();
        if (getActivity() != null) {
            ((BarcodeCaptureActivity) getActivity()).toolbarController.setExtraActionVisible(false);
        }
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The export is always saved, never shared, and selectedOnly is always false.
     */
    public void exportAfterPermission(int requestCode, int[] grantResults) {
        // The export runs only if the first requested permission was granted. It reuses the values
        // stored by the last exportItems call.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            HistoryDatabase.export(getActivity(), true, exportName,
                exportId, exportCsv, 13, favoritesMode, exportStart, exportEnd, false, adapter.selectionMode? adapter.getCursor(): null, adapter.selectionMode?adapter.items:null);
        }
    }

    @Override
    public void onResume() {
        // The share listener is set again on every resume so it uses the current bulk values and
        // adapter.
        super.onResume();
        if (callbacks != null)
            callbacks.onFragmentChanged(this, true, favoritesMode? TAG_FAVORITES: bulkId >= 0? TAG_BATCH: TAG);
        if(getActivity() != null) {
            ((BarcodeCaptureActivity) getActivity()).toolbarController.arrowIcon.setRotation(0L);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the batch's range, else everything from timestamp 1 to ten seconds
                    // past now, which covers rows stamped just now. In selection mode only the
                    // selected items are shared.
                    shareEntries(-1, bulkId >= 0L ? bulkId : 1L, bulkId >= 0L ? bulkEnd : System.currentTimeMillis() + 10000L, adapter.selectionMode);
                }
            });
        }
        // The share button's visibility is set after the view state is updated.
        updateViewState();
        if (shareButton != null)
            shareButton.setVisibility(View.VISIBLE);
    }

    public boolean selectAllItems() {
        // Returns true only when selecting all changed the adapter's state.
        return setAllSelected(true);
    }

    /**
     * Null extras mean onLoadFinished restores no row height.
     */
    public void reloadHistory() {
        historyManager.restartLoader(loaderManager, loaderCallbacks, loading, null);
    }

    /**
     * When both times are 0 or more, rows in that range with favorite below 2 are shared.
     * Otherwise the single row with the given id is shared. The inner endTime check is always true
     * in the range branch.
     */
    public void shareHistoryEntries(int bulkId, long startTime, long endTime){
        Cursor cursor = startTime >= 0L && endTime >= 0L ?
            getActivity().getContentResolver().query(HistoryContract.CONTENT_URI, new String[]{"display"}, "timestamp >= ? " + (endTime >= 0L ? " AND timestamp <= ? AND favorite < ? " : ""), endTime >= 0L? new String[]{startTime + "", endTime + "", "2"}:new String[]{startTime + ""},
            "timestamp DESC") :
            getActivity().getContentResolver().query(HistoryContract.CONTENT_URI, new String[]{"display"}, "id =? ", new String[]{bulkId + ""},
                "timestamp DESC");
        String res = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    StringBuilder results = new StringBuilder();
                    do {
                        // Each display value is decoded and ends with CRLF. For example, two rows
                        // "a" and "b" give "a\r\nb\r\n". No chooser opens when there are no rows.
                        results.append(HistoryDatabase.decodeText(cursor.getString(0))).append("\r\n");
                    } while (cursor.moveToNext());
                    res = results.toString();
                }
            } finally {
                cursor.close();
            }
        }
        if (res != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, res);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            getActivity().startActivity(Intent.createChooser(sendIntent, null));
        }
    }

    /**
     * In selection mode the text comes from the adapter's cursor, at each item's position, not
     * from a new query. Otherwise the range or id query filters favorite by mode: >= 1 in
     * favorites and < 2 in history. The chooser opens only for non-empty text.
     */
    public void shareEntries(int bulkId, long startTime, long endTime, boolean selectionMode) {
        String res = null;
        Cursor cursor = null;
        if (selectionMode) {
            StringBuilder results = new StringBuilder();
            //Share from the current adapter items
            for(HistoryItem item : adapter.items) {
                // With the adapter in selection mode only selected items count. Otherwise every
                // item does. Removed items are always skipped.
                if((item.selected && adapter.selectionMode) || !adapter.selectionMode) {
                    if(!item.removed) {
                        Cursor cursor1 = adapter.getCursor();
                        cursor1.moveToPosition(item.position);
                        int type = cursor1.getInt(5);
                        // Column 5 is the row type. Only types that match the mode are appended: 2
                        // or 1 in favorites, 0 or 1 in history.
                        if ((favoritesMode && type == 2) || (!favoritesMode && type == 0)) {
                            results.append(HistoryDatabase.decodeText(cursor1.getString(0))).append("\r\n");
                        } else if ((favoritesMode && type == 1) || (!favoritesMode && type == 1)) {
                            results.append(HistoryDatabase.decodeText(cursor1.getString(0))).append("\r\n");
                        }
                    }
                }
            }
            res = results.toString();
        } else {
            cursor = startTime >= 0L && endTime >= 0L ?
                getActivity().getContentResolver().query(HistoryContract.CONTENT_URI, new String[]{"display"}, "timestamp >= ? " + (endTime >= 0L ? " AND timestamp <= ? AND favorite " + (favoritesMode ? ">= ? " : "< ? ") : ""), endTime >= 0L ? new String[]{startTime + "", endTime + "", favoritesMode ? "1" : "2"} : new String[]{startTime + ""},
                    "timestamp DESC") :
                getActivity().getContentResolver().query(HistoryContract.CONTENT_URI, new String[]{"display"}, "id =? ", new String[]{bulkId + ""},
                    "timestamp DESC");
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        StringBuilder results = new StringBuilder();
                        do {
                            results.append(HistoryDatabase.decodeText(cursor.getString(0))).append("\r\n");
                        } while (cursor.moveToNext());
                        res = results.toString();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (res != null && res.length() > 0) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, res);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            getActivity().startActivity(Intent.createChooser(sendIntent, null));
        }
    }

    /**
     * Handler for Clear dialog menu item
     */
    public void showClearDialog(View anchor) {
        final boolean needAll = adapter.selectionMode;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        // The count in the message is the selected items in selection mode, or else every adapter
        // item.
        builder.setMessage(getResources().getString(R.string.msg_sure_select, adapter.selectionMode ? adapter.selectedCount : adapter.items.size()));
        builder.setCancelable(true);
        builder.setPositiveButton(
            R.string.button_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    //Go through all items, check for the flag for selection and delete all items
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    ArrayList<ContentProviderOperation> operations2 = new ArrayList<>();
                    int deletedCount = 0;
                    // Items are chosen with the same selection and removal rules as shareEntries.
                    // Column 7 is the row id.
                    for (HistoryItem item : adapter.items) {
                        if((item.selected && adapter.selectionMode) || !adapter.selectionMode) {
                            if(!item.removed) {
                                deletedCount++;
                                Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(item.position);
                                int type = cursor.getInt(5);
                                // Rows of the mode's own type are deleted. Type 1 rows are kept,
                                // and their favorite value is set to "0" in favorites mode or "2"
                                // in history. Deletes and updates go into two separate batches.
                                if ((favoritesMode && type == 2) || (!favoritesMode && type == 0)) {
                                    int bulkId = cursor.getInt(7);
                                    operations.add(ContentProviderOperation.newDelete(HistoryContract.CONTENT_URI).withSelection("id =? ", new String[]{bulkId + ""}).build());
                                } else if ((favoritesMode && type == 1) || (!favoritesMode && type == 1)) {
                                    operations2.add(ContentProviderOperation.newUpdate(HistoryContract.CONTENT_URI).withValue("favorite", favoritesMode? "0": "2").withSelection("id =? ", new String[]{cursor.getInt(7) + ""}).build());
                                }
                            }
                        }
                    }
                    // deletedCount includes both deleted and updated rows. Writing bulkCount back
                    // to the arguments means onCreate reads the lowered count when the fragment is
                    // recreated.
                    bulkCount -= deletedCount;
                    if(getArguments() != null)
                        getArguments().putInt("bulk_count", bulkCount);
                    // Any failure in either applyBatch is swallowed. Selection mode still ends and
                    // the list still reloads.
                    try {
                        if (operations.size() > 0)
                            getActivity().getContentResolver().applyBatch(HistoryContract.AUTHORITY, operations);
                        if (operations2.size() > 0)
                            getActivity().getContentResolver().applyBatch(HistoryContract.AUTHORITY, operations2);

                    } catch (Throwable th) {
                        //Do nothing
                    }
                    //Get out of selection mode
                    setAllSelected(false);
                    reloadHistory();
                    dialog.dismiss();
                }
            });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.show();
    }

    /**
     * Handler for Bulk Export dialog menu item
     */
    public void showExportMenu(final PopupWindow parentMenu, View anchor, final String name, final int rowId, final boolean csv, final long startTime, final long endTime) {
        try {
            final TypePopupWindow optionsPopup = new TypePopupWindow(getActivity());
            optionsPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            optionsPopup.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));
            optionsPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            optionsPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            optionsPopup.setOutsideTouchable(true);
            optionsPopup.setFocusable(true);
            optionsPopup.showAsDropDown(anchor, (int) (-anchor.getWidth() * 0.74), -anchor.getHeight());
            optionsPopup.setItemListener(new PopupAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Menu position 0 passes false as the save flag, and any later position
                    // passes true.
                    exportItems(name, rowId, csv, position > 0, startTime, endTime, false);
                    optionsPopup.dismiss();
                    parentMenu.dismiss();
                }
            });
        } catch (Throwable th) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setSingleChoiceItems(
                new String[]{getActivity().getString(R.string.button_share), getActivity().getString(R.string.save)},
                -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int option) {
                        exportItems(name, rowId, csv, option > 0, startTime, endTime, false);
                        dialog.dismiss();
                    }
                });
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        }
    }

    /**
     * Handler for OptionsPopup menu item
     */
    public void showOptionsMenu(View anchor) {
        // A batch fragment builds a different menu, and the index checks below follow that layout.
        final boolean isBulk = bulkId >= 0L;
        OptionsPopup optionsPopup = new OptionsPopup(getActivity(), isBulk, adapter.selectionMode);
        optionsPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_color)));
        optionsPopup.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));
        optionsPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        optionsPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        optionsPopup.setOutsideTouchable(true);
        optionsPopup.setFocusable(true);
        optionsPopup.showAsDropDown(anchor, -getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_xoffset), -getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_yoffset));
        optionsPopup.setOnOptionSelectedListener(new PopupAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int index) {
                // The menu index meaning depends on the mode. With no selection and no batch: 0
                // clears, 1 imports, 2 and 3 export. In a batch: 0 clears, 1 and 2 export, 4
                // imports. In selection mode clear and import compare against -1, so they never
                // match. There 0 and 1 export and 2 shares the selected items.
                if (index == (adapter.selectionMode ? -1 : 0)) {
                    // Show the Clear history menu
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    builder.setMessage(favoritesMode? R.string.msg_sure_favorites: R.string.msg_sure_history);
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                        R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // deleteRange gets the batch's range (-1 and -1, the whole
                                // list, outside a batch).
                                exportStart = bulkId;
                                exportEnd = bulkEnd;
                                // exportStart and exportEnd take the batch bounds before the
                                // delete.
                                HistoryDatabase.deleteRange(getActivity(), favoritesMode, bulkId, bulkEnd);
                                reloadHistory();
                                dialog.dismiss();
                            }
                        });
                    builder.setNegativeButton(R.string.button_cancel, null);
                    builder.show();
                    optionsPopup.dismiss();
                } else if (index == (adapter.selectionMode ? -1 : isBulk ? 4 : 1)) {
                    importFile(null, -1, true);
                    optionsPopup.dismiss();
                } else if (index == (adapter.selectionMode ? 0 : isBulk ? 1 : 2)) {
                    // Export gets the batch's range as startTime and endTime.
                    showExportMenu(optionsPopup, v, null, -1, false, bulkId, bulkEnd);
                } else if (index == (adapter.selectionMode ? 1 : isBulk ? 2 : 3)) {
                    showExportMenu(optionsPopup, v, null, -1, true, bulkId, bulkEnd);
                } else {
                    // Share in selection mode goes through exportItems with selectedOnly true and
                    // save false. It returns without dismissing the popup.
                    if (adapter.selectionMode && index == 2) { //Share selected items
                        exportItems(null, -1, false, false, -1L, -1L, true);
                    }
                    return;
                }
            }
        });
    }

    /**
     * The row's bundle is read before the delete so undo can put it back. The favorite value comes
     * from that bundle and defaults to 0 when none exists. The reload then restores the row
     * height, and the snack bar offers undo.
     */
    void deleteRow(long rowId, int height, int position) {
        int favorite = 0;
        deletedBundle = adapter.getItemBundle(position);
        if (deletedBundle != null) {
            favorite = deletedBundle.getInt("favorite", 0);
        }
        HistoryDatabase.deleteItem(getActivity(), rowId, favoritesMode, favorite);
        reloadItemHeight(position, height);
        flashSnackBar();
    }
}
