/*
 * Stores push message records in a SQLite table and reads them back as cursors. open() must run
 * before any other call, because every insert, update and query goes through the database field it
 * sets, and close() ends that handle. Table and column names come from the strings table built
 * once in the static initializer. cols fixes the column order of every query, and fillRecord reads
 * a cursor row by position in that same order into a MessageRecord.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.android.util.Logger;

public final class MessageStore {

    /**
     * Read by fixed index throughout the class: entry 4 is the table for every insert, update and
     * query, and the rest are column names or WHERE-clause fragments.
     */
    static final String[] strings;
    /**
     * Projection for all three queries; positions 1 to 7 must stay in the order fillRecord reads
     * them.
     */
    public static final String cols[];
    private Context context;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public MessageStore(Context context) {
        this.context = context;
    }

    public final void open() {
        this.dbHelper = new DatabaseHelper(this.context);
        // Falls back to getReadableDatabase when opening a writable handle throws.
        try {
            database = dbHelper.getWritableDatabase();
            return;
        } catch (Exception e) {
            database = dbHelper.getReadableDatabase();
        }
    }

    public final void close() {
        this.database.close();
    }

    /**
     * Starts a new row with the count column at 1 and the state and strings[0] columns at 0, and
     * returns the rowid from insert, which is -1 on failure.
     */
    public final long insertMessage(long id, int count, int state, int delnt, String content, long broadcastTime, long createTime) {
        ContentValues cv = new ContentValues();
        cv.put(strings[6], id);
        cv.put(strings[2], 1);
        cv.put(strings[3], 0);
        cv.put(strings[0], 0);
        cv.put(strings[5], content);
        cv.put(strings[7], broadcastTime);
        cv.put(strings[9], createTime);
        return database.insert(strings[4], null, cv);
    }

    public final Cursor queryById(long id, int flag) {
        // id's decimal digits are spliced into the SQL between fixed fragments, so id 42 yields
        // strings[8] + "42" + strings[10] + strings[11]. The cursor stays open for the caller on
        // its first row; on an empty result moveToFirst returns false, and fillRecord's count
        // check skips it.
        String cond = new StringBuilder(strings[8]).append(id).append(strings[10]).append(strings[11]).toString();
        Cursor crs = database.query(true, strings[4], cols, cond, null, null, null, null, null);
        if (crs != null) {
            crs.moveToFirst();
        }
        return crs;
    }

    /**
     * Returns true only if the clause matched at least one row; zero matches gives false and
     * creates no row.
     */
    public final boolean updateMessage(long id, int count, int state, int delnt, String content, long broadcastTime, long createTime) {
        String cond = new StringBuilder(strings[8]).append(id).toString();
        ContentValues cv = new ContentValues();
        cv.put(strings[6], id);
        cv.put(strings[2], count);
        cv.put(strings[3], state);
        cv.put(strings[0], 0);
        cv.put(strings[5], content);
        cv.put(strings[7], broadcastTime);
        cv.put(strings[9], createTime);
        if (database.update(strings[4], cv, cond, null) > 0) {
            return true;
        }
        return false;
    }

    public final Cursor queryByTypeAndId(int type, long time) {
        String cond = new StringBuilder(strings[14]).append(1).append(strings[12]).append("").append(time).toString();
        Cursor crs = database.query(true, strings[4], cols, cond, null, null, null, null, null);
        if (crs != null) {
            crs.moveToFirst();
        }
        return crs;
    }

    /**
     * One update over every row matched by the fixed clause in strings[1]; true if any row
     * changed.
     */
    public final boolean markAllDismissed() {
        String cond = strings[1];
        ContentValues cv = new ContentValues();
        cv.put(strings[2], 0);
        cv.put(strings[3], 1);
        cv.put(strings[0], 0);

        if (database.update(strings[4], cv, cond, null) > 0) {
            return true;
        }
        return false;
    }

    public final Cursor queryByTimeWindow(long time, long window) {
        // Both bounds come from time alone: with time 1000000 the clause reads strings[13] +
        // "1300000" + strings[12] + "1000000".
        String cond = new StringBuilder(strings[13]).append(time + 300000L).append(strings[12]).append("").append(time).toString();
        Cursor crs = database.query(true, strings[4], cols, cond, null, null, null, null, null);
        if (crs != null) {
            crs.moveToFirst();
        }
        return crs;
    }

    /**
     * Copies the current row by position and skips column 0, so the cursor must come from a query
     * using cols and already sit on a row, as the query methods leave it. A null or empty cursor
     * only logs.
     */
    public static void fillRecord(Cursor cursor, MessageRecord record) {
        if ((cursor != null) && (cursor.getCount() != 0)) {
            if (record == null) {
                record = new MessageRecord();
            }
            record.setId(cursor.getLong(1));
            record.setCount(cursor.getInt(2));
            record.setState(cursor.getInt(3));
            record.setDelnt(cursor.getInt(4));
            record.setContent(cursor.getString(5));
            record.setBroadcastTime(cursor.getLong(6));
            record.setCreateTime(cursor.getLong(7));
            record.toString();
            Logger.debug();
            return;
        }
        Logger.verbose();
    }

    // Decodes the obfuscated string table and builds the column list.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        // Column 0 is a separately decoded name; positions 1 to 7 reuse strings entries in
        // fillRecord's read order.
        String[] s = new String[8];
        s[0] = decode("");
        s[1] = strings[6];
        s[2] = strings[2];
        s[3] = strings[3];
        s[4] = strings[0];
        s[5] = strings[5];
        s[6] = strings[7];
        s[7] = strings[9];
        cols = s;
    }

    /**
     * Each char is XORed with one of five keys chosen by index % 5, so position 6 uses 67 and
     * position 10 uses 55 again; applying it twice returns the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
