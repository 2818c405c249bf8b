/*
 * Drives the scanner screen's flows that do not use the camera, for one activity that most calls
 * cast to BarcodeCaptureActivity. onActivityResult receives gallery picks, decodeSampledBitmap
 * downsamples them and scanImageUri scans them, first with the ML Kit barcode scanner and, if that
 * throws, with BitmapDecoder. Each hit goes to showDecodedResult, which opens the result fragment.
 * Live batch results pass through postBulkResult and addBulkResult, which share processedKeys, the
 * timestamp range and the banner view with onBulkContainerClick and resetBulk.
 * onRequestPermissionsResult resumes the work each request code was waiting for and routes the
 * rest to whichever fragment is attached.
 */
package app.scan;

import app.barcode.BarcodeTypeFragment;
import app.barcode.QrDialogFragment;
import common.HistoryListener;
import common.ViewHelper;
import app.data.HistoryContract;
import database.HistoryDatabase;
import app.decode.BitmapDecoder;
import encoder.EncoderFactory;
import app.feedback.ScanFeedback;
import app.history.HistoryFragment;
import app.input.InputText;
import com.google.zxing.BarcodeFormat;
import model.HistoryItem;
import app.result.ScanRecord;
import app.prefs.Analytics;
import app.prefs.ResultFragment;
import util.Bundles;
import handler.ResultDisplayable;
import codescan.CodeScanFragment;
import vision.ScanResultTag;
import text.ResultText;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.google.zxing.Result;

import qr.code.scanner.qr.code.reader.R;

/**
 * Orchestrates QR/barcode scanning: decodes images from the gallery, shows the result screen,
 * the QR creation dialog and the bulk-scan banner, and dispatches permission results.
 */
public class ScanManager {

    /**
     * Uris to import. The storage-permission branch for request codes 15, 16 and 17 imports them
     * only when this is not null, and this class itself only reads the field.
     */
    public ArrayList<Uri> selectedUris = null;
    /**
     * Decoded values already counted in the current batch. Its size is the banner counter and the
     * count passed to the batch screen, and resetBulk empties it.
     */
    public ArrayList<String> processedKeys = new ArrayList<>();
    /**
     * Earliest and latest timestamps of the current batch, where -1 means no result yet.
     * onBulkContainerClick passes them to the batch screen as its range.
     */
    long minTimestamp = -1;
    long maxTimestamp = -1;
    /**
     * Set when the batch screen is opened from the banner. While it is true, new batch results
     * still update the banner but no longer make it visible, until resetBulk clears the flag.
     */
    boolean bulkOpened = false;
    /**
     * Style resources indexed by theme position: index 0 is AppTheme and indices 1 to 11 are the
     * numbered light variants in order.
     */
    public static final int[] themeStyles = new int[]{
        R.style.AppTheme,
        R.style.AppThemeLight1,
        R.style.AppThemeLight2,
        R.style.AppThemeLight3,
        R.style.AppThemeLight4,
        R.style.AppThemeLight5,
        R.style.AppThemeLight6,
        R.style.AppThemeLight7,
        R.style.AppThemeLight8,
        R.style.AppThemeLight9,
        R.style.AppThemeLight10,
        R.style.AppThemeLight11
    };
    /**
     * Uri whose read failed with a SecurityException, kept so that a grant for request code 12 can
     * rescan it; cleared once that rescan starts.
     */
    private Uri mPendingOpenExternalVal = null;
    private Activity activity;
    /**
     * Opened by postBulkResult before each batch insert, and built on the application context
     * rather than the activity.
     */
    HistoryDatabase bulkList;
    EncoderFactory encoderFactory;
    ViewGroup bulkContainer;
    SharedPreferences prefs;

    /**
     * Builds the encoder and batch database and looks up the banner view.
     */
    public ScanManager(Activity activity, SharedPreferences prefs) {
        this.activity = activity;
        encoderFactory = new EncoderFactory();
        bulkList = new HistoryDatabase(activity.getApplicationContext(), false);
        // findViewById only finds the banner once the activity's content view is set, so the
        // manager must be built after that; otherwise bulkContainer is null and every bulk method
        // fails.
        bulkContainer = activity.findViewById(R.id.bulk_scan_container);
        this.prefs = prefs;
    }

    // Maps the scanner's format bit flags to the app's format
    public static BarcodeFormat toFormat(Barcode barcode) {
        return switch (barcode.getFormat()) {
            case Barcode.FORMAT_DATA_MATRIX -> BarcodeFormat.DATA_MATRIX;
            case Barcode.FORMAT_QR_CODE -> BarcodeFormat.QR_CODE;
            case Barcode.FORMAT_UPC_A -> BarcodeFormat.UPC_A;
            case Barcode.FORMAT_UPC_E -> BarcodeFormat.UPC_E;
            case Barcode.FORMAT_EAN_8 -> BarcodeFormat.EAN_8;
            case Barcode.FORMAT_EAN_13 -> BarcodeFormat.EAN_13;
            case Barcode.FORMAT_ITF -> BarcodeFormat.ITF;
            case Barcode.FORMAT_CODE_39 -> BarcodeFormat.CODE_39;
            case Barcode.FORMAT_CODE_93 -> BarcodeFormat.CODE_93;
            case Barcode.FORMAT_CODE_128 -> BarcodeFormat.CODE_128;
            case Barcode.FORMAT_CODABAR -> BarcodeFormat.CODABAR;
            case Barcode.FORMAT_AZTEC -> BarcodeFormat.AZTEC;
            case Barcode.FORMAT_PDF417 -> BarcodeFormat.PDF_417;
            // Any format not listed above, such as FORMAT_UNKNOWN, is reported as QR_CODE instead
            // of failing.
            default -> BarcodeFormat.QR_CODE;
        };
    }

    /**
     * Opens the batch screen with the current batch's time range and count, then hides the banner;
     * bulkOpened keeps it hidden for later results.
     */
    private void onBulkContainerClick(View _v) {
        bulkOpened = true;
        ((BarcodeCaptureActivity) activity).showBatchFragment(minTimestamp, maxTimestamp, processedKeys.size(), false);
        if (bulkContainer.getVisibility() == View.VISIBLE) {
            bulkContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Loads one history row by id and opens it on the result screen. Returns false only when the
     * resolver gives no cursor; a missing row still returns true and shows nothing.
     */
    public boolean showHistoryItem(BarcodeCaptureActivity activity,
                                   int id,
                                   boolean isFavorite) {

        // Values are read by column position, so the first five columns of PROJECTION must line up
        // with contents, display contents, format, timestamp and titles as read below.
        final Cursor data = activity.getContentResolver().query(HistoryContract.CONTENT_URI, HistoryDatabase.PROJECTION,
                "id =? ", new String[]{id + ""}, "timestamp DESC");
        if (data != null) {
            if (data.moveToFirst()) {

                String contents = data.getString(0);
                String displayContents = data.getString(1);
                String format = data.getString(2);
                long timestamp = data.getLong(3);
                String titles = data.getString(4);
                // The stored format must be the exact name of a BarcodeFormat constant; valueOf
                // throws IllegalArgumentException for anything else, and nothing here catches it.
                HistoryItem result = new HistoryItem(contents, null, BarcodeFormat.valueOf(format), timestamp);
                // Only rows that ScanRecord turns into a non-null result are shown.
                if (new ScanRecord(result, displayContents, titles).getResult() != null) {
                    // linkHandled is reset before each new result screen, the same way
                    // showDecodedResult does it.
                    activity.linkHandled = false;
                    Fragment fragment = ResultFragment.newInstance(result, null, true,
                            isFavorite, result.getTimestamp(), id);
                    if (fragment != null) {
                        activity.showFragment(fragment, "MainResultFragment", false, false);
                    }
                }

            }
            // The cursor is closed whether or not a row was found.
            data.close();

        } else return false;
        return true;
    }


    /**
     * Only a successful pick with request code 16, the code launchGalleryPicker uses, is handled;
     * cancelled picks and other codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            // gallery pick request
            if (requestCode == 16) {
                // The image is scanned without force, so a storage SecurityException can still
                // lead to the permission request.
                Uri uri = intent.getData();

                scanImageUri(activity, uri, false, null);
            }

        }
    }

    /**
     * Opens a new result screen for a decoded image. A failed decode does nothing here; the only
     * feedback then comes from scanImageUri's toasts and its onNothingFound runnable.
     */
    void showDecodedResult(BarcodeCaptureActivity activity, boolean success, HistoryItem result, Bitmap image) {
        if (success) {
            if (activity.toolbarController != null) {
                activity.toolbarController.isDrawerOpen();
            }

            activity.linkHandled = false;
            // Passes -1 as the id and false for both flags, where showHistoryItem passes true and
            // the real row id.
            Fragment fragment = ResultFragment.newInstance(result, image, false, false,
                    result.getTimestamp(), -1);
            activity.showFragment(fragment, "MainResultFragment", true, false);


        }


    }

    /**
     * Opens the QR dialog for the given type. Type 0 prefills it with the text from InputText;
     * every other type gets null content.
     */
    public void showDialogFragment(int type, int id, boolean isFavorite) {
        String content = null;
        if (type == 0) {

            CharSequence data = InputText.read(activity);
            if (data != null) {

                content = data.toString();
            }

        }

        // newInstance may return null, so showFragment is called only when an instance comes back.
        QrDialogFragment dialog = QrDialogFragment.newInstance((BarcodeCaptureActivity) activity, type,
                activity.getResources().getColor(R.color.colorPrimary), id,
                isFavorite, content, new HistoryListener<Boolean>() {
                    @Override
                    public void onResult(Boolean value) {
                        // A true result reloads this history item through showHistoryItem, but
                        // only while the result screen is still attached.
                        if (value) {

                            ResultFragment fragment = (ResultFragment) ((BarcodeCaptureActivity) activity).getSupportFragmentManager().findFragmentByTag("MainResultFragment");

                            // previousTag must also equal MainResultFragment, so a result fragment
                            // that exists but was not the last screen shown is left alone.
                            if (fragment != null && fragment.isAdded() && !fragment.isDetached() && "MainResultFragment".equals(((BarcodeCaptureActivity) activity).previousTag)) {
                                showHistoryItem(((BarcodeCaptureActivity) activity), id, isFavorite);
                            }
                        }
                    }
                });
        if (dialog != null) {

            ((BarcodeCaptureActivity) activity).showFragment(dialog, QrDialogFragment.TAG, true, false);
        }

    }

    public void showCreateScreen(boolean myContact) {

        // With myContact true, the QR dialog opens as type 10. Otherwise the barcode type picker
        // is shown, so the MY_QR_KEY branch of the tag never applies here.
        if (myContact) {
            showDialogFragment(10, -1, false);
        } else {
            Fragment fragment = BarcodeTypeFragment.newInstance(true, activity.getResources().getColor(R.color.colorPrimary));
            ((BarcodeCaptureActivity) activity).showFragment(fragment, myContact ? QrDialogFragment.MY_QR_KEY : BarcodeTypeFragment.TAG, true, false);
        }

    }

    /**
     * Opens the QR dialog prefilled with queryText, using type -1, id -1, not favorite and no
     * result listener.
     */
    public void showTextResult(String queryText) {

        QrDialogFragment fragment = QrDialogFragment.newInstance((FragmentActivity) activity, -1,
                activity.getResources().getColor(R.color.colorPrimary), -1, false,
                queryText, null);

        // newInstance shows the dialog itself and returns null; with no screen on the back stack,
        // the create screen is shown behind it so the activity is not left empty.
        if (fragment != null) {

            ((BarcodeCaptureActivity) activity).showFragment(fragment, QrDialogFragment.TAG, true, false);
        } else if (((BarcodeCaptureActivity) activity).fragmentsByTag == null
                || ((BarcodeCaptureActivity) activity).fragmentsByTag.size() == 0) {
            showCreateScreen(false);
        }

    }

    public void dispatchPermissionResult(int requestCode, int[] grantResults) {
        // The lookup checks the history, favorites and batch lists in turn. If none is attached,
        // the result goes to the result screen and then to the QR dialog, if one is open.
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
        if (fragment == null || fragment.isDetached()) {
            fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG_FAVORITES);
            if (fragment == null || fragment.isDetached()) {
                fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG_BATCH);
            }
        }
        if (fragment != null && !fragment.isDetached()) {

            ((HistoryFragment) fragment).exportAfterPermission(requestCode, grantResults);
        } else {
            fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("MainResultFragment");
            if (fragment != null && !fragment.isDetached()) {
                ((ResultFragment) fragment).onPermissionGranted(requestCode, grantResults);
            } else {
                fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(QrDialogFragment.TAG);
                // The dialog is only checked for null, unlike the other lookups; if no fragment
                // matches at all, the result goes nowhere.
                if (fragment != null)
                    ((QrDialogFragment) fragment).onRequestPermissionsResult(requestCode, grantResults);
            }

        }
    }


    /**
     * Returns whatever the attached QR dialog's dismissResult reports, or false when no dialog is
     * attached.
     */
    public boolean dismissDialogResult() {

        QrDialogFragment qrDialogFragment = (QrDialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(QrDialogFragment.TAG);
        if (qrDialogFragment != null) {
            return qrDialogFragment.dismissResult();
        }
        return false;
    }

    /**
     * Returns true for request codes 12 to 17 and false for any other code. The activity parameter
     * hides the field and the branches mix the two, so both must be the same activity.
     */
    public boolean onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        if (requestCode == 12) {
            // An empty grantResults array, which Android delivers when a request is cancelled, is
            // treated as a denial.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Analytics.getInstance().logEvent("permission",
                        "type", "read_storage_scan", "action", "granted");

                if (mPendingOpenExternalVal != null) {
                    // force is true here, so another SecurityException for the same uri does not
                    // request the permission again.
                    scanImageUri(this.activity, mPendingOpenExternalVal, true, null);
                    mPendingOpenExternalVal = null;
                }
            } else {
                Analytics.getInstance().logEvent("permission",
                        "type", "read_storage_scan", "action", "denied");
            }
            return true;
        } else if (requestCode == 13) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Analytics.getInstance().logEvent("permission",
                        "type", "write_export_qr_data", "action", "granted");

            } else {
                Analytics.getInstance().logEvent("permission",
                        "type", "write_export_qr_data", "action", "denied");
            }
            ((BarcodeCaptureActivity) activity).handleIntent(activity.getIntent(), new Runnable() {
                @Override
                public void run() {
                    ((BarcodeCaptureActivity) activity).startCamera();
                }
            });
            // Whatever the outcome, the activity's intent is handled again with a runnable that
            // starts the camera. The result is then forwarded to the attached history, result or
            // QR dialog fragment.
            this.dispatchPermissionResult(requestCode, grantResults);
            return true;
        } else if (requestCode == 14) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Analytics.getInstance().logEvent("permission",
                        "type", "write_created_qr", "action", "granted");
                // A grant for code 14 makes the open QR dialog save its current code; a denial is
                // only logged.
                QrDialogFragment qrDialogFragment = (QrDialogFragment) ((FragmentActivity) this.activity).getSupportFragmentManager().findFragmentByTag(QrDialogFragment.TAG);
                if (qrDialogFragment != null) {
                    qrDialogFragment.saveCurrent();
                }
            } else {
                Analytics.getInstance().logEvent("permission",
                        "type", "write_created_qr", "action", "denied");
            }
            return true;
        } else if (requestCode == 15 || requestCode == 17 || requestCode == 16) {
            // Codes 15, 16 and 17 share the storage-read permission; if selectedUris is null, even
            // a grant is logged as denied and nothing is imported.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && this.selectedUris != null) {
                Analytics.getInstance().logEvent("permission",
                        "type", "external_storage_read", "action", "granted");
                // Code 17 passes true as the fifth argument, while 15 and 16 pass false; the
                // runnable chooses which screen to refresh.
                HistoryDatabase.importUris(activity, selectedUris, true, requestCode, requestCode == 17, new Runnable() {
                    @Override
                    public void run() {
                        // For codes 15 and 17 the history screen is reloaded if it is attached;
                        // otherwise the batch screen is opened and reloaded. For code 16 the batch
                        // screen is only opened.
                        if (requestCode == 15 || requestCode == 17) {
                            HistoryFragment fragment = ((HistoryFragment) ((BarcodeCaptureActivity) ScanManager.this.activity).getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG));

                            if (fragment != null && fragment.isAdded()) {
                                fragment.reloadHistory();
                            } else {

                                ((BarcodeCaptureActivity) ScanManager.this.activity).showBatchFragment(-1, -1, -1, false).reloadHistory();
                            }

                        } else ((BarcodeCaptureActivity) activity).showBatchFragment(-1, -1, -1, false);


                    }
                });
            } else {
                Analytics.getInstance().logEvent("permission",
                        "type", "external_storage_read", "action", "denied");
            }
            return true;
        }
        // Any other request code is left to the caller.
        return false;
    }

    /**
     * Any failure to start the picker, such as no app handling ACTION_PICK, is swallowed and the
     * current screen stays as it is.
     */
    public void openGallery() {
        try {
            launchGalleryPicker(activity);
        } catch (Throwable e) {
        }
    }

    /**
     * Opens the batch database on the calling thread, then posts the filter, insert and banner
     * update to the UI thread, because addBulkResult touches views.
     */
    public void postBulkResult(ScanFeedback feedback, HistoryItem result, String valueToAdd, String screenTag, Fragment fragment) {
        bulkList.open();

        activity.runOnUiThread(() -> addBulkResult(valueToAdd, fragment, screenTag, result, feedback));
    }

    private void addBulkResult(String valueToAdd, Fragment fragment, String screenTag, HistoryItem result, ScanFeedback feedback) {
        // Values already counted in this batch are dropped, and so are results whose fragment is
        // gone or whose screen tag matches neither the current tag nor the scanner tag. This keeps
        // late callbacks from a previous batch out of the counter.
        if (processedKeys.contains(valueToAdd) || fragment == null || !fragment.isAdded() || fragment.isDetached() ||
                !(ScanResultTag.getTag().equals(screenTag) || CodeScanFragment.TAG.equals(screenTag))) {
            return;
        }
        // The value is recorded before the insert, so another callback with the same value is
        // rejected from here on.
        processedKeys.add(valueToAdd);
        ResultDisplayable displayable = Bundles.create(activity, result);
        // The scan time is replaced by the current time, so minTimestamp is usually the first
        // accepted result and maxTimestamp the latest. Example: results accepted at 1000 and 1500
        // give the range 1000 to 1500.
        result.setTimestamp(System.currentTimeMillis());
        if (minTimestamp == -1 || minTimestamp > result.getTimestamp()) {
            minTimestamp = result.getTimestamp();
        }

        if (maxTimestamp == -1 || maxTimestamp < result.getTimestamp()) {
            maxTimestamp = result.getTimestamp();
        }


        bulkList.insert(activity, result, displayable);
        // The banner appears for the first accepted result and again after resetBulk, but not
        // while bulkOpened is set.
        if (bulkContainer.getVisibility() != View.VISIBLE && !bulkOpened) {

            ViewHelper.showView(bulkContainer);
        }

        // The click listener is set again on every result, and each call replaces the previous
        // one.
        bulkContainer.setOnClickListener(this::onBulkContainerClick);
        ImageView imageView = bulkContainer.findViewById(R.id.bulk_type_icon);
        TextView bulkType = bulkContainer.findViewById(R.id.bulk_type_text_view);
        TextView bulkDescription = bulkContainer.findViewById(R.id.bulk_desc);
        TextView counter = bulkContainer.findViewById(R.id.bulk_text_counter);
        // The counter shows the number of distinct values in the batch; for example, three
        // different codes show 3 and a repeat of one still shows 3.
        counter.setText(activity.getResources().getString(R.string.result_date_count, processedKeys.size()));
        // The icon, title and description always show the most recently accepted result.
        imageView.setImageResource(displayable.getIconRes());
        bulkType.setText(displayable.getTitleRes());
        bulkDescription.setText(displayable.getContents());
        // Feedback runs only for accepted results, so duplicates and stale callbacks produce none.
        feedback.perform(prefs, activity);
    }

    /**
     * Starts a new batch: empties the value list and timestamp range, lets the banner appear again
     * and hides it for now.
     */
    public void resetBulk() {
        minTimestamp = -1;
        maxTimestamp = -1;
        processedKeys.clear();
        bulkOpened = false;

        if (bulkContainer.getVisibility() == View.VISIBLE) {
            bulkContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes in two passes over two streams because the bounds pass consumes the first stream.
     * Returns null if opening or reading a stream throws IOException.
     */
    public Bitmap decodeSampledBitmap(Activity activity, Uri uri, int maxWidth, int maxHeight) {

        // Decode image size
        try (BufferedInputStream tmpStream = new BufferedInputStream(activity.getContentResolver().openInputStream(uri));
             InputStream stream = activity.getContentResolver().openInputStream(uri)) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(tmpStream, null, options);

            int srcWidth = options.outWidth;
            int srcHeight = options.outHeight;
            float scale = 1;
            if (maxWidth > 0 || maxHeight > 0) {

                // Integer division gives the sample factor. Example: a 3000 by 2000 image with
                // limits 1200 and 1200 gives max(2, 1) = 2; an image smaller than both limits
                // gives 0, which BitmapFactory treats as 1.
                scale = Math.max(srcWidth / maxWidth, srcHeight / maxHeight);
            }
            options.inJustDecodeBounds = false;
            // BitmapFactory rounds inSampleSize down to a power of two, so a factor of 3 decodes
            // at half size.
            options.inSampleSize = (int) scale;
            options.inPurgeable = true;

            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Scans the image at uri and reports hits through showDecodedResult. force true skips the
     * permission request after a SecurityException, and onNothingFound runs when the failure
     * listener or the fallback finds nothing.
     */
    public void scanImageUri(final Activity activity, Uri uri, boolean force, Runnable onNothingFound) {
        final ScanCallback scanResult = new ScanCallback() {
            @Override
            public void onScanComplete(boolean success, HistoryItem result, Bitmap bitmap, float extraScale) {
                showDecodedResult((BarcodeCaptureActivity) activity, success, result, bitmap);

                if (!success && onNothingFound != null) {
                    onNothingFound.run();
                }
            }
        };
        final Bitmap bitmap;
        try {
            // Downsampled against a 1200 by 1200 limit. The result can still be larger: a
            // 3000-pixel-wide image decodes at 1500.
            bitmap = decodeSampledBitmap(activity, uri, 1200, 1200);

        } catch (SecurityException e) {

            // The uri is remembered even when no request is made, so a later grant for code 12 can
            // rescan it.
            mPendingOpenExternalVal = uri;
            if (!force
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The permission is requested when Android asks for a rationale or when the stored
                // flag is still at its default of true. The flag is set to false right after, so
                // later denials without a rationale are not asked again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        || activity
                        .getSharedPreferences("adafs", Context.MODE_PRIVATE)
                        .getBoolean("fadasd", true)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            12);
                    activity
                            .getSharedPreferences("adafs", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("fadasd", false)
                            .apply();
                }
            }
            // Every SecurityException path returns without scanning; the scan resumes only through
            // a grant for code 12. Any other throwable below also ends the scan silently.
            return;
        } catch (Throwable e) {
            e.getMessage();
            return;
        }

        try {

            // A new scanner client is made for each image and closed on each listener path.
            BarcodeScanner scanner = BarcodeScanning.getClient();
            final BarcodeScanner ml = scanner;
            // Processing is asynchronous, so this method returns before either listener runs.
            scanner.process(InputImage.fromBitmap(bitmap, 0)).addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                @Override
                public void onSuccess(List<Barcode> values) {
                    try {
                        if (values != null && values.size() > 0) {
                            // Only the first barcode found is used; any other codes in the image
                            // are ignored.
                            Barcode value = values.get(0);

                            String queryText = ResultText.toText(value);
                            HistoryItem c = new HistoryItem(queryText, null, ScanManager.toFormat(value));
                            if (scanResult != null) {
                                scanResult.onScanComplete(true, c, bitmap, 1);
                            }
                            if (ml != null) {
                                ml.close();
                            }
                        } else {

                            // When no barcodes are found, a toast is shown, but neither
                            // showDecodedResult nor onNothingFound runs on this path.
                            Toast.makeText(activity, R.string.storage_scan_error, Toast.LENGTH_LONG).show();
                            if (ml != null) {
                                ml.close();
                            }
                        }
                    } catch (Throwable e) {
                    }
                }

            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    try {
                        Toast.makeText(activity, R.string.storage_scan_error, Toast.LENGTH_LONG).show();
                        // Reporting success false makes showDecodedResult do nothing and runs
                        // onNothingFound.
                        scanResult.onScanComplete(false, null, null, 0);
                        if (ml != null) {
                            ml.close();
                        }
                    } catch (Throwable e2) {

                    }
                }
            });

        } catch (Throwable e) {
            // Fallback used when creating the ML Kit client or starting processing throws: the
            // same bitmap goes to BitmapDecoder, which answers through onNotFound or onDecoded.
            try {

                new BitmapDecoder(new BitmapDecoder.Callback() {
                    @Override
                    public void onNotFound() {
                        if (scanResult != null) {
                            scanResult.onScanComplete(false, null, null, 0);
                            Toast.makeText(activity, R.string.storage_scan_error, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onDecoded(Result results, Bitmap preview, float scaleBetweenImageViewAndBitmap) {
                        if (scanResult != null) {
                            String queryText = ResultText.fromZxingResult(results);
                            HistoryItem c = new HistoryItem(queryText, null, results.getBarcodeFormat());

                            // Passes on BitmapDecoder's preview and scale, whereas the ML Kit path
                            // passes the original bitmap and 1.
                            scanResult.onScanComplete(true, c, preview, scaleBetweenImageViewAndBitmap);
                        }
                    }

                }, bitmap);
            } catch (Throwable e2) {

                // If the fallback also throws, only the toast is shown and no callback runs.
                Toast.makeText(activity, R.string.storage_scan_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hides the soft keyboard as soon as the drawer starts sliding; the other drawer events do
     * nothing.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            // A focused view is needed because the keyboard is hidden using its window token.
            if (activity != null && activity.getCurrentFocus() != null) {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                } catch (Throwable e) {
                }
            }
        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {


        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };

    /**
     * Logs the gallery event and starts the system image picker; the pick comes back through
     * onActivityResult under request code 16.
     */
    void launchGalleryPicker(Activity activity) {
        Analytics.getInstance().logEvent("scan_gallery");
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                16);
    }

    /**
     * Result of one image scan. extraScale is BitmapDecoder's scale between the image view and the
     * bitmap, 1 on the ML Kit path and 0 on failure.
     */
    public interface ScanCallback {
        void onScanComplete(boolean success, HistoryItem result, Bitmap bitmap, float extraScale);
    }

}
