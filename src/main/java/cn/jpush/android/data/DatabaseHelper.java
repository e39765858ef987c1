/*
 * Creates an eight-column table at schema version 1. Table and column names come from
 * MessageStore, so both classes always use the same names.
 */
package cn.jpush.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Opens the local notification database and creates {@link MessageStore}'s table with its columns. */
final class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "local_notifications.db";

    DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String[] cols = MessageStore.cols;
        // Column 0 is the autoincrement key. Columns 1, 6 and 7 are LONG, columns 2 to 4 INTEGER,
        // and column 5 TEXT.
        db.execSQL("CREATE TABLE " + MessageStore.strings[4] + " (" + cols[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + cols[1] + " LONG, " + cols[2] + " INTEGER, " + cols[3] + " INTEGER, " + cols[4] + " INTEGER, "
                + cols[5] + " TEXT, " + cols[6] + " LONG, " + cols[7] + " LONG)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table with all its stored rows, then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + MessageStore.strings[4]);
        onCreate(db);
    }
}
