package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrano.tvlauncher.vod.VodTVLivePlayActivity;
import com.cyrano.tvlauncher.vod.domain.VodUrl;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

/** Jobs 2 and 11: playback of a line behind the membership check, and playback failure. */
public class PlaybackTest extends AppRun {

    /** Starts the app and waits until its own start play has been refused by the membership check. */
    private VodTVLivePlayActivity startRefused() {
        VodTVLivePlayActivity live = startApp();
        refused(live);
        return live;
    }

    /** Waits for the next refusal of the membership check: it opens the personal centre. */
    private void refused(VodTVLivePlayActivity live) {
        waitFor(() -> shadowOf(live).getNextStartedActivity() != null);
    }

    /** Job 2: resolved address and headers reach the player; ratio, progress bar and error panel follow. */
    @Test
    public void aLinePlaysWithItsHeadersAndTheSavedRatio() {
        prefs().edit().putInt("aspect_ratio", 2).apply();
        VodTVLivePlayActivity live = startRefused();
        IjkVideoView player = field(live, "i_video_view");
        View error = field(live, "layout_error");
        error.setVisibility(View.VISIBLE);

        call(live, "fetchPlayUrl", "cctv13_zb2");
        waitFor(player::isPrepared);
        waitFor(() -> error.getVisibility() == View.GONE);

        assertEquals("http://127.0.0.1:18080/live/cctv13_zb2.m3u8", player.getUri().toString());
        assertEquals("TVLive/1.0", player.getHeaders().get("User-Agent"));
        assertEquals("http://127.0.0.1:18080/", player.getHeaders().get("Referer"));
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, ((View) field(live, "progressBar")).getVisibility());
        ViewGroup.LayoutParams lp = player.getLayoutParams();
        assertTrue(lp.width > 0 && lp.height > 0);
        assertEquals(16.0 / 9.0, (double) lp.width / lp.height, 0.01);
    }

    /** Job 11: a failing line makes the lines left be tried; with none left the panel counts down and the next channel plays. */
    @Test
    public void aFailingChannelTriesItsOtherLineThenCountsDownToTheNextChannel() {
        prefs().edit().putInt("start_channel", 2).putString("last_watched_nextlink", "?ac=detail&ids=23")
                .putString("last_watched_type", "weishi").apply();
        VodTVLivePlayActivity live = startRefused();
        List<VodUrl> playing = field(live, "vodUrls");
        assertEquals("dragontv_zb2", playing.get(0).getUrl());

        call(live, "fetchPlayUrl", "dragontv_zb2");
        refused(live);
        assertEquals("dragontv_zb1", playing.get(0).getUrl());

        call(live, "fetchPlayUrl", "dragontv_zb1");
        refused(live);
        assertEquals("dragontv_zb2", playing.get(0).getUrl());
        View error = field(live, "layout_error");
        call(live, "fetchPlayUrl", "dragontv_zb2");
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        TextView next = field(live, "tv_next_time");
        assertEquals("东方卫视", ((TextView) field(live, "tv_error_station")).getText().toString());
        assertEquals("15", next.getText().toString());
        elapse(1000);
        assertEquals("14", next.getText().toString());
        int mark = server.requests().size();
        for (int i = 0; i < 14; i++) elapse(1000);
        waitFor(() -> server.requests().subList(mark, server.requests().size())
                .contains("/api.php/localhost/vod/?ac=detail&ids=24"));
    }

    /** Job 11: a channel with a single line has none left when it fails: the panel shows at once; playback ends its countdown. */
    @Test
    public void aSingleLineChannelShowsTheErrorPanelWhenItFails() {
        VodTVLivePlayActivity live = startRefused();
        key(live, KeyEvent.KEYCODE_2);
        elapse(2000);
        refused(live);
        List<VodUrl> playing = field(live, "vodUrls");
        assertEquals("cctv2_zb1", playing.get(0).getUrl());

        View error = field(live, "layout_error");
        call(live, "fetchPlayUrl", "dragontv_zb2");
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("CCTV-2 财经", ((TextView) field(live, "tv_error_station")).getText().toString());
        assertEquals("cctv2_zb1", playing.get(0).getUrl());

        call(live, "fetchPlayUrl", "cctv2_zb1");
        waitFor(() -> error.getVisibility() == View.GONE);
        int mark = server.requests().size();
        for (int i = 0; i < 16; i++) elapse(1000);
        settle(300);
        assertFalse(server.requests().subList(mark, server.requests().size()).toString().contains("ac=detail"));

        // the address service knows no such address: the same failure
        call(live, "fetchPlayUrl", "cctv2_zb9");
        waitFor(() -> error.getVisibility() == View.VISIBLE);
    }

    /** Job 11: a channel whose detail names no line the app knows fails at once, without the last channel's lines. */
    @Test
    public void aChannelWithNoKnownLineShowsTheErrorPanel() {
        VodTVLivePlayActivity live = startRefused();
        Map<Integer, JsonObject> channels = field(server, "channelsById");
        JsonElement lines = channels.get(2).remove("lines");
        channels.get(2).add("lines", JsonParser.parseString("{\"sd\": {}}"));
        try {
            key(live, KeyEvent.KEYCODE_2);
            elapse(2000);
            View error = field(live, "layout_error");
            waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertEquals("CCTV-2 财经", ((TextView) field(live, "tv_error_station")).getText().toString());
            assertTrue(((List<?>) field(live, "vodUrls")).isEmpty());
        } finally {
            channels.get(2).add("lines", lines);
        }
    }
}
