/*
 * Opens the SQLite database timerhistorydb at schema version 1, creating one timerhistory table
 * with an autoincrement id, a start time and a minutes count.
 */
package com.obnefen.nabby;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class TimerHistoryDatabaseHelper extends SQLiteOpenHelper {

    TimerHistoryDatabaseHelper(final Context context) {
        super(context, "timerhistorydb", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        if (DebugConfig.debugLogging) {
            Log.d("TimerHistoryStorage", "onCreate");
        }
        try {
            // Start times go into the DATETIME column as text. A creation error is logged and
            // swallowed, which leaves the database without the table.
            String sql = "CREATE TABLE " + "timerhistory" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ", " + "starttime" + " DATETIME" + ", " + "minutes" + " INTEGER" + ");";
            db.execSQL(sql);
            Log.w("TimerHistoryStorage", "onCreate completed");
        } catch (SQLiteException ex) {
            Log.w("TimerHistoryStorage", "onCreate failed", ex);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldV, final int newV) {
        if (DebugConfig.debugLogging) {
            Log.d("TimerHistoryStorage", "onUpgrade");
        }
    }

}
