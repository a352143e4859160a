/*
 * The app's SQLite database, one helper per process. Its schema holds the favourites table
 * tvs_collect; an upgrade drops and recreates it.
 */
package com.cyrano.tvlauncher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * getInstance keeps the application context, so the single helper never holds an activity.
 * SQLiteOpenHelper calls onCreate only when the database file is new, and onUpgrade when
 * DB_VERSION is higher than the version stored in the file. Raising DB_VERSION therefore drops
 * every saved favourite.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "tvlauncher.db";
    private static final int DB_VERSION = 1;
    /** 收藏表 */
    public static final String TABLE_TVS_COLLECT = "tvs_collect";

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These column names must match the ones TVStationDao reads and writes; the AUTOINCREMENT
        // _id gives the insertion order that queries sort by.
        db.execSQL("CREATE TABLE " + TABLE_TVS_COLLECT + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "channelname TEXT, "
                + "channelpic TEXT, "
                + "nextlink TEXT, "
                + "tvindex INTEGER, "
                + "collecttime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TVS_COLLECT);
        onCreate(db);
    }
}
