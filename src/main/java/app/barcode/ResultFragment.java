/*
 * Encodes the arguments given to newInstance into a QR or barcode bitmap, shows it with its title
 * and contents, and records it in the history database. onCreate unpacks the arguments.
 * onCreateView then builds the encoder, inserts or updates the history row, reads back its
 * favorite flag and custom name, and wires the share, save, favorite, rename and action buttons.
 * dbId ties every later action (rename, favorite, export, delete) to that one row, and getTitle
 * prefers customText over the format label. Action clicks go to the parent QrDialogFragment, and
 * the created item is reported to the parent as a HistoryListener.
 */
package app.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import database.HistoryDatabase;
import com.google.zxing.WriterException;
import model.HistoryItem;
import qrcode.QrEncoder;
import qr.code.scanner.qr.code.reader.R;
import app.prefs.Analytics;
import common.FragmentHost;
import common.HistoryListener;
import common.ViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ResultFragment extends Fragment {

    public static final String TAG = ResultFragment.class.getName();

    /**
     * The encoder's input bundle, unpacked from the "data" argument; null when no arguments were
     * set.
     */
    private Bundle args;
    int index;
    Bitmap qrBitmap;
    /**
     * History row id; -1 means not yet stored, so onCreateView inserts a new row, otherwise it
     * rewrites this one.
     */
    public int dbId = -1;
    boolean exportCsv = false;
    /**
     * Favorite flag read from column 5 of the history row; above zero counts as favorite, and the
     * star button toggles it between 0 and 1.
     */
    int favorite = 0;
    /**
     * User-chosen name; null or empty makes getTitle fall back to the format label. It is set from
     * column 8 of the row and by the rename dialog.
     */
    String customText = "";
    boolean useAltLabel = false;
    /**
     * Set only when encoding produced a bitmap; it gates every history write in onCreateView.
     */
    boolean hasQr = false;
    HistoryDatabase store;
    /**
     * Non-negative when showing the user's own contact code, whose row id is remembered under
     * "db_id" in the "my_contact" preferences.
     */
    int myQrPosition = -1;

    /**
     * Packs the arguments that onCreate reads back: the encoder input, the format index, the
     * history row id (-1 for a new row) and the own-contact position (-1 otherwise).
     */
    public static ResultFragment newInstance(Bundle data, int index, int dbId, int myQrPos){
        ResultFragment resultFragment = new ResultFragment();
        Bundle args = new Bundle();
        args.putBundle("data", data);
        args.putInt("index", index);
        args.putInt("insert_data", dbId);
        args.putInt("my_qr", myQrPos);
        resultFragment.setArguments(args);
        return resultFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            args = arguments.getBundle("data");
            index = arguments.getInt("index");
            // Without this key dbId keeps -1, and a new row is inserted.
            if(arguments.containsKey("insert_data"))
                dbId = arguments.getInt("insert_data");

            // Indexes past the end of iconResIds select the alternate format table; getIconIndex
            // shifts them back into range.
            if(index > BarcodeFormats.iconResIds.length - 1)
                useAltLabel = true;

            if(arguments.containsKey("my_qr")) {
                myQrPosition = arguments.getInt("my_qr", -1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_created_result, container, false);
        TextView text = root.findViewById(R.id.title_text);
        ImageView icon = root.findViewById(R.id.format_icon);
        // The alternate formats share one generic icon; others index iconResIds by the shifted
        // position.
        icon.setImageResource(useAltLabel ? R.drawable.barcode_icon : BarcodeFormats.iconResIds[getIconIndex()]);

        View btnShare = root.findViewById(R.id.share_button);
        View btnSave = root.findViewById(R.id.save_button);

        ((ImageView)btnShare.findViewById(R.id.button_icon)).setImageResource(R.drawable.share_icon);
        ImageView btnShareIcon = btnShare.findViewById(R.id.button_icon);
        ImageView btnSaveIcon = btnSave.findViewById(R.id.button_icon);

        final ImageView btnFav = root.findViewById(R.id.favorite_button);
        final ImageView btnQr = root.findViewById(R.id.qr_button);

        final ImageView qrCode = root.findViewById(R.id.qr_image);
        final ViewGroup actionContainer = root.findViewById(R.id.action_container);

        store = new HistoryDatabase(getContext(), false);

        // createEncoder returns null when there are no arguments or encoding setup throws; the
        // failure path then logs no format (and no type without arguments), and no contents are
        // shown.
        final QrEncoder qrEncoder = createEncoder();
        try {
            qrBitmap = qrEncoder.encode();
            if(qrBitmap != null){
                hasQr = true;
                qrCode.setImageBitmap(qrBitmap);
            } else {
                Toast.makeText(getContext(), useAltLabel ? R.string.barcode_fail : R.string.qr_fail, Toast.LENGTH_LONG).show();
                // On a null bitmap the screen is left by a back press; the thrown-exception path
                // below only shows the toast and stays.
                getActivity().onBackPressed();
                Analytics.getInstance().logEvent("CREATE", "create", "fail", "type", args.getString("ENCODE_TYPE"), "format", qrEncoder.format.toString());
            }
        } catch (Throwable ex) {
            Toast.makeText(getContext(), useAltLabel ? R.string.barcode_fail : R.string.qr_fail, Toast.LENGTH_LONG).show();
            Analytics.getInstance().logEvent("CREATE", "create", "fail", "type", args == null ? null : args.getString("ENCODE_TYPE"), "format", qrEncoder == null ? null : qrEncoder.format.toString());
        }


        if(hasQr) {

            // Creation time in milliseconds, the new history item's timestamp.
            long timestamp = System.currentTimeMillis();

            // Built once and reused for the database write and for the parent's onResult callback.
            HistoryItem histItem = new HistoryItem(qrEncoder.getContents(), null, QrDialogFragment.convertFormat(qrEncoder.format), timestamp);
            Analytics.getInstance().logEvent("CREATE", "create", "success", "type", args.getString("ENCODE_TYPE"), "format", qrEncoder.format.toString());

            if (dbId == -1) {
                // For the "my contact" code, the stored row is rewritten while it still exists, so
                // repeated openings do not insert duplicates.
                if (myQrPosition >= 0) {
                    SharedPreferences prefs = getActivity().getSharedPreferences("my_contact", Context.MODE_PRIVATE);
                    // A remembered row id is reused only while that row still exists; if it was
                    // deleted, a fresh row is inserted and its id remembered instead.
                    if (!prefs.contains("db_id") || !HistoryDatabase.exists(getActivity(), prefs.getInt("db_id", -1))) {
                        dbId = store.insert(getActivity(), histItem, qrEncoder.getContents(), true);
                        prefs.edit().putInt("db_id", dbId).apply();
                    } else {
                        dbId = store.update(prefs.getInt("db_id", -1), getActivity(), histItem, qrEncoder.getContents());
                    }
                } else {
                    dbId = store.insert(getActivity(), histItem, qrEncoder.getContents(), true);
                }
                // A freshly inserted row starts without a custom name; the read-back below still
                // overwrites this from the row.
                customText = "";
            } else {
                // An existing row id from the arguments is rewritten with the new contents, and
                // update's return value becomes the id used from here on.
                dbId = store.update(dbId, getActivity(), histItem, qrEncoder.getContents());
            }

            // Reads the stored row back to show its favorite state and custom name; a null or
            // empty cursor leaves the defaults in place.
            Cursor cursor = HistoryDatabase.findById(getActivity(), dbId);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    favorite = cursor.getInt(5);
                    customText = cursor.getString(8);
                }
                cursor.close();
            }

            // Runs after the read-back, so a stored custom name wins over the format label.
            text.setText(getTitle());

            // The parent is told only while it is attached, and the cast requires it to implement
            // HistoryListener.
            if (getParentFragment() != null && getParentFragment().isAdded() && !getParentFragment().isDetached()) {
                ((HistoryListener) getParentFragment()).onResult(histItem);
            }
        }

        // Layout ids are reused for other actions here; the index passed to onAction, not the id,
        // tells the parent which action was chosen.
        final ImageView editBtn = actionContainer.findViewById(R.id.edit_button);
        final ImageView deleteActionBtn = actionContainer.findViewById(R.id.browser_button);
        final ImageView saveTxtBtn = actionContainer.findViewById(R.id.email_button);
        final ImageView saveCsvBtn = actionContainer.findViewById(R.id.text_button);
        final ImageView backBtn = actionContainer.findViewById(R.id.contact_button);
        final ImageView deleteBtn = actionContainer.findViewById(R.id.delete_button);

        editBtn.setVisibility(View.VISIBLE);
        deleteBtn.setVisibility(View.GONE);

        final ResultFragment.ActionListener actionListener = new ResultFragment.ActionListener() {
            @Override
            public void onAction(View v, int action) {
                notifyParentClicked(actionContainer, btnQr, v, action);
            }
        };

        // Action codes 0 to 3 go to QrDialogFragment.onItemSelected together with the container
        // and the QR button.
        deleteActionBtn.setOnClickListener(v -> actionListener.onAction(deleteActionBtn, 0));
        saveTxtBtn.setOnClickListener(v -> actionListener.onAction(saveTxtBtn, 1));
        saveCsvBtn.setOnClickListener(v -> actionListener.onAction(saveCsvBtn, 2));
        backBtn.setOnClickListener(v -> actionListener.onAction(backBtn, 3));

        editBtn.setOnClickListener(new EditNameListener(this, text));

        btnQr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expands the action container relative to the QR button, passing the QR
                    // preview size dimension in pixels.
                    ViewHelper.expand(actionContainer, btnQr, getResources().getDimensionPixelSize(R.dimen.qr_preview_size), null);
                }
            });

        // The icon shows the flag read back from the row, or 0 if encoding failed and nothing was
        // read.
        btnFav.setImageResource(favorite > 0 ? R.drawable.d_favorites_add : R.drawable.d_favorites);
        btnFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 0 and 1, updates the icon, then stores the new flag for the row
                // in dbId.
                favorite = favorite > 0 ? 0 : 1;
                btnFav.setImageResource(favorite > 0 ? R.drawable.d_favorites_add : R.drawable.d_favorites);
                HistoryDatabase.setFavorite(getActivity(), dbId, favorite);
            }
        });

        btnShareIcon.setImageResource(R.drawable.share_icon);
        btnSaveIcon.setImageResource(R.drawable.save_icon);

        ((TextView)btnShare.findViewById(R.id.button_label)).setText(R.string.share);
        ((TextView)btnSave.findViewById(R.id.button_label)).setText(R.string.save_image_to_gallery);

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareQr();
            }
        });

            // saveQr can throw SecurityException when storage access is missing. If
            // WRITE_EXTERNAL_STORAGE is not granted, the handler requests it or opens the app
            // settings screen; any other failure, including one thrown while doing so, shows the
            // save-failed toast.
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.getInstance().logEvent("created_qr_save");
                    try {
                        try {
                            saveQr();
                        } catch (SecurityException ex) {
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                    PackageManager.PERMISSION_GRANTED) {
                                // The preference flag starts true and is cleared after the first
                                // request. Without a rationale, the first attempt therefore still
                                // requests the permission, and later ones open the settings
                                // screen.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                        getActivity().getSharedPreferences("adafs", Context.MODE_PRIVATE).getBoolean("fad13asds", true)) {
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            14);
                                    getActivity().getSharedPreferences("adafs", Context.MODE_PRIVATE).edit().putBoolean("fad13asds", false).apply();
                                } else {
                                    openAppSettings(getActivity());
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        Toast.makeText(getActivity(), R.string.save_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });

            ((TextView)root.findViewById(R.id.contents_text)).setText(qrEncoder == null ? null : qrEncoder.getContents());

            // The hosting activity must implement FragmentHost to be told the view is ready.
            if (getActivity() != null && !isDetached()) {
                ((FragmentHost) getActivity()).onFragmentViewCreated(root, null, QrDialogFragment.PREV_STATE_KEY);
            }
            return root;
    }

    /**
     * Exports only this fragment's row under its current title; csv selects the format flag that
     * HistoryDatabase.export receives.
     */
    public void exportRecord(boolean csv, boolean save) {
        // The csv flag is kept so a later permission grant can save again in the same format.
        exportCsv = csv;
        HistoryDatabase.export(getActivity(), save, getTitle(), dbId, exportCsv, 13, false, -1L, -1L, false, null, null);
    }

    /**
     * For the own-contact code, the remembered row id is forgotten first, so the next opening
     * inserts a new row instead of reusing a deleted one.
     */
    public void deleteRecord(boolean favorites){
        if(myQrPosition >= 0) {
            SharedPreferences prefs = getActivity().getSharedPreferences("my_contact", Context.MODE_PRIVATE);
            if(prefs.contains("db_id")) {
                prefs.edit().remove("db_id").apply();
            }
        }
        HistoryDatabase.deleteItem(getActivity(), dbId, favorites, favorite);
    }

    /**
     * Same text as getTitle's fallback, used as the rename field's hint: the format's own name for
     * alternate indexes, otherwise a string resource.
     */
    String getHintText(){
        if(useAltLabel){
            return BarcodeFormats.formats[getIconIndex()].toString();
        } else {
            return getResources().getString(BarcodeFormats.labelResIds[getIconIndex()]);
        }
    }

    /**
     * Maps an index into the alternate range back to zero; e.g. with 10 icons, index 12 becomes
     * 2.
     */
    int getIconIndex(){
        int localIndex = index;
        if(index > BarcodeFormats.iconResIds.length - 1){
            localIndex = index - BarcodeFormats.iconResIds.length;
        }
        return localIndex;
    }

    /**
     * Returns the custom name when one is set, otherwise the format label; e.g. customText "" with
     * a standard index gives the text of labelResIds at that index.
     */
    String getTitle(){
        if(customText != null && !"".equals(customText)){
            return customText;
        } else {
            String text = "";
            if (useAltLabel) {
                text = BarcodeFormats.formats[getIconIndex()].toString();
            } else {
                text = getResources().getString(BarcodeFormats.labelResIds[getIconIndex()]);
            }
            return text;
        }
    }

    /**
     * The parent must be a QrDialogFragment; with no parent the action is dropped.
     */
    private void notifyParentClicked(ViewGroup actionContainer, ImageView qrButton, View actionView, int action){
        QrDialogFragment parent = (QrDialogFragment)getParentFragment();
        if (parent != null) {
            parent.onItemSelected(action, actionContainer, qrButton, actionView);
        }
    }

    /**
     * Returns null without args or when QrEncoder's constructor throws WriterException; any other
     * exception reaches the caller.
     */
    public QrEncoder createEncoder(){
        if(args == null)
            return null;

        int qrSize = getQrSize(getActivity());
        QrEncoder encoder = null;
        try {
            encoder = new QrEncoder(getActivity(), args, qrSize, false);
        } catch (WriterException ex) {}
        return encoder;
    }

    /**
     * Writes the bitmap as a quality-90 JPEG to one fixed file in the cache's images folder,
     * replacing any earlier share. It returns a FileProvider content URI for that file, or null on
     * any failure.
     */
    private Uri saveShareFile(Bitmap img) {
        Uri imagePath;
        File imageFolder = new File(getActivity().getCacheDir(), "images");
        try {
            imageFolder.mkdirs();
            File file = new File(imageFolder, "shared_QR.jpg");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                img.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                stream.flush();
            }
            imagePath = FileProvider.getUriForFile(getActivity(), getResources().getString(R.string.file_provider_uri), file);
        } catch (Throwable ex) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + ex.getMessage());
            imagePath = null;
        }
        return imagePath;
    }

    /**
     * The read grant lets the receiving app open the cached file behind the content URI.
     */
    private void shareUri(Uri data) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, data);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType("image/jpeg");
        startActivity(share);
    }

    /**
     * Opens this app's system details screen in a new task kept out of history and recents; a null
     * activity or a failed start is ignored.
     */
    public static void openAppSettings(Activity activity) {
        if(activity == null) {
            return;
        }

        try {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + activity.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(i);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Code side length in pixels: seven eighths of the shorter screen edge, capped at 512. E.g. a
     * 720 by 1280 display gives 630, capped to 512, while a 480 wide one gives 420; without a
     * window manager 512 is used.
     */
    public static int getQrSize(Activity activity){
        int qrSize = 512;
        WindowManager manager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        if(manager != null) {
            Display d = manager.getDefaultDisplay();
            Point p = new Point();
            d.getSize(p);
            qrSize = Math.min(p.x, p.y) * 7 / 8;
            qrSize = Math.min(qrSize, 512);
        }
        return qrSize;
    }

    /**
     * Inserts a MediaStore image entry named by the current millisecond time and writes the bitmap
     * into it as a JPEG. On Android Q and later the entry goes under the Pictures subfolder and
     * stays pending until the finally block clears the flag. The returned value is only that
     * relative folder path.
     */
    private String saveToGallery(Bitmap bitmap) {
        String savedPath = Environment.DIRECTORY_PICTURES + File.separator + getResources().getString(R.string.dir_name);
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + "");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, savedPath);
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }

        ContentResolver resolver = requireActivity().getContentResolver();
        // insert can return null; then nothing is written, and the path is still returned.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

        try {
            if (uri != null) {
                try (OutputStream output = resolver.openOutputStream(uri)) {
                    if(output != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                    }
                }
            }
        } catch (IOException ex) {
            // the entry could not be written, so remove it again
            resolver.delete(uri, null, null);
        } catch (Throwable ex) {
            // any other failure, such as a missing permission, also removes the entry and reaches
            // the caller instead of the saved toast
            resolver.delete(uri, null, null);
            throw ex;
        } finally {
            if(uri != null) {
                try {
                    // Runs after failures too; clearing IS_PENDING publishes the entry, and any
                    // error here is ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        contentValues.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
                        resolver.update(uri, contentValues, null, null);
                    }
                    resolver.notifyChange(uri, null);
                } catch (Throwable ex){}
            }
        }

        return savedPath;
    }

    /**
     * Shares a cached copy of the bitmap; if that copy fails, the intent carries a null stream.
     */
    public void shareQr() {
        Uri uri = saveShareFile(qrBitmap);
        shareUri(uri);
        Analytics.getInstance().logEvent("created_qr_share");
    }

    /**
     * The toast shows the relative folder path; exceptions from saveToGallery reach the save
     * button's handler.
     */
    public void saveQr() {
        String storedLocation = saveToGallery(qrBitmap);
        Toast.makeText(getActivity(), storedLocation, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the first result is read, so results must be non-empty. On grant the export runs again
     * in saving mode with the format kept in exportCsv.
     */
    public void handlePermissionResult(int requestCode, int[] results) {
        if(results[0] == PackageManager.PERMISSION_GRANTED) {
            // Saves the export again once permission is granted.
            HistoryDatabase.export(getActivity(), true, getTitle(), dbId, exportCsv, 13, false, -1L, -1L, false, null, null);
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    /**
     * Routes action button clicks to the parent together with their action index.
     */
    public interface ActionListener {
        void onAction(View v, int index);
    }
}
