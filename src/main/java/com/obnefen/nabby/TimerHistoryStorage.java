/*
 * Keeps a history of timer runs, each row holding a start time in UTC to the minute and a minute
 * count. The constructor opens a writable database that stays open until close. insertEntry
 * returns a row id that later update and delete calls use, and queryHistory lists rows newest
 * first. After close, insert and query throw, while delete does nothing.
 */
package com.obnefen.nabby;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimerHistoryStorage {

    private SQLiteDatabase database;
    private TimerHistoryDatabaseHelper helper;

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat createDateFormat() {
        // Seconds are dropped, so two starts within the same UTC minute are stored as the same
        // text.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt;
    }

    private static final SimpleDateFormat dateFormat = createDateFormat();

    /**
     * Reads text in the stored format back as a UTC Date; malformed text is rethrown as an
     * unchecked RuntimeException.
     */
    public static Date parseDate(final String str) {
        try {
            return dateFormat.parse(str);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    private static final String[] noArgs = new String[0];

    public TimerHistoryStorage(final Context context) {
        if (DebugConfig.debugLogging) {
            Log.d("TimerHistoryStorage", "Opening DB");
        }
        helper = new TimerHistoryDatabaseHelper(context);
        try {
            // The helper creates the table on first open; an open failure is rethrown unchecked,
            // so construction fails.
            database = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        }
    }

    public long insertEntry(final Date start, final int minutes) {
        if (database == null) {
            throw new RuntimeException("Database instance is null");
        }
        ContentValues insertValues = new ContentValues();
        insertValues.put("starttime", dateFormat.format(start));
        insertValues.put("minutes", minutes);
        // SQLiteDatabase.insert returns -1 when no row is inserted, and that value is passed
        // straight to the caller.
        long entryId = 0;
        try {
            entryId = database.insert("timerhistory", null, insertValues);
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        }
        return entryId;
    }

    public void updateMinutes(final long entryId, final int minutes) {
        ContentValues values = new ContentValues();
        values.put("minutes", minutes);
        String idStr = "" + entryId;
        String[] whereArgs = new String[] {
            idStr
        };
        // The update runs inside a transaction; an id that matches no row changes nothing.
        database.beginTransaction();
        try {
            database.update("timerhistory", values, "_id=?", whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public Cursor queryHistory() {
        if (database == null) {
            throw new RuntimeException("Database instance is null");
        }
        Cursor c = null;
        try {
            // datetime(starttime) turns the stored "yyyy-MM-dd HH:mm" text into SQLite's form with
            // seconds, so values read back end in ":00". The caller owns the returned cursor and
            // must close it.
            c = database.rawQuery(
                    "SELECT _id, datetime(starttime), minutes FROM timerhistory ORDER BY _id DESC",
                    noArgs);
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        }
        return c;
    }

    public void close() {
        if (DebugConfig.debugLogging) {
            Log.d("TimerHistoryStorage", "Closing DB");
        }
        if (database != null) {
            database.close();
        }
        // Nulling the fields makes isOpen return false, so later insert and query calls throw and
        // delete calls do nothing.
        database = null;
        helper = null;
    }

    public boolean isOpen() {
        return database != null;
    }

    public void deleteEntry(final long entryId) {
        if (isOpen()) {
            database.beginTransaction();
            try {
                String entryIdStr = entryId + "";
                database.delete("timerhistory", "_id=?",
                        new String[] {
                            entryIdStr
                        });
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }
}
