/*
 * Stand-in for the V7LinearLayoutManager of the TvRecyclerView library (com.owen.tvrecyclerview),
 * written from its callers in this project: they only build it with a Context and hand it to a
 * TvRecyclerView, so it is a plain vertical androidx LinearLayoutManager.
 */
package com.owen.tvrecyclerview.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class V7LinearLayoutManager extends LinearLayoutManager {

    public V7LinearLayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }
}
