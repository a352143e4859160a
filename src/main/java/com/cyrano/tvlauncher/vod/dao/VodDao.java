/*
 * Data access object of the on-demand screen; it only keeps the context it was built with.
 */
package com.cyrano.tvlauncher.vod.dao;

import android.content.Context;

public class VodDao {

    private final Context context;

    public VodDao(Context context) {
        this.context = context;
    }
}
