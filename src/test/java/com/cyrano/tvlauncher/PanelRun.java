package com.cyrano.tvlauncher;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.adapter.TVTabAdapter;
import com.cyrano.tvlauncher.vod.VodTVLivePlayActivity;

import java.util.ArrayList;
import java.util.List;

/** The live screen and its channel list panel, as the panel tests (jobs 3 to 6) reach them. */
public abstract class PanelRun extends AppRun {

    protected VodTVLivePlayActivity live;

    /** Starts the app and waits until it plays its start channel. */
    protected void start() {
        live = startApp();
        waitFor(() -> field(live, "playingStation") != null);
    }

    /** OK key: opens the panel and lets its posted sync run. */
    protected void open() {
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(200);
    }

    protected RecyclerView list(int id) {
        return live.findViewById(id);
    }

    protected int shown(int id) {
        return live.findViewById(id).getVisibility();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of a TextView of the live screen. */
    protected String label(int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    /** The lv_text of every row of a list. */
    protected List<String> titles(int listId) {
        RecyclerView rv = list(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(text(row(rv, i), R.id.lv_text));
        }
        return out;
    }

    /** Clicks a tab's text while the remote's focus is on the tab list (on its highlighted tab). */
    protected void chooseTab(int position) {
        RecyclerView tabs = list(R.id.rv_video_source);
        row(tabs, ((TVTabAdapter) tabs.getAdapter()).current_position).requestFocus();
        row(tabs, position).findViewById(R.id.lv_text).performClick();
        settle(100);
    }
}
