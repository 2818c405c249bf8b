/*
 * Drives the result screen of BarcodeCaptureActivity under Robolectric, opened in one of two ways.
 * One way stores a HistoryItem through HistoryDatabase and calls showResult with its row id; the
 * other shows a fresh ResultFragment under the tag "MainResultFragment". Any preferences the
 * screen depends on are committed through AppPreferences before it opens. Each test then clicks
 * views and reads back the outcome: TextViews via text, result buttons by label via button,
 * started intents from the shadow activity, the clipboard, and stored history values via column.
 * Options in popup lists are picked with choose.
 */
package qr.code.scanner.qr.code.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.zxing.BarcodeFormat;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.barcode.QrDialogFragment;
import app.data.HistoryContract;
import app.prefs.ResultFragment;
import common.AppPreferences;
import database.HistoryDatabase;
import model.HistoryItem;
import util.Bundles;

/**
 * The result screen, opened from history and as a fresh scan.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {

    /**
     * Gives the item a fixed timestamp so the time text contains a known year, which
     * historyPhoneShowsDetailsAndDials checks. The item is stored first, so the screen has a real
     * row that rename, favourite, delete and export act on.
     */
    private static BarcodeCaptureActivity openFromHistory(String text, BarcodeFormat format) {
        BarcodeCaptureActivity activity = AppRunner.start();
        HistoryItem item = new HistoryItem(text, null, format, 1700000000000L);
        // insert returns the new row id. That id reloads the stored item and is also handed to
        // showResult, so the screen shows the database's copy tied to that row.
        int id = new HistoryDatabase(activity, false).insert(activity, item, Bundles.create(activity, item));
        activity.showResult(HistoryDatabase.getItem(activity, id), false, id);
        AppRunner.idle();
        return activity;
    }

    /**
     * Starts a new activity first; the overload below takes one that is already running.
     */
    private static BarcodeCaptureActivity openScan(String text, BarcodeFormat format) {
        return openScan(AppRunner.start(), text, format);
    }

    /**
     * Takes an activity that is already running, so a test can configure it first;
     * productShowsCountryAndUsesCustomActionAndEngine adds a custom action this way. The item is
     * built without a timestamp and no database row is inserted here.
     */
    private static BarcodeCaptureActivity openScan(BarcodeCaptureActivity activity, String text, BarcodeFormat format) {
        activity.showFragment(ResultFragment.newInstance(new HistoryItem(text, null, format), null,
                false, false, System.currentTimeMillis(), -1), "MainResultFragment", true, false);
        AppRunner.idle();
        return activity;
    }

    /**
     * Casts whatever view has this id to TextView. It throws if the id is missing from the current
     * layout.
     */
    private static String text(BarcodeCaptureActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void historyPhoneShowsDetailsAndDials() {
        BarcodeCaptureActivity activity = openFromHistory("tel:+15551234", BarcodeFormat.QR_CODE);
        // The contents view shows the number without the tel: scheme, while the dial intent
        // checked below keeps the full URI.
        assertEquals("+15551234", text(activity, R.id.contents_text_view));
        assertEquals(activity.getString(R.string.title_result_tel), text(activity, R.id.history_type_text_view));
        assertEquals("QR_CODE, ", text(activity, R.id.format_text_view));
        // getCreatedFromResId on the drawable's shadow reports which resource the icon was built
        // from, so the phone icon can be identified without comparing pixels.
        assertEquals(R.drawable.icon_phone, shadowOf(((ImageView) activity.findViewById(R.id.history_type_icon)).getDrawable()).getCreatedFromResId());
        assertTrue(text(activity, R.id.time_text_view).contains("2023"));
        button(activity, activity.getString(R.string.result_button_dial)).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15551234", dial.getDataString());
    }

    @Test
    public void productShowsCountryAndUsesCustomActionAndEngine() {
        AppPreferences.get(RuntimeEnvironment.getApplication()).edit()
                .putInt("g_preferences_search_engine_selection", 4)
                .putString("g_preferences_search_engine_custom_string", "https://s.test/?q={code}").commit();
        BarcodeCaptureActivity activity = AppRunner.start();
        // The helper opens the custom action dialog with a name, a URL template and type 4. The
        // checkbox and OK clicks then confirm it before the product is scanned in the same
        // activity.
        Dialog action = AppRunner.customAction(activity, "Find", "https://find.test/?q={code}", 4); // products
        action.findViewById(R.id.checkbox).performClick();
        action.findViewById(R.id.ok).performClick();
        openScan(activity, "4006381333931", BarcodeFormat.EAN_13);
        // The country shown for the product shares the time line, so that view is searched for it.
        assertTrue(text(activity, R.id.time_text_view).contains("DE"));
        // The custom action's button carries its name, "Find", and fills the same {code}
        // placeholder in its own template.
        button(activity, "Find").performClick();
        assertEquals("https://find.test/?q=4006381333931", shadowOf(activity).getNextStartedActivity().getDataString());
        button(activity, activity.getString(R.string.result_button_web_search)).performClick();
        assertEquals("https://s.test/?q=4006381333931", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void toolbarCopiesAndShares() {
        // Copying on scan is turned off. The empty clipboard before the tap then shows that only
        // the toolbar's copy item fills it.
        AppPreferences.get(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("g_preferences_copy_to_clipboard", false).commit();
        BarcodeCaptureActivity activity = openScan("hello", BarcodeFormat.QR_CODE);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
        activity.findViewById(R.id.menu_copy_to_clipboard).performClick();
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.menu_share_button).performClick();
        // The share click starts a chooser, so the actual send intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void wifiIsNotCopiedOnItsOwn() {
        // Copying on scan is on here, yet the Wi-Fi result must still leave the clipboard empty.
        AppPreferences.get(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("g_preferences_copy_to_clipboard", true).commit();
        BarcodeCaptureActivity activity = openScan("WIFI:S:home;T:WPA;P:secret;;", BarcodeFormat.QR_CODE);
        assertEquals(activity.getString(R.string.title_result_wifi), text(activity, R.id.history_type_text_view));
        assertFalse(((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        View connect = button(activity, activity.getString(R.string.result_button_wifi_connect));
        connect.performClick();
        // The connect click asks for permissions. The test grants them to the shadow application
        // and then delivers the result to the activity by hand.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // The grant array has two entries, one for each permission the request is expected to
        // contain.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppRunner.idle();
        // The connect button is looked up again. A different view instance means the result
        // buttons were rebuilt after the grant.
        assertNotSame("the fragment's grant handler shows the result again", connect, button(activity, activity.getString(R.string.result_button_wifi_connect)));
    }

    @Test
    public void freshUrlScanIsSavedLinkedCopiedAndTitled() throws Exception {
        // Port 0 lets the system choose a free loopback port. The handler serves one HTML page
        // whose title the screen should fetch and show.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><title>Loopback Page</title></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // Both preferences are committed before the scan: copying to the clipboard, and
            // retrieving data about the scanned URL.
            AppPreferences.get(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("g_preferences_copy_to_clipboard", true)
                    .putBoolean("g_preferences_retrieve_url_data", true).commit();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            BarcodeCaptureActivity activity = openScan(url, BarcodeFormat.QR_CODE);
            // column reads the first history row, so its text being the URL proves the fresh scan
            // was saved.
            assertEquals(url, column(activity, "text"));
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            TextView contents = activity.findViewById(R.id.contents_text_view);
            // Exactly one UnderlineSpan over the first character shows the URL is styled as a
            // link.
            assertEquals(1, ((Spanned) contents.getText()).getSpans(0, 1, UnderlineSpan.class).length);
            contents.performClick();
            assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
            // The title arrives asynchronously. The loop polls up to 50 times at 100 ms, about
            // five seconds, running queued work after each sleep, and stops early once the
            // supplement text is non-empty.
            for (int i = 0; i < 50 && text(activity, R.id.contents_supplement_text_view).isEmpty(); i++) {
                Thread.sleep(100);
                AppRunner.idle();
            }
            assertEquals("Loopback Page", text(activity, R.id.contents_supplement_text_view));
        } finally {
            // A delay of 0 stops the server at once. Because it sits in finally, the server stops
            // even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void renameFavoriteAndDelete() {
        BarcodeCaptureActivity activity = openFromHistory("note", BarcodeFormat.QR_CODE);
        // The first pass renames to "Shop". The second enters a blank name, and both checks still
        // expect "Shop", so a blank rename leaves the stored name and the title unchanged.
        for (String name : new String[]{"Shop", " "}) {
            activity.findViewById(R.id.rename_button).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.name)).setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRunner.idle();
            assertEquals("Shop", column(activity, "name"));
            assertEquals("Shop", text(activity, R.id.history_type_text_view));
        }
        // The same button toggles the favourite flag: the column reads "1" after one tap and "0"
        // after the second.
        activity.findViewById(R.id.add_to_favorites).performClick();
        assertEquals("1", column(activity, "favorite"));
        activity.findViewById(R.id.add_to_favorites).performClick();
        assertEquals("0", column(activity, "favorite"));
        // After deletion the query finds no row, so column returns null, and the result fragment
        // is removed.
        activity.findViewById(R.id.clearhistory).performClick();
        AppRunner.idle();
        assertNull(column(activity, "id"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MainResultFragment"));
    }

    @Test
    public void exportsAndOpensCreate() throws Exception {
        BarcodeCaptureActivity activity = openFromHistory("note", BarcodeFormat.QR_CODE);
        activity.findViewById(R.id.export_txt).performClick();
        // The first option of the export popup shares the text. The actual intent sits inside the
        // chooser's EXTRA_INTENT.
        choose(0);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        activity.findViewById(R.id.export_csv).performClick();
        // The second option saves a CSV to the public Downloads folder. Exactly one file must
        // appear there, holding the item text in quotes.
        choose(1);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8).contains("\"note\""));
        View options = activity.findViewById(R.id.context_menu);
        assertEquals(View.VISIBLE, options.getVisibility());
        // The options menu opens a popup, and its second entry leads to another popup. The first
        // entry there shares a CSV, so two choose calls are needed.
        options.performClick();
        choose(1);
        choose(0);
        assertEquals("text/csv", shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        activity.findViewById(R.id.d_create).performClick();
        AppRunner.idle();
        Fragment create = activity.getSupportFragmentManager().findFragmentByTag(QrDialogFragment.TAG);
        // The create dialog receives the row id under "insert_data". It is compared as a string
        // because column returns strings.
        assertEquals(column(activity, "id"), create.getArguments().getInt("insert_data") + "");
        // The options menu's create entry opens it too
        ((QrDialogFragment) create).dismiss();
        options.performClick();
        choose(2);
        create = activity.getSupportFragmentManager().findFragmentByTag(QrDialogFragment.TAG);
        assertEquals(column(activity, "id"), create.getArguments().getInt("insert_data") + "");
    }

    /**
     * Idles first so the popup has been shown, and again afterwards so the click's work has run.
     */
    private static void choose(int position) {
        AppRunner.idle();
        RecyclerView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rv_options);
        // measure(0, 0) uses UNSPECIFIED specs, and the layout gives the list a 500x500 area.
        // Without a layout pass the RecyclerView binds no view holders and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppRunner.idle();
    }

    /**
     * Scans the FlexboxLayout's children in order and returns the first whose text equals the
     * label. Every child is cast to TextView, and the method throws AssertionError naming the
     * label when none matches.
     */
    private static View button(BarcodeCaptureActivity activity, String label) {
        FlexboxLayout row = activity.findViewById(R.id.result_button_view);
        for (int i = 0; i < row.getChildCount(); i++)
            if (((TextView) row.getChildAt(i)).getText().toString().equals(label)) return row.getChildAt(i);
        throw new AssertionError("no button " + label);
    }

    /**
     * Queries one column of the history provider with no selection or sort, and returns the first
     * row's value, or null when there are no rows. Each test here stores at most one item, so that
     * row is the item under test. try-with-resources closes the cursor.
     */
    private static String column(BarcodeCaptureActivity activity, String name) {
        try (Cursor row = activity.getContentResolver().query(HistoryContract.CONTENT_URI, new String[]{name}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }
}
