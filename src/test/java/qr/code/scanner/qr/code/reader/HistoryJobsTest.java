/*
 * Robolectric tests of the history, favorites and batch lists. Rows are inserted through
 * HistoryDatabase, and the tabs are then driven by clicks, popup menus, dialogs and synthetic
 * touch gestures. settle repeats main-looper runs, short sleeps and a fixed 1080 by 1920 layout of
 * the decor view so the RecyclerView binds its rows. rows reads the bound holders back as text,
 * with '+date' for day headers. Assertions compare both the shown rows and the database columns
 * read through the history content provider.
 */
package qr.code.scanner.qr.code.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.data.HistoryContract;
import database.HistoryDatabase;
import model.HistoryItem;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * Static and captured once, so every time in a test is an offset from the same moment; rows at
     * NOW - 1000 fall under today's header.
     */
    private static final long NOW = System.currentTimeMillis();
    @org.junit.Rule
    public org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();
    /**
     * JUnit builds a new instance for each test method, so each test starts its own activity
     * through AppRunner.start.
     */
    private BarcodeCaptureActivity activity = AppRunner.start();

    private int add(String text, long time, int favorite) {
        // Returns the new row id; favorite is written separately, and any nonzero value in these
        // tests puts the row on the favorites tab.
        int id = new HistoryDatabase(activity, false).insert(activity, new HistoryItem(text, null, BarcodeFormat.QR_CODE, time), null);
        HistoryDatabase.setFavorite(activity, id, favorite);
        return id;
    }

    /** Runs posted and background work and lays the screen out, so the lists bind their rows. */
    private void settle() throws InterruptedException {
        // Each of eight rounds runs posted work, sleeps 20 ms for background threads and measures
        // and lays out the decor, because RecyclerView creates and binds holders only during
        // layout.
        for (int i = 0; i < 8; i++) {
            AppRunner.idle();
            Thread.sleep(20);
            View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
        }
    }

    private void open(int navId) throws InterruptedException {
        activity.findViewById(navId).performClick();
        settle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.list);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The rows shown: the display text of a scan, "+" and the date of a day header. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        // Walks positions from 0 until no holder is bound, so only rows laid out within the
        // 1920-pixel window are counted.
        for (int i = 0; list.findViewHolderForAdapterPosition(i) != null; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // A row with history_text is a scan; any other row is read as a day header from
            // history_date.
            rows.add(row.findViewById(R.id.history_text) != null ? text(row, R.id.history_text) : "+" + text(row, R.id.history_date));
        }
        return rows;
    }

    private View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private void touch(View target, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    private void animate() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            // Six steps of 200 ms of looper time, each followed by settle, let swipe and item
            // animations finish.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            settle();
        }
    }

    /** Clicks entry index of the popup window shown last. */
    private void popup(int index) throws InterruptedException {
        // The popup shown last is taken to be the last window root registered with
        // WindowManagerGlobal.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        View root = WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
        // AT_MOST keeps the popup at its content size; the layout that follows makes the options
        // list bind its entries.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        RecyclerView options = root.findViewById(R.id.rv_options);
        options.findViewHolderForAdapterPosition(index).itemView.performClick();
        settle();
    }

    /** Opens the toolbar's options menu by its button and clicks entry index. */
    private void options(int index) throws InterruptedException {
        View button = activity.findViewById(R.id.context_menu);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        settle();
        popup(index);
    }

    private void dialogButton(int which) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may be an AppCompat or a framework AlertDialog. They share no type that
        // declares getButton, so each needs its own cast.
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        settle();
    }

    private String column(int id, String column) {
        // Reads one column of the row through the provider with id = ?; the result is null when
        // the row is gone or the value is null.
        try (Cursor cursor = activity.getContentResolver().query(HistoryContract.CONTENT_URI, new String[]{column}, "id = ?", new String[]{id + ""}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private String day(long time) {
        // Builds a header as the list is expected to show it: '+' followed by the medium date
        // format of the default locale.
        return "+" + java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date(time));
    }

    private void menu(int row, int entry) throws InterruptedException {
        row(row).findViewById(R.id.history_menu).performClick();
        settle();
        popup(entry);
    }

    private Intent shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share actions start a chooser; the intent it wraps comes from EXTRA_INTENT, or null when
        // nothing was started.
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String title() {
        return activity.toolbarController.titleText.getText().toString();
    }

    /** Swipes (dx) or drags (dy, from the type icon) the row at this position. */
    private void gesture(int index, int dx, int dy) throws InterruptedException {
        View row = row(index);
        // The touch starts 5 px inside the type icon's left edge, at the row's vertical middle, so
        // both swipes and drags begin on the icon.
        float x = row.findViewById(R.id.history_type_icon).getLeft() + 5, y = row.getTop() + row.getHeight() / 2f;
        // Every event goes to the list itself, so its touch handling sees a complete down, move,
        // up sequence.
        touch(list(), MotionEvent.ACTION_DOWN, x, y);
        // Twenty equal steps: for dx 900 each move adds 45 px, and the up event lands at the full
        // offset.
        for (int k = 1; k <= 20; k++)
            touch(list(), MotionEvent.ACTION_MOVE, x + dx * k / 20f, y + dy * k / 20f);
        touch(list(), MotionEvent.ACTION_UP, x + dx, y + dy);
        animate();
    }

    @Test
    public void historyListOpensRowsAndItsRowMenuDeletesWithUndoRenamesAndSwipeFavorites() throws Exception {
        // One row a day ago and two within the last seconds, which the list groups under two day
        // headers, newest first.
        add("yesterday", NOW - DateUtils.DAY_IN_MILLIS, 0);
        int older = add("older", NOW - 2000, 0);
        add("newest", NOW - 1000, 0);
        open(R.id.nav_history);
        assertEquals(List.of(day(NOW), "newest", "older", day(NOW - DateUtils.DAY_IN_MILLIS), "yesterday"), rows());
        // Position 1 is the first scan below the header; opening it adds MainResultFragment, and
        // back returns to the list.
        row(1).performClick();
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MainResultFragment"));
        activity.onBackPressed();
        settle();
        // Row entry 0 deletes: the row leaves the list, its text column reads null, and an undo
        // action becomes visible.
        menu(2, 0);
        assertEquals(List.of(day(NOW), "newest", day(NOW - DateUtils.DAY_IN_MILLIS), "yesterday"), rows());
        assertEquals(null, column(older, "text"));
        View undo = activity.findViewById(R.id.action_button);
        assertEquals(View.VISIBLE, ((View) undo.getParent()).getVisibility());
        // Undo brings the row back at the same position.
        undo.performClick();
        settle();
        assertEquals("older", text(row(2), R.id.history_text));
        // Entry 4 renames: a blank name stores null, and ' Mine ' is stored trimmed as Mine.
        for (String name : new String[]{"  ", " Mine "}) {
            menu(2, 4);
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText(name);
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(name.equals("  ") ? null : "Mine", column(older, "name"));
        }
        assertEquals("Mine", text(row(2), R.id.history_name));
        // A 900 px rightward swipe sets favorite to 1 while the row stays in history, which still
        // shows five rows.
        gesture(2, 900, 0);
        assertEquals("1", column(older, "favorite"));
        assertEquals(5, rows().size());
    }

    @Test
    public void rowMenuExportsSharesCreatesAndDayMenuDeletesTheDay() throws Exception {
        add("yesterday", NOW - DateUtils.DAY_IN_MILLIS, 0);
        add("today", NOW - 1000, 0);
        open(R.id.nav_history);
        // Entry 1 opens a second popup whose entry 0 shares text/plain; entry 2 then 1 saves a CSV
        // file whose path the toast shows.
        menu(1, 1);
        popup(0);
        assertEquals("text/plain", shared().getType());
        menu(1, 2);
        popup(1);
        java.io.File saved = new java.io.File(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(saved.getName().endsWith(".csv") && saved.length() > 0);
        // Entry 3 shares the row text followed by CRLF.
        menu(1, 3);
        assertEquals("today\r\n", shared().getStringExtra(Intent.EXTRA_TEXT));
        menu(1, 5);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(app.barcode.QrDialogFragment.TAG));
        // The create entry leaves the history tab, so it is reopened. Position 2 is then
        // yesterday's header, and its entry 0 deletes that day after confirmation.
        open(R.id.nav_history);
        menu(2, 0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(day(NOW), "today"), rows());
    }

    @Test
    public void selectionModeCountsDeletesSelectedRowsOnlyAndBackLeavesIt() throws Exception {
        add("c", NOW - 3000, 0);
        add("b", NOW - 2000, 0);
        add("a", NOW - 1000, 0);
        open(R.id.nav_history);
        // The extra action opens a confirm dialog whose message counts the rows, here 3; the
        // negative button leaves the list unchanged.
        activity.toolbarController.extraActionButton.performClick();
        assertEquals(activity.getString(R.string.msg_sure_select, 3), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Long clicks enter selection mode, and the toolbar title counts the selected rows, here
        // 2.
        row(1).performLongClick();
        row(2).performLongClick();
        settle();
        assertEquals(activity.getString(R.string.selected_codes, 2), title());
        // Back leaves selection mode and restores the history title and the options button while
        // staying on the tab.
        activity.onBackPressed();
        settle();
        assertEquals(activity.getString(R.string.screen_title_history), title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.context_menu).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(app.history.HistoryFragment.TAG).isVisible());
        // Selecting only position 2, which is b, and confirming deletes just that row, leaving a
        // and c.
        row(2).performLongClick();
        settle();
        activity.toolbarController.extraActionButton.performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(day(NOW), "a", "c"), rows());
        assertEquals(activity.getString(R.string.screen_title_history), title());
    }

    @Test
    public void optionsMenuClearsHistoryAndImportsCsv() throws Exception {
        add("both", NOW - 1000, 1);
        add("plain", NOW - 2000, 0);
        open(R.id.nav_history);
        // Position 2 is plain, which is deleted first. Clearing history then empties the list, yet
        // the favorite row both still shows on the favorites tab below.
        menu(2, 0);
        options(0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), rows());
        assertEquals(0, list().getChildCount());
        java.io.File csv = folder.newFile("in.csv");
        // A header and one quoted row: text x, display imported, format QR_CODE, NOW as the
        // timestamp, and empty details and name. The list shows the display value.
        java.nio.file.Files.writeString(csv.toPath(), "text,display,format,timestamp,details,name\r\n\"x\",\"imported\",\"QR_CODE\",\"" + NOW + "\",,\r\n");
        options(1);
        // Options entry 1 starts a file picker; receiveResult hands back the CSV's file URI as the
        // picked document.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(csv)));
        // The import finishes asynchronously, so settle repeats, up to 20 times, until the header
        // and the imported row show.
        for (int i = 0; i < 20 && rows().size() < 2; i++)
            settle();
        assertEquals(List.of(day(NOW), "imported"), rows());
        open(R.id.nav_favorite);
        assertEquals(List.of("both"), rows());
        activity.findViewById(R.id.menu_share_button).performClick();
        assertEquals("both\r\n", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favoritesKeepTheirDraggedOrderAndUnfavoriteKeepsHistory() throws Exception {
        add("history", NOW - 4000, 0);
        int f1 = add("f1", NOW - 3000, 2);
        add("f2", NOW - 2000, 1);
        add("f3", NOW - 1000, 2);
        new HistoryDatabase(activity, false).saveOrder(f1, 0, 0, 2, 2, 0, 0, 0);
        open(R.id.nav_favorite);
        // f3 and f1 share the favorite value 2, and after saveOrder the list shows f3, f2, f1.
        assertEquals(List.of("f3", "f2", "f1"), rows());
        // Dragging position 1, f2, up by 1.25 row heights from its icon moves it above f3, and the
        // order survives leaving and reopening the tab.
        gesture(1, 0, -row(1).getHeight() * 5 / 4);
        assertEquals(List.of("f2", "f3", "f1"), rows());
        open(R.id.nav_history);
        open(R.id.nav_favorite);
        assertEquals(List.of("f2", "f3", "f1"), rows());
        // Entry 5 of a favorites row removes f2 from favorites. History then shows f2 and history
        // but not f1 or f3, whose favorite value is 2.
        menu(0, 5);
        assertEquals(List.of("f3", "f1"), rows());
        open(R.id.nav_history);
        assertEquals(List.of(day(NOW), "f2", "history"), rows());
    }

    @Test
    public void batchListShowsItsTimeRangeUnderItsCountAndItsMenusActOnItAlone() throws Exception {
        add("before", NOW - 5000, 0);
        add("first", NOW - 2000, 0);
        add("second", NOW - 1000, 0);
        int after = add("after", NOW - 500, 0);
        // Shows the batch from NOW - 2000 to NOW - 1000 with count 2; rows outside that range are
        // left out, and the title carries the count.
        activity.showBatchFragment(NOW - 2000, NOW - 1000, 2, false);
        settle();
        assertEquals(List.of("second", "first"), rows());
        assertEquals(activity.getString(R.string.batch_scan_his_title, 2), title());
        activity.findViewById(R.id.menu_share_button).performClick();
        assertEquals("second\r\nfirst\r\n", shared().getStringExtra(Intent.EXTRA_TEXT));
        // Options entry 1 and then popup entry 1 export the batch to a file holding its two texts
        // joined by CRLF, at the path the toast shows.
        options(1);
        popup(1);
        assertEquals("second\r\nfirst\r\n", java.nio.file.Files.readString(new java.io.File(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).toPath()));
        // Clearing the batch deletes only its own rows; after remains in the database.
        options(0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), rows());
        assertEquals("after", column(after, "text"));
        // An export's storage answer that comes back once the scan screen is shown again
        open(R.id.nav_scan);
        // A denied storage result arrives while the scan tab is shown; the test passes as long as
        // handling it does not throw.
        activity.onRequestPermissionsResult(13, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void emptyListsShowTheirEmptyTexts() throws Exception {
        // With no rows, both tabs show no_items_view, each with its own detail text.
        for (int nav : new int[]{R.id.nav_history, R.id.nav_favorite}) {
            open(nav);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.no_items_view).getVisibility());
            assertEquals(activity.getString(nav == R.id.nav_history ? R.string.history_empty_detail : R.string.history_empty_detail_fav),
                ((TextView) activity.findViewById(R.id.history_detail)).getText().toString());
        }
    }
}
