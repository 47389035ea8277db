/*
 * Gives the SDK one process-wide handle on the quamevio.db SQLite file and thin query, insert,
 * update and delete wrappers. Each wrapper takes a table name, usually one of the QuameVio
 * TABLE_NAME constants, and passes its other arguments straight to SQLiteDatabase. Because the
 * class extends SQLiteAssetHelper, the database is copied from the app's assets the first time it
 * is opened.
 */
package com.quamevio.sdk.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.quamevio.sdk.provider.QuameVio.Comments;
import com.quamevio.sdk.provider.QuameVio.Djs;
import com.quamevio.sdk.provider.QuameVio.MixDownloads;
import com.quamevio.sdk.provider.QuameVio.MixTags;
import com.quamevio.sdk.provider.QuameVio.Mixes;
import com.quamevio.sdk.provider.QuameVio.Tracks;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * Single shared helper over "quamevio.db". Each data method opens the database on every call and
 * returns the result of the matching SQLiteDatabase call.
 */
public class RMWDatabaseHelper extends SQLiteAssetHelper {

    /**
     * When a stored database reports an older version than this one, SQLiteAssetHelper runs its
     * upgrade path on open.
     */
    private static final int DATABASE_VERSION = 5;

    private static final String DATABASE_NAME = "quamevio.db";
    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static RMWDatabaseHelper sInstance;

    public void clearDb() {
    }

    public void clearAndRecreate() {
    }

    private RMWDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized, so two threads making the first call at once still end up with the same
     * instance.
     */
    public static synchronized RMWDatabaseHelper getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new RMWDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private void dropDatabase(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Mixes.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Djs.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tracks.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Comments.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + MixTags.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + MixDownloads.TABLE_NAME);
    }


    /**
     * Opens a readable database and passes null for groupBy and having. The caller owns the
     * returned Cursor and must close it.
     */
    public Cursor query(String tableName, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = this.getReadableDatabase();
        String groupBy = null;
        String having = null;
        return db.query(tableName, projection,
                selection, selectionArgs, groupBy, having, sortOrder);
    }

    /**
     * A null groupBy or having means no grouping; otherwise the result is the same as the
     * five-argument form.
     */
    public Cursor query(String tableName, String[] projection, String selection,
                        String[] selectionArgs, @Nullable String groupBy, @Nullable String having,
                        @Nullable String sortOrder) {

        SQLiteDatabase db = this.getWritableDatabase();
        return db.query(tableName, projection,
                selection, selectionArgs, groupBy, having, sortOrder);
    }

    /**
     * nullColumnHack is needed only when contentValues is empty. The call returns the new row id,
     * or -1 if the insert failed.
     */
    public long insert(String tableName, @Nullable String nullColumnHack,
                       ContentValues contentValues) {

        SQLiteDatabase db = this.getWritableDatabase();
        return db.insert(tableName, nullColumnHack, contentValues);
    }

    /**
     * Returns the number of rows changed. A null selection updates every row in the table.
     */
    public int update(String tableName, ContentValues values,
                      String selection, String[] selectionArgs) {

        SQLiteDatabase db = this.getWritableDatabase();
        return db.update(tableName, values, selection, selectionArgs);
    }

    /**
     * Returns the number of rows deleted. A null selection deletes every row in the table.
     */
    public int delete(String tableName, String selection,
                      String[] selectionArgs) {

        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete(tableName, selection, selectionArgs);
    }
}
