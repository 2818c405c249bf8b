package database;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.HistoryProvider;
import handler.ResultDisplayable;
import model.HistoryItem;

import static app.data.HistoryContract.CONTENT_URI;

/**
 * The scan history, kept by app.data.HistoryProvider and reached through the ContentResolver. A
 * row's favorite column puts it in the history list (0), in both lists (1) or in the favorites
 * list only (2). Rows are exported as TXT (one display text a line) or CSV, and CSV is imported.
 */
public class HistoryDatabase {

    private static final String TAG = "HistoryDatabase";

    /** The columns the lists read, in this order. */
    public static final String[] PROJECTION = {"text", "display", "format", "timestamp", "details", "favorite", "sorting_order", "id", "name"};

    /** The CSV header: the PROJECTION columns (by index) that export writes and import reads. */
    private static final String CSV_HEADER = "text,display,format,timestamp,details,name";
    /**
     * Same order as the header. toValues reads the fields back by position 0..5, so both must
     * change together.
     */
    private static final int[] CSV_COLUMNS = {0, 1, 2, 3, 4, 8};

    private final Context context;

    /** Every caller passes false for the flag, which changes nothing. */
    public HistoryDatabase(Context context, boolean flag) {
        this.context = context;
    }

    /**
     * Opens the database (creating it the first time) before rows are added; may run off the UI
     * thread.
     */
    public void open() {
        context.getContentResolver().call(CONTENT_URI, HistoryProvider.OPEN, null, null);
    }

    /** Writes what the database keeps in its log into the database file. */
    public void flush() {
        context.getContentResolver().call(CONTENT_URI, HistoryProvider.FLUSH, null, null);
    }

    /** Adds a scan to history with the display text of its result; returns the new row id. */
    public int insert(Activity activity, HistoryItem item, ResultDisplayable display) {
        CharSequence contents = display == null ? null : display.getContents();
        // A missing display falls back to the scan's raw text.
        return insert(activity, values(item, contents == null ? item.getText() : contents.toString()));
    }

    /**
     * Adds a created code to history with its display contents; returns the new row id. The flag
     * is true at every caller.
     */
    public int insert(Activity activity, HistoryItem item, String contents, boolean created) {
        return insert(activity, values(item, contents));
    }

    /** Rewrites row id with this code; a row that is gone is added again. Returns the row id. */
    public int update(int id, Activity activity, HistoryItem item, String contents) {
        ContentValues values = values(item, contents);
        // A count of 0 means the row is gone. The same values are then inserted, and the new row's
        // id is returned, not id.
        if (activity.getContentResolver().update(CONTENT_URI, values, "id = ?", new String[]{id + ""}) > 0)
            return id;
        return insert(activity, values);
    }

    private static ContentValues values(HistoryItem item, String display) {
        ContentValues values = new ContentValues();
        values.put("text", item.getText());
        values.put("display", display);
        values.put("format", item.getFormat() == null ? null : item.getFormat().name());
        values.put("timestamp", item.getTimestamp());
        // Of the metadata, only the error correction level is kept, as text in details.
        Object level = item.getMetadata() == null ? null : item.getMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
        values.put("details", level == null ? null : level.toString());
        return values;
    }

    private static int insert(Context context, ContentValues values) {
        Uri uri = context.getContentResolver().insert(CONTENT_URI, values);
        // -1 when the provider returns no URI. parseId's long is narrowed to int.
        return uri == null ? -1 : (int) ContentUris.parseId(uri);
    }

    /** Removes the other rows with this text from the history list; row keepId stays. */
    public void deleteDuplicates(String text, String keepId) {
        // Rows only in history are deleted. Rows also in favorites (1) become favorites-only (2).
        dropFromList(context, false, "text = ? AND id <> ?", new String[]{text, keepId});
    }

    /** Loads (or, once the fragment has a loader, reloads) loader 2 with the fragment's callbacks. */
    public void restartLoader(LoaderManager manager, LoaderManager.LoaderCallbacks<Cursor> callbacks, boolean loading, Bundle extras) {
        // initLoader keeps an existing loader 2 and its data. restartLoader discards it and loads
        // again with the new extras.
        if (loading)
            manager.restartLoader(2, extras, callbacks);
        else
            manager.initLoader(2, extras, callbacks);
    }

    /**
     * Stores the favorites order after a drag: row movedId now sits next to row targetId, above
     * it when it moved up (to < from), below it otherwise. The favorites are renumbered. The
     * times, the moved row's favorite and the target's old order are not needed.
     */
    public void saveOrder(int movedId, int to, long movedTime, int from, int type, int targetId, long targetTime, int targetOrder) {
        ContentResolver resolver = context.getContentResolver();
        List<Integer> ids = new ArrayList<>();
        // Same order the favorites list shows: highest sorting_order first, then newest.
        try (Cursor cursor = resolver.query(CONTENT_URI, new String[]{"id"}, "favorite >= ? ", new String[]{"1"}, "sorting_order DESC, timestamp DESC")) {
            while (cursor != null && cursor.moveToNext())
                ids.add(cursor.getInt(0));
        }
        // The cast makes remove work by value, not by index. If either row is no longer a
        // favorite, nothing is written.
        if (!ids.remove((Integer) movedId) || !ids.contains(targetId))
            return;
        int target = ids.indexOf(targetId);
        // Example with favorites A,B,C,D. Moving D up (from 3 to 1) onto B gives A,D,B,C. Moving A
        // down (from 0 to 2) onto C gives B,C,A,D.
        ids.add(to < from ? target : target + 1, movedId);
        ContentValues values = new ContentValues();
        for (int i = 0; i < ids.size(); i++) {
            // Orders run from n down to 1, so four rows get 4,3,2,1 and the DESC sort reproduces
            // the list. Every favorite is updated, one statement per row.
            values.put("sorting_order", ids.size() - i);
            resolver.update(CONTENT_URI, values, "id = ?", new String[]{ids.get(i) + ""});
        }
    }

    /** The scan of row id, or null when there is none. */
    public static HistoryItem getItem(Activity activity, int id) {
        try (Cursor cursor = findById(activity, id)) {
            if (cursor == null || !cursor.moveToFirst())
                return null;
            String format = cursor.getString(2);
            // Metadata is not stored, so it comes back null. A format name that is not a
            // BarcodeFormat constant makes valueOf throw.
            return new HistoryItem(cursor.getString(0), null, format == null ? null : BarcodeFormat.valueOf(format), cursor.getLong(3));
        }
    }

    public static boolean exists(Activity activity, int id) {
        try (Cursor cursor = findById(activity, id)) {
            // Only whether the row exists matters, so the cursor is not moved.
            return cursor != null && cursor.getCount() > 0;
        }
    }

    /** The PROJECTION columns of row id; the caller closes the cursor. */
    public static Cursor findById(Activity activity, int id) {
        return activity.getContentResolver().query(CONTENT_URI, PROJECTION, "id = ?", new String[]{id + ""}, null);
    }

    public static void rename(Activity activity, int id, String name) {
        setColumn(activity, id, "name", name);
    }

    /** Sets the favorite column of row id (0, 1 or 2). */
    public static void setFavorite(Activity activity, int id, int favorite) {
        setColumn(activity, id, "favorite", favorite);
    }

    private static void setColumn(Context context, long id, String column, Object value) {
        ContentValues values = new ContentValues();
        // Integers are stored as integers. Anything else is cast to String, and null clears the
        // column.
        if (value instanceof Integer)
            values.put(column, (Integer) value);
        else
            values.put(column, (String) value);
        context.getContentResolver().update(CONTENT_URI, values, "id = ?", new String[]{id + ""});
    }

    /**
     * Deletes row id from the list it is shown in (favorites or history). A row in both lists
     * (favorite 1) stays in the other one; any other row is deleted.
     */
    public static void deleteItem(Activity activity, long id, boolean favorites, int favorite) {
        // A row in both lists deleted from favorites becomes history-only (0); deleted from
        // history, it becomes favorites-only (2).
        if (favorite == 1)
            setColumn(activity, id, "favorite", favorites ? 0 : 2);
        else
            activity.getContentResolver().delete(CONTENT_URI, "id = ?", new String[]{id + ""});
    }

    /**
     * Deletes the list's rows from start on, up to end unless end is -1; rows also in the other
     * list stay there.
     */
    public static void deleteRange(Activity activity, boolean favorites, long start, long end) {
        // start and end are both inclusive timestamps.
        if (end == -1L)
            dropFromList(activity, favorites, "timestamp >= ?", new String[]{start + ""});
        else
            dropFromList(activity, favorites, "timestamp >= ? AND timestamp <= ?", new String[]{start + "", end + ""});
    }

    private static void dropFromList(Context context, boolean favorites, String where, String[] args) {
        ContentResolver resolver = context.getContentResolver();
        // One extra slot for the favorite value; the same array serves both statements.
        String[] listArgs = Arrays.copyOf(args, args.length + 1);
        listArgs[args.length] = favorites ? "2" : "0";
        resolver.delete(CONTENT_URI, where + " AND favorite = ?", listArgs);
        // Rows in both lists survive and move to the other list only.
        listArgs[args.length] = "1";
        ContentValues values = new ContentValues();
        values.put("favorite", favorites ? 0 : 2);
        resolver.update(CONTENT_URI, values, where + " AND favorite = ?", listArgs);
    }

    /**
     * Puts back a deleted row from its columns, keyed by their PROJECTION names (with its id it
     * replaces what is left of that row). Without a favorite it goes back to the given list.
     */
    public static void restoreItem(Activity activity, boolean favorites, Bundle bundle) {
        ContentValues values = new ContentValues();
        for (String column : PROJECTION) {
            // Long and Integer values stay numbers. Any other value is stored as its toString.
            // Absent columns are left out of the insert.
            Object value = bundle.get(column);
            if (value instanceof Long)
                values.put(column, (Long) value);
            else if (value instanceof Integer)
                values.put(column, (Integer) value);
            else if (value != null)
                values.put(column, value.toString());
        }
        // 2 for favorites and 0 for history, so the row returns only to the list it was deleted
        // from.
        if (!values.containsKey("favorite"))
            values.put("favorite", favorites ? 2 : 0);
        activity.getContentResolver().insert(CONTENT_URI, values);
    }

    /** The text to show or share for a stored display column; "" for none. */
    public static String decodeText(String display) {
        return display == null ? "" : display;
    }

    /**
     * Exports rows as CSV or TXT and saves the file to Downloads (save) or shares it. The rows are
     * the selected items of the list's cursor when both are given, else the list's rows from start
     * (up to end unless it is -1) when start >= 0, else row id when id >= 0, else the whole list.
     * A save that is not allowed asks for the write permission with requestCode. selectedOnly
     * (set when the selection is shared) adds nothing: a given list is always its selection.
     */
    public static void export(Activity activity, boolean save, String name, int id, boolean csv, int requestCode, boolean favorites, long start, long end, boolean selectedOnly, Cursor cursor, List<app.data.HistoryItem> items) {
        // Both formats end lines with CRLF.
        StringBuilder out = new StringBuilder(csv ? CSV_HEADER + "\r\n" : "");
        int count = 0;
        if (cursor != null && items != null) {
            for (app.data.HistoryItem item : items) {
                // position indexes the given cursor. Unselected items, removed items and positions
                // past its end are skipped.
                if (item.selected && !item.removed && cursor.moveToPosition(item.position)) {
                    appendRow(out, cursor, csv);
                    count++;
                }
            }
        } else {
            // History is favorite 0 and 1, favorites are 1 and 2. The first argument is that
            // bound.
            String where = favorites ? "favorite >= ?" : "favorite < ?";
            List<String> args = new ArrayList<>();
            args.add(favorites ? "1" : "2");
            if (start >= 0L) {
                where += " AND timestamp >= ?";
                args.add(start + "");
                if (end != -1L) {
                    where += " AND timestamp <= ?";
                    args.add(end + "");
                }
            } else if (id >= 0) {
                where = "id = ?";
                // A single row replaces the whole where clause, so no list filter applies. The id
                // takes the first argument's place.
                args.set(0, id + "");
            }
            try (Cursor rows = activity.getContentResolver().query(CONTENT_URI, PROJECTION, where, args.toArray(new String[0]),
                    favorites ? "sorting_order DESC, timestamp DESC" : "timestamp DESC")) {
                while (rows != null && rows.moveToNext()) {
                    appendRow(out, rows, csv);
                    count++;
                }
            }
        }
        // When nothing matched, no file is written and no permission is asked for.
        if (count == 0)
            return;
        // Each run of characters other than letters, digits, underscore, dot and hyphen becomes
        // one underscore: "My list!" gives "My_list_".
        String base = name == null || name.trim().isEmpty() ? (favorites ? "favorites" : "history") : name.trim().replaceAll("[^\\w.-]+", "_");
        // The millisecond time keeps repeated exports from overwriting each other.
        String fileName = base + "_" + System.currentTimeMillis() + (csv ? ".csv" : ".txt");
        try {
            if (save) {
                // Only below Android 10 is the grant checked here. Any SecurityException, from
                // this check or from the write, leads to the permission request below.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    throw new SecurityException("no write permission");
                File file = write(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName, out);
                Toast.makeText(activity, file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } else {
                // getUriForFile throws IllegalArgumentException, caught below, unless the provider
                // with this authority exposes cache/images.
                File file = write(new File(activity.getCacheDir(), "images"), fileName, out);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(csv ? "text/csv" : "text/plain");
                send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
                send.putExtra(Intent.EXTRA_SUBJECT, base);
                // The receiving app gets read access to this one URI only.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(send, null));
            }
        } catch (SecurityException e) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } catch (IOException | IllegalArgumentException e) {
            // Failures are only logged; the user sees nothing.
            Log.w(TAG, "export failed", e);
        }
    }

    /** TXT: the display text. CSV: the CSV_COLUMNS, quoted; a null value is an empty field. */
    private static void appendRow(StringBuilder out, Cursor cursor, boolean csv) {
        if (!csv) {
            // A null display writes an empty line.
            out.append(decodeText(cursor.getString(1))).append("\r\n");
            return;
        }
        for (int i = 0; i < CSV_COLUMNS.length; i++) {
            String value = cursor.getString(CSV_COLUMNS[i]);
            if (i > 0)
                out.append(',');
            // An empty string is written as "" and null as an empty field, so parseCsv reads them
            // back as "" and null.
            if (value != null)
                out.append('"').append(value.replace("\"", "\"\"")).append('"');
        }
        out.append("\r\n");
    }

    private static File write(File dir, String fileName, CharSequence text) throws IOException {
        // The result is ignored. A missing directory shows up as the FileNotFoundException, an
        // IOException, from the stream.
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (OutputStream stream = new FileOutputStream(file)) {
            // UTF-8 without a byte order mark, which matches the decoding on import.
            stream.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Imports the files of the intent's data and clip data (into favorites for request code 17)
     * and returns their URIs, which a retry after the read permission is granted imports again.
     */
    public static ArrayList<Uri> importFromIntent(Activity activity, Intent intent, boolean granted, int requestCode, Runnable onDone) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (intent.getData() != null)
            uris.add(intent.getData());
        ClipData clip = intent.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            Uri uri = clip.getItemAt(i).getUri();
            // Clip URIs equal to the intent's data are skipped, so that file is not imported
            // twice.
            if (uri != null && !uris.contains(uri))
                uris.add(uri);
        }
        // Request code 17 imports into favorites; any other code imports into history.
        importUris(activity, uris, granted, requestCode, requestCode == 17, onDone);
        return uris;
    }

    /**
     * Imports the CSV files off the UI thread, into favorites only or history only, then runs
     * onDone on the UI thread. Unreadable files and rows are skipped. When reading is not
     * allowed nothing is imported and, unless this is the retry after the permission was
     * granted, the read permission is asked for with requestCode.
     */
    public static void importUris(final Activity activity, final ArrayList<Uri> uris, final boolean granted, final int requestCode, final boolean favorites, final Runnable onDone) {
        // Reading and the bulk insert run on a plain thread. The permission request and onDone go
        // back to the UI thread.
        new Thread(() -> {
            ContentResolver resolver = activity.getContentResolver();
            List<ContentValues> rows = new ArrayList<>();
            try {
                for (Uri uri : uris) {
                    try (InputStream in = resolver.openInputStream(uri)) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // The whole file is held in memory. A null stream reads as an empty file
                        // and yields no rows.
                        for (int n; in != null && (n = in.read(buffer)) > 0; )
                            bytes.write(buffer, 0, n);
                        for (List<String> record : parseCsv(bytes.toString("UTF-8"))) {
                            ContentValues values = toValues(record);
                            if (values != null) {
                                // Imported rows go into exactly one list, never both. The CSV
                                // holds no favorite column.
                                values.put("favorite", favorites ? 2 : 0);
                                rows.add(values);
                            }
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "cannot read " + uri, e);
                    }
                }
            } catch (SecurityException e) {
                if (!granted)
                    activity.runOnUiThread(() -> ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode));
                // One SecurityException cancels the whole import, rows from earlier files
                // included.
                return;
            }
            // One insert for all files. It runs even with no rows, and onDone then still follows.
            resolver.bulkInsert(CONTENT_URI, rows.toArray(new ContentValues[0]));
            if (onDone != null)
                activity.runOnUiThread(onDone);
        }).start();
    }

    /** A CSV record as written by export, or null when it is not one (the header, say). */
    private static ContentValues toValues(List<String> record) {
        // The header passes this check, but valueOf("format") below rejects it.
        if (record.size() < 4 || record.get(0) == null)
            return null;
        ContentValues values = new ContentValues();
        try {
            // valueOf throws on an unknown or null name and parseLong on non-digits. All are
            // RuntimeExceptions, which reject the record.
            values.put("format", BarcodeFormat.valueOf(record.get(2)).name());
            values.put("timestamp", Long.parseLong(record.get(3)));
        } catch (RuntimeException e) {
            return null;
        }
        values.put("text", record.get(0));
        values.put("display", record.get(1));
        // details and name are optional, so four-field records import too.
        values.put("details", record.size() > 4 ? record.get(4) : null);
        values.put("name", record.size() > 5 ? record.get(5) : null);
        return values;
    }

    /** RFC 4180 records; an empty unquoted field is null. */
    private static List<List<String>> parseCsv(String text) {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false, quoted = false;
        // One step past the end reads as '\n', closing the last field and record without a
        // trailing line end. A file ending in CRLF thus adds a final record [null], which toValues
        // drops as too short. A quote left open at the end keeps its record out of the result.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (inQuotes) {
                if (c != '"')
                    field.append(c);
                else if (i + 1 < text.length() && text.charAt(i + 1) == '"')
                    field.append(text.charAt(++i));
                else
                    inQuotes = false;
            } else if (c == '"') {
                // Text before and after the quoted part stays in the same field. quoted marks the
                // field as present even when it is empty.
                inQuotes = quoted = true;
            } else if (c == ',' || c == '\r' || c == '\n') {
                record.add(quoted || field.length() > 0 ? field.toString() : null);
                field.setLength(0);
                quoted = false;
                if (c != ',') {
                    // CRLF counts as one line end. A lone CR or LF also ends a record, and an
                    // empty line yields [null].
                    if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
                        i++;
                    records.add(record);
                    record = new ArrayList<>();
                }
            } else {
                field.append(c);
            }
        }
        return records;
    }
}
