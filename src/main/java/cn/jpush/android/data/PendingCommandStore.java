/*
 * Keeps command text in a single-table SQLite database reached through one lazily created helper.
 * query returns the rows oldest first, insert adds one, and delete removes one by id.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the commands the push service could not send before it stopped, for its next start.
 */
public final class PendingCommandStore extends SQLiteOpenHelper {
    private static final String TABLE = "pending_commands";
    private static final String ID = "_id";
    private static final String COMMAND = "command";
    private static PendingCommandStore instance;

    private PendingCommandStore(Context context) {
        super(context, "push_pending.db", null, 1);
    }

    private static synchronized SQLiteDatabase open(Context context) {
        if (instance == null) {
            // Uses the application context, so the shared helper does not keep the first caller's
            // activity or service alive.
            instance = new PendingCommandStore(context.getApplicationContext());
        }
        // Synchronized, so two threads never create two helpers; each call asks the helper for its
        // writable database.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COMMAND + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        // A version change drops every pending command.
        onCreate(db);
    }

    public static Cursor query(Context context) {
        // Ordered by the autoincrement id, which is insertion order; the caller must close the
        // cursor.
        return open(context).query(TABLE, new String[] {ID, COMMAND}, null, null, null, null, ID);
    }

    public static long insert(Context context, String command) {
        ContentValues values = new ContentValues();
        values.put(COMMAND, command);
        // Returns the new row id, or -1 when the insert failed.
        return open(context).insert(TABLE, null, values);
    }

    public static int delete(Context context, int id) {
        // Returns how many rows were removed: 0 when the id was not present.
        return open(context).delete(TABLE, ID + "=?", new String[] {String.valueOf(id)});
    }
}
