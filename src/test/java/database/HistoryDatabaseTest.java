/*
 * Exercises HistoryDatabase through HistoryProvider: rows are added, renamed, deleted, restored,
 * reordered, exported to CSV and imported again. Each test reads the outcome back through the
 * content resolver, using the same queries the history and favorites lists use. A row's favorite
 * value decides whether it belongs to history, favorites or both. Most tests check that an action
 * on one list leaves the other unchanged.
 */
package database;

import static app.data.HistoryContract.CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.HistoryContract;
import app.data.HistoryProvider;
import model.HistoryItem;

@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Registers the provider under its authority so resolver queries on CONTENT_URI reach it;
        // the activity is then the context for every call.
        Robolectric.setupContentProvider(HistoryProvider.class, HistoryContract.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The favorite value sets list membership as list() filters it: 0 is history only (favorite <
     * 2), 2 is favorites only (favorite >= 1), and 1 is both.
     */
    private int add(String text, long time, int favorite) {
        HistoryItem item = new HistoryItem(text, null, BarcodeFormat.QR_CODE, time);
        item.setMetadata(Map.of(ResultMetadataType.ERROR_CORRECTION_LEVEL, "M"));
        int id = new HistoryDatabase(activity, false).insert(activity, item, text + ", shown", true);
        HistoryDatabase.setFavorite(activity, id, favorite);
        return id;
    }

    /** The ids the history list (or the favorites list) shows, queried as its fragment does. */
    private List<Integer> list(boolean favorites) {
        List<Integer> ids = new ArrayList<>();
        // Column 7 of PROJECTION is read as the id. Favorites sort by sorting_order before
        // timestamp, so a saved order outranks insertion time.
        try (Cursor c = activity.getContentResolver().query(CONTENT_URI, HistoryDatabase.PROJECTION, favorites ? "favorite >= ? " : "favorite < ? ",
                new String[]{favorites ? "1" : "2"}, favorites ? "sorting_order DESC, timestamp DESC" : "timestamp DESC")) {
            while (c.moveToNext())
                ids.add(c.getInt(7));
        }
        return ids;
    }

    private String rows() {
        StringBuilder out = new StringBuilder();
        // Rows come oldest first, with columns 0 to 5 and 8 joined by '|'. Column 7, the id, is
        // left out, so the comparison does not depend on ids.
        try (Cursor c = activity.getContentResolver().query(CONTENT_URI, HistoryDatabase.PROJECTION, null, null, "timestamp")) {
            while (c.moveToNext())
                for (int i : new int[]{0, 1, 2, 3, 4, 5, 8})
                    out.append(c.getString(i)).append(i == 8 ? "\n" : "|");
        }
        return out.toString();
    }

    /** The row's columns keyed by their names, as the history adapter gives them for the undo. */
    private Bundle bundleOf(int id) {
        // Column 3 is read as a long, 5 to 7 as ints and the rest as strings, one key for each of
        // the first nine PROJECTION names.
        Bundle bundle = new Bundle();
        try (Cursor c = HistoryDatabase.findById(activity, id)) {
            c.moveToFirst();
            for (int i = 0; i < 9; i++) {
                String key = HistoryDatabase.PROJECTION[i];
                if (i == 3)
                    bundle.putLong(key, c.getLong(i));
                else if (i >= 5 && i <= 7)
                    bundle.putInt(key, c.getInt(i));
                else
                    bundle.putString(key, c.getString(i));
            }
        }
        return bundle;
    }

    @Test
    public void csvExportIsImportedBackAsTheSameRows() throws Exception {
        // The text holds a quote, a comma and CRLF, and the name holds a comma and quotes, so
        // export must escape them for import to rebuild the same rows.
        int quoted = add("say \"hi\",\r\nbye", 100, 0);
        HistoryDatabase.rename(activity, quoted, "Mine, \"quoted\"");
        add("plain", 200, 0);
        String before = rows();

        HistoryDatabase.export(activity, true, "my list", -1, true, 13, false, -1L, -1L, false, null, null);
        // The space in "my list" appears as an underscore in the file name, and exactly one
        // matching file must exist in Downloads.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, name) -> name.startsWith("my_list_") && name.endsWith(".csv"));
        assertEquals(1, files.length);
        // With 0 and -1 as bounds the whole history goes; both rows have favorite 0, so rows()
        // comes back empty.
        HistoryDatabase.deleteRange(activity, false, 0L, -1L);
        assertEquals("", rows());

        ArrayList<Uri> uris = new ArrayList<>(List.of(Uri.fromFile(files[0])));
        boolean[] done = {false};
        HistoryDatabase.importUris(activity, uris, false, 15, false, () -> done[0] = true);
        // Import finishes through the callback, so the loop idles the main looper every 10 ms for
        // at most 500 rounds, about 5 seconds, before asserting.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
        assertEquals(before, rows());
    }

    @Test
    public void deleteFromHistoryKeepsFavoritesAndUndoRestores() {
        int both = add("both", 100, 1);
        int plain = add("plain", 200, 0);
        Bundle bothRow = bundleOf(both), plainRow = bundleOf(plain);

        // The last argument is the row's favorite value. both (1) leaves history but stays a
        // favorite, while plain (0) disappears from both lists.
        HistoryDatabase.deleteItem(activity, both, false, 1);
        HistoryDatabase.deleteItem(activity, plain, false, 0);
        assertEquals(List.of(), list(false));
        assertEquals(List.of(both), list(true));

        HistoryDatabase.restoreItem(activity, false, plainRow);
        HistoryDatabase.restoreItem(activity, false, bothRow);
        // Restored rows keep their timestamps, so plain (200) lists before both (100).
        assertEquals(List.of(plain, both), list(false));
        assertEquals(List.of(both), list(true));
    }

    @Test
    public void deleteRangeDropsRowsFromOneListOnly() {
        int history = add("h", 100, 0);
        int both = add("b", 200, 1);
        int favorite = add("f", 300, 2);
        int late = add("l", 400, 0);
        assertEquals(List.of(late, both, history), list(false));
        assertEquals(List.of(favorite, both), list(true));

        // Among history rows only both (200) falls between 150 and 350. favorite (300) is not in
        // history, and both stays in favorites.
        HistoryDatabase.deleteRange(activity, false, 150L, 350L);
        assertEquals(List.of(late, history), list(false));
        assertEquals(List.of(favorite, both), list(true));

        // Clearing every favorite removes favorite and both from that list, and history keeps its
        // two rows.
        HistoryDatabase.deleteRange(activity, true, 0L, -1L);
        assertEquals(List.of(), list(true));
        assertEquals(List.of(late, history), list(false));
    }

    @Test
    public void renameAndDeleteDuplicatesKeepTheGivenRow() {
        int older = add("same", 100, 0);
        int favorite = add("same", 200, 1);
        int kept = add("same", 300, 0);
        int other = add("other", 50, 0);

        HistoryDatabase.rename(activity, kept, "Mine");
        // The id of kept is passed as a string. older is deleted outright, while favorite (1) only
        // leaves history and stays in favorites.
        new HistoryDatabase(activity, false).deleteDuplicates("same", kept + "");

        assertEquals(List.of(kept, other), list(false));
        assertEquals(List.of(favorite), list(true));
        assertEquals(null, HistoryDatabase.getItem(activity, older));
        try (Cursor c = HistoryDatabase.findById(activity, kept)) {
            c.moveToFirst();
            // Column 8 still holds the name that rename set before the duplicates were removed.
            assertEquals("Mine", c.getString(8));
        }
    }

    @Test
    public void saveOrderPutsTheDraggedFavoriteNextToItsTarget() {
        int a = add("a", 100, 1), b = add("b", 200, 2), c = add("c", 300, 1);
        // Before any saved order they list by timestamp, c (300) first.
        assertEquals(List.of(c, b, a), list(true));
        // a dragged up from position 2 to 0, over c
        new HistoryDatabase(activity, false).saveOrder(a, 0, 100, 2, 1, c, 300, 0);
        // The call passes the dragged row a and the target c with their timestamps, 100 and 300.
        // Afterwards a leads, followed by c and then b.
        assertEquals(List.of(a, c, b), list(true));
    }
}
