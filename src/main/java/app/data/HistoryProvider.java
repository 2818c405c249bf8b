/*
 * Serves one SQLite table through the ContentProvider interface at a single URI. Each entry point
 * except getType and call checks the URI first. It then runs the matching call on the helper built
 * in onCreate and notifies that URI after any write that changed rows. Queries set the same URI as
 * their notification URI, so their cursors learn of later writes. call() adds two side methods:
 * opening the database early and checkpointing its write-ahead log.
 */
package app.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

/**
 * The history table in SQLite, served at HistoryContract.CONTENT_URI. Every change notifies
 * that URI, so cursors queried from it reload.
 */
public class HistoryProvider extends ContentProvider {
    /** call() methods: open the database ahead of use; write its log into the database file. */
    public static final String OPEN = "open";
    public static final String FLUSH = "flush";

    /**
     * Set in onCreate before any other entry point runs; the database file itself is only opened
     * by the first get*Database call.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "history.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs once, when the file is first created at version 1; the id column is the
                // primary key that insert's conflict rule matches on.
                db.execSQL("CREATE TABLE " + HistoryContract.TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, display TEXT, format TEXT, timestamp INTEGER, details TEXT, favorite INTEGER NOT NULL DEFAULT 0, sorting_order INTEGER NOT NULL DEFAULT 0, name TEXT)");
            }

            // Empty, so raising the version passed to the helper leaves the existing table as it
            // is.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Only the exact table URI passes; a URI with an appended id, such as the one insert returns,
     * throws IllegalArgumentException.
     */
    private static void check(Uri uri) {
        if (!HistoryContract.CONTENT_URI.equals(uri))
            throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(HistoryContract.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        Cursor cursor = helper.getReadableDatabase().query(HistoryContract.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Binds the cursor to the table URI, so the notifyChange after any write makes holders of
        // this cursor reload.
        cursor.setNotificationUri(getContext().getContentResolver(), HistoryContract.CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Same directory type for any URI, with no check.
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + HistoryContract.AUTHORITY + "." + HistoryContract.TABLE;
    }

    /** A row whose id is already there replaces it (the undo of a delete puts a row back). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        // CONFLICT_REPLACE removes a row with the same primary key before writing; a result of -1
        // means failure, and then nothing is notified and null is returned.
        long id = helper.getWritableDatabase().insertWithOnConflict(HistoryContract.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0)
            return null;
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    /** All rows in one transaction, with one notification. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        check(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                // Plain insert returns -1 instead of throwing, so a failing row, such as one with
                // a duplicate id, is skipped and left out of the count while the other rows still
                // commit.
                if (db.insert(HistoryContract.TABLE, null, row) >= 0)
                    count++;
            }
            db.setTransactionSuccessful();
        } finally {
            // Commits only if setTransactionSuccessful was reached; an exception inside the loop
            // rolls back every row.
            db.endTransaction();
        }
        if (count > 0)
            notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        // A null selection deletes every row.
        int count = helper.getWritableDatabase().delete(HistoryContract.TABLE, selection, selectionArgs);
        if (count > 0)
            notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        int count = helper.getWritableDatabase().update(HistoryContract.TABLE, values, selection, selectionArgs);
        if (count > 0)
            notifyChange();
        return count;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (OPEN.equals(method)) {
            // The first writable open creates the file and table, so calling this early moves that
            // cost ahead of the first real query.
            helper.getWritableDatabase();
        } else if (FLUSH.equals(method)) {
            // Returns null for every method; an unknown method name does nothing.
            DatabaseUtils.longForQuery(helper.getWritableDatabase(), "PRAGMA wal_checkpoint", null);
        }
        return null;
    }
}
