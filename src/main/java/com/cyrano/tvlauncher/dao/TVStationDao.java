/*
 * Favourite channels store, one per process: reads every row of tvs_collect, inserts a favourite
 * and deletes one by channel name.
 */
package com.cyrano.tvlauncher.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrano.tvlauncher.dao.bean.TVSCollect;
import com.cyrano.tvlauncher.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * getInstance uses the first caller's context only to fetch the shared DatabaseHelper; contexts
 * passed by later calls are ignored. Each method asks the helper for a database on every call and
 * leaves it open for the helper to manage. Rows come back in insertion order. Inserts do not
 * enforce unique channels, and a delete removes every row that carries the same channel name.
 */
public class TVStationDao {

    private static TVStationDao instance;
    private final DatabaseHelper helper;

    private TVStationDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    public static synchronized TVStationDao getInstance(Context context) {
        if (instance == null) {
            instance = new TVStationDao(context);
        }
        return instance;
    }

    /** 查询全部收藏 */
    public List<TVSCollect> queryAllTvsi() {
        List<TVSCollect> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Null columns and selection read every column of every row, sorted by ascending _id; an
        // empty table gives an empty list, and the cursor is closed by the try.
        try (Cursor cursor = db.query(DatabaseHelper.TABLE_TVS_COLLECT, null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                TVSCollect item = new TVSCollect();
                // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks the
                // column.
                item.setChannelname(cursor.getString(cursor.getColumnIndexOrThrow("channelname")));
                item.setChannelpic(cursor.getString(cursor.getColumnIndexOrThrow("channelpic")));
                item.setNextlink(cursor.getString(cursor.getColumnIndexOrThrow("nextlink")));
                item.setTvindex(cursor.getInt(cursor.getColumnIndexOrThrow("tvindex")));
                item.setCollectTime(cursor.getLong(cursor.getColumnIndexOrThrow("collecttime")));
                list.add(item);
            }
        }
        return list;
    }

    /** 添加收藏 */
    public void addTvsi(TVSCollect item) {
        ContentValues values = new ContentValues();
        values.put("channelname", item.getChannelname());
        values.put("channelpic", item.getChannelpic());
        values.put("nextlink", item.getNextlink());
        values.put("tvindex", item.getTvindex());
        values.put("collecttime", item.getCollectTime());
        // Nothing checks for an existing row, so adding the same channel twice stores two rows.
        helper.getWritableDatabase().insert(DatabaseHelper.TABLE_TVS_COLLECT, null, values);
    }

    /** 按频道名删除收藏 */
    public void deleteTvsi(TVSCollect item) {
        // Matching is by name only, so every duplicate row of that channel is deleted together.
        helper.getWritableDatabase().delete(DatabaseHelper.TABLE_TVS_COLLECT, "channelname = ?",
                new String[]{item.getChannelname()});
    }
}
