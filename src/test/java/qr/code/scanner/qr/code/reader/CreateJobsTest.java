/*
 * Robolectric tests of creating codes. Each test starts the app, opens a form from the create tab
 * or onTypeSelected, fills it in QrDialogFragment and encodes it. The helpers look views up inside
 * the dialog registered under QrDialogFragment.TAG, so they work only while that dialog is
 * showing. Results are checked three ways: by decoding the shown bitmap with ZXing, by reading the
 * saved history row through HistoryDatabase, and by reading the dialog's texts and button
 * visibilities.
 */
package qr.code.scanner.qr.code.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import app.barcode.BarcodeTypeFragment;
import app.barcode.QrDialogFragment;
import app.barcode.ResultFragment;
import app.data.HistoryContract;
import database.HistoryDatabase;
import model.HistoryItem;

/** The create tab, the create dialog and the created-code view. */
@RunWith(RobolectricTestRunner.class)
public class CreateJobsTest {
    /**
     * Set by tapTile or by the test itself; every helper reads its views through this activity.
     */
    private BarcodeCaptureActivity activity;

    /** Starts the app, opens the create tab and taps tile (-1: only opens the tab). */
    private ViewGroup tapTile(int tile) {
        // Each call starts a fresh activity, so a second tapTile within one test would replace the
        // first activity.
        activity = AppRunner.start();
        activity.findViewById(R.id.nav_create).performClick();
        AppRunner.idle();
        // type_list is a plain ViewGroup whose children are the tiles, so tile is a child
        // position.
        ViewGroup tiles = activity.getSupportFragmentManager()
                .findFragmentByTag(BarcodeTypeFragment.TAG).requireView().findViewById(R.id.type_list);
        if (tile >= 0) {
            tiles.getChildAt(tile).performClick();
            AppRunner.idle();
        }
        return tiles;
    }

    private QrDialogFragment dialog() {
        return (QrDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(QrDialogFragment.TAG);
    }

    private View view(int id) {
        return dialog().requireDialog().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        AppRunner.idle();
    }

    private void encode(int field, String value) {
        ((TextView) view(field)).setText(value);
        click(R.id.dialog_encode_button);
    }

    private int createdId() {
        // The ResultFragment in the dialog's result_host holds the history id of the row it shows.
        // It exists only after a successful encode, so call this only after one.
        return ((ResultFragment) dialog().getChildFragmentManager().findFragmentById(R.id.result_host)).dbId;
    }

    /** Column i of history row id, or null when the row is gone. */
    private String column(int id, int i) {
        // The tests read column 0 as the text, 2 as the format, 5 as the favorite flag and 8 as
        // the name, as their assertions show.
        try (Cursor cursor = HistoryDatabase.findById(activity, id)) {
            return cursor.moveToFirst() ? cursor.getString(i) : null;
        }
    }

    private Result decodeShown() throws Exception {
        // Reads the bitmap set on qr_image; the cast fails unless the drawable is a
        // BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view(R.id.qr_image)).getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // With stride w, getPixels copies the whole w by h image into one ARGB array, row after
        // row.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // No hints are passed, so the reader tries every format it supports, and the result
        // reports which barcode format was drawn.
        return new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
    }

    @Test
    public void aTileOpensItsFormAndEncodeShowsTheCodeSavedToHistory() throws Exception {
        ViewGroup tiles = tapTile(1);
        assertEquals(22, tiles.getChildCount());
        assertEquals("Wi-Fi", ((TextView) tiles.getChildAt(9).findViewById(R.id.title)).getText());
        assertEquals("EAN_8", ((TextView) tiles.getChildAt(10).findViewById(R.id.title)).getText());
        assertEquals("URL", text(R.id.dialog_title_text));
        assertEquals(R.drawable.ic_type_url,
                shadowOf(((ImageView) view(R.id.dialog_icon_view)).getDrawable()).getCreatedFromResId());
        // Encoding the empty form shows the encode_error toast and keeps share hidden, since
        // nothing was created.
        click(R.id.dialog_encode_button);
        assertEquals(activity.getString(R.string.encode_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.dialog_share_button).getVisibility());

        // A valid encode switches the dialog to its result state: share, save and ok appear, and
        // encode hides.
        encode(R.id.encoder_text, "https://example.com/a");
        assertEquals("https://example.com/a", decodeShown().getText());
        for (int id : new int[]{R.id.dialog_share_button, R.id.dialog_save_button, R.id.dialog_ok_button}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals(View.GONE, view(R.id.dialog_encode_button).getVisibility());
        // The row keeps the encoded text, which reopening it parses
        assertEquals("https://example.com/a", column(createdId(), 0));
        assertEquals("URL", text(R.id.title_text));
    }

    @Test
    public void theCreatedCodeViewFavoritesRenamesSharesSavesGoesBackAndDeletes() throws Exception {
        tapTile(2);
        encode(R.id.encoder_text, "hello");
        int id = createdId();
        // The favorite button toggles, so the favorite column goes to 1 and then back to 0.
        click(R.id.favorite_button);
        assertEquals("1", column(id, 5));
        click(R.id.favorite_button);
        assertEquals("0", column(id, 5));

        // A blank name stores null in the name column, and Mine is stored as given; the title then
        // shows the stored name.
        for (String name : new String[]{"  ", "Mine"}) {
            click(R.id.edit_button);
            AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
            ((TextView) rename.findViewById(R.id.name)).setText(name);
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRunner.idle();
            assertEquals(name.equals("Mine") ? "Mine" : null, column(id, 8));
        }
        assertEquals("Mine", text(R.id.title_text));

        // Share writes the code image to images/shared_QR.jpg in the cache dir and sends a URI
        // under the FileProvider authority.
        click(R.id.share_button);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.file_provider_uri),
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertTrue(new File(activity.getCacheDir(), "images/shared_QR.jpg").length() > 0);

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The gallery's first row: Robolectric numbers rows of a provider it doesn't have from 1
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        click(R.id.save_button);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the bytes written to the gallery row
        // must be a JPEG.
        assertEquals((byte) 0xFF, saved.toByteArray()[0]);
        assertEquals((byte) 0xD8, saved.toByteArray()[1]);

        // Back (action 3) shows the form again and the row stays; encoding again rewrites it
        click(R.id.qr_button);
        click(R.id.contact_button);
        assertEquals(View.VISIBLE, view(R.id.encode_layout).getVisibility());
        assertEquals("hello", text(R.id.encoder_text));
        encode(R.id.encoder_text, "hello again");
        // Re-encoding after Back updates the same row instead of inserting a new one.
        assertEquals(id, createdId());
        assertEquals("hello again", column(id, 0));

        // Delete (action 0) removes the row and shows the form
        click(R.id.browser_button);
        assertNull(column(id, 0));
        assertEquals(View.VISIBLE, view(R.id.dialog_encode_button).getVisibility());
    }

    @Test
    public void aBarcodeFormatTileCreatesThatBarcode() throws Exception {
        tapTile(11);
        assertEquals("EAN_13", text(R.id.dialog_title_text));
        // This 13-digit value is rejected because its last digit 8 does not match the EAN check
        // digit. For 590123412345 the odd positions sum to 17 and the even ones to 22, and 17 + 3
        // × 22 = 83, so the check digit is 7.
        encode(R.id.encoder_text, "5901234123458");
        assertEquals(activity.getString(R.string.encode_error_custom), ShadowToast.getTextOfLatestToast());
        encode(R.id.encoder_text, "590123412345");
        Result result = decodeShown();
        assertEquals(BarcodeFormat.EAN_13, result.getBarcodeFormat());
        assertEquals("5901234123457", result.getText());
        assertEquals("EAN_13", column(createdId(), 2));
        // The row and the shown contents hold the check digit the writer added
        assertEquals("5901234123457", column(createdId(), 0));
        assertEquals("5901234123457", text(R.id.contents_text));
        // An EAN-13 starting with 0 keeps its 13 digits (it isn't read back as a UPC-A)
        click(R.id.qr_button);
        click(R.id.contact_button);
        // Check digit: the odd positions 0,3,0,0,9,4 sum to 16 and the even ones 0,6,0,2,1,5 sum
        // to 14, and 16 + 3 × 14 = 58, so the writer appends 2.
        encode(R.id.encoder_text, "003600029145");
        assertEquals("0036000291452", column(createdId(), 0));
    }

    @Test
    public void myContactKeepsItsOneHistoryRow() throws Exception {
        activity = AppRunner.start();
        // Opens the form by type index straight from the activity, without going through the
        // create tab.
        activity.onTypeSelected(10, -1, false);
        AppRunner.idle();
        ((TextView) view(R.id.encoder_contact_phone)).setText("+15550100");
        encode(R.id.encoder_contact_name, "Ann Lee");
        int id = createdId();
        String card = decodeShown().getText();
        // OK closes the dialog, so its fragment is no longer found.
        click(R.id.dialog_ok_button);
        assertNull(dialog());

        // The next opening shows the stored contact's code in the same row
        activity.onTypeSelected(10, -1, false);
        AppRunner.idle();
        assertEquals(id, createdId());
        assertEquals(card, decodeShown().getText());
        // Querying the whole provider shows that the second opening added no row: there is one row
        // in total.
        try (Cursor all = activity.getContentResolver().query(HistoryContract.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, all.getCount());
        }
        // Back (action 3) shows the form with the stored contact
        click(R.id.qr_button);
        click(R.id.contact_button);
        assertEquals("Ann Lee", text(R.id.encoder_contact_name));
        // An edit is written to the same row
        ((TextView) view(R.id.encoder_contact_phone)).setText("+15550199");
        encode(R.id.encoder_contact_name, "Ann Lee");
        assertEquals(id, createdId());
        // The stored text must now contain the edited phone number.
        assertTrue(column(id, 0).contains("+15550199"));
    }

    @Test
    public void aHistoryRowsCreateOpensTheDialogWithThatItem() {
        activity = AppRunner.start();
        // An all-day event with DATE values; the create form is expected to show its start as
        // 2025-03-01.
        String event = "BEGIN:VEVENT\nSUMMARY:Team lunch\nDTSTART;VALUE=DATE:20250301\n"
                + "DTEND;VALUE=DATE:20250302\nLOCATION:Cafe\nEND:VEVENT";
        // The event is saved straight to the database before the history tab opens, so the list
        // loads it.
        new HistoryDatabase(activity, false).insert(activity,
                new HistoryItem(event, null, BarcodeFormat.QR_CODE, 1000L), event, true);
        activity.findViewById(R.id.nav_history).performClick();
        View menu = null;
        // The list binds rows after its data loads, so the main looper is advanced 100 ms at a
        // time, up to 50 times, until a row with history_text appears. Day headers lack that view
        // and are skipped.
        for (int i = 0; i < 50 && menu == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecyclerView list = activity.findViewById(R.id.list);
            for (int c = 0; c < list.getChildCount() && menu == null; c++) {
                if (list.getChildAt(c).findViewById(R.id.history_text) != null) {
                    menu = list.getChildAt(c).findViewById(R.id.history_menu);
                }
            }
        }
        menu.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView options = popup.getContentView().findViewById(R.id.rv_options);
        // The popup content is measured and laid out here so the options list creates its children
        // before one is clicked.
        options.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        options.layout(0, 0, options.getMeasuredWidth(), options.getMeasuredHeight());
        // Option 5 is the create entry. It opens QrDialogFragment filled from the row's parsed
        // event and dismisses the popup.
        options.getChildAt(5).performClick();
        AppRunner.idle();

        assertEquals("Calendar", text(R.id.dialog_title_text));
        assertEquals("Team lunch", text(R.id.encoder_event_title));
        assertEquals("2025-03-01", text(R.id.encoder_event_start));
        assertEquals("Cafe", text(R.id.encoder_event_location));
        assertFalse(popup.isShowing());
    }
}
