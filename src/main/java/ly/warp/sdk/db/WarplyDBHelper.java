/*
 * Keeps the user's access and refresh tokens in a one-table SQLite database that is reached
 * through one process-wide helper. getInstance creates the helper lazily, saveAuthAccess replaces
 * the stored pair, getAuthValue reads one column of it and clearAuth empties the table. The
 * instance data methods are synchronized on the shared helper, so a write on one thread and a read
 * on another do not interleave.
 */
package ly.warp.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's local database. The "auth" table holds the user's tokens while logged in.
 */
public class WarplyDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "warply.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE_AUTH = "auth";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";

    private static WarplyDBHelper mDBHelperInstance;

    public static synchronized WarplyDBHelper getInstance(Context context) {
        if (mDBHelperInstance == null) {
            // Keeping the application context means the shared static helper never holds on to the
            // activity that first asked for it.
            mDBHelperInstance = new WarplyDBHelper(context.getApplicationContext());
        }
        return mDBHelperInstance;
    }

    private WarplyDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. The table has no key, so
        // saveAuthAccess keeps it to one row by deleting before it inserts.
        db.execSQL("CREATE TABLE " + TABLE_AUTH + " (" + KEY_ACCESS_TOKEN + " TEXT, "
                + KEY_REFRESH_TOKEN + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized boolean isTableNotEmpty(String table) {
        // Counts the rows and answers true when there is at least one, for example after a login
        // has stored its tokens.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table) > 0;
    }

    /**
     * Keeps one pair of tokens: the new pair replaces any older one.
     */
    public synchronized void saveAuthAccess(String accessToken, String refreshToken) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first leaves at most one row, so the first row that getAuthValue reads is the
        // pair saved last.
        db.delete(TABLE_AUTH, null, null);
        ContentValues values = new ContentValues();
        values.put(KEY_ACCESS_TOKEN, accessToken);
        values.put(KEY_REFRESH_TOKEN, refreshToken);
        db.insert(TABLE_AUTH, null, values);
    }

    /**
     * The stored token of the given column, or null when logged out.
     */
    public synchronized String getAuthValue(String column) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_AUTH, new String[]{column},
                null, null, null, null, null)) {
            // moveToFirst is false on an empty table, so a logged-out user gets null.
            // Try-with-resources closes the cursor on both paths.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public synchronized void clearAuth() {
        getWritableDatabase().delete(TABLE_AUTH, null, null);
    }
}
