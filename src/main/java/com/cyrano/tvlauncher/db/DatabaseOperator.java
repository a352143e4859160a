/*
 * Opens a database handle through the shared DatabaseHelper as soon as it is constructed, so every
 * new operator already holds an SQLiteDatabase.
 */
package com.cyrano.tvlauncher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class DatabaseOperator {

    private Context context;
    private DatabaseHelper databaseHelper;
    private SQLiteDatabase sqliteDatabase;

    public DatabaseOperator(Context context) {
        this.context = context;
        open();
    }

    public void open() {
        databaseHelper = DatabaseHelper.getInstance(context);
        try {
            sqliteDatabase = databaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            sqliteDatabase = databaseHelper.getReadableDatabase();
        }
    }
}
