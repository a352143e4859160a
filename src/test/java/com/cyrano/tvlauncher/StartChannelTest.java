/*
 * Checks which channel the live screen plays first on a fresh start, given the stored start
 * channel preference, last watched link and type, and blocked categories. startsOn resets the
 * process, writes those preferences, starts the app and waits until the live screen has opened
 * another screen. It then reports the playing station's title and the id of the last detail
 * request sent since that start. The second test swaps the stub server's shared "recommend" data
 * for 0 and puts it back afterwards.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import com.cyrano.tvlauncher.dao.TVStationDao;
import com.cyrano.tvlauncher.dao.bean.TVSCollect;
import com.cyrano.tvlauncher.vod.VodTVLivePlayActivity;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

/** Job 1: the start channel setting (favourite, last watched) and its fallback to the first tab with channels. */
public class StartChannelTest extends AppRun {

    /** A fresh start with these settings: the playing title and the id of the detail it requested. */
    private String startsOn(int startChannel, String lastLink, String lastType, String blocked) throws Exception {
        freshProcess();
        prefs().edit().clear().putInt("start_channel", startChannel).putString("last_watched_nextlink", lastLink)
                .putString("last_watched_type", lastType).putString("blocked_categories", blocked).apply();
        // Only requests sent after this mark belong to this start.
        int mark = server.requests().size();
        VodTVLivePlayActivity live = startApp();
        waitFor(() -> shadowOf(live).getNextStartedActivity() != null);  // played up to the refused check
        List<String> sent = server.requests().subList(mark, server.requests().size());
        // The last detail request wins; with none the id part stays empty, so the result ends with
        // a bare space.
        String detail = sent.stream().filter(r -> r.contains("ac=detail")).reduce((a, b) -> b).orElse("");
        // For example "…?ac=detail&ids=24" leaves "24", giving "北京卫视 24".
        return ((VodDataInfo) field(live, "playingStation")).getTitle() + " " + detail.replaceAll(".*ids=", "");
    }

    @Test
    public void theChosenStartChannelPlays() throws Exception {
        TVSCollect fav = new TVSCollect();
        fav.setChannelname("北京卫视");
        fav.setChannelpic("BeijingTV");
        fav.setNextlink("?ac=detail&ids=24");
        fav.setCollectTime(1000);
        // The favourite is saved in the database before the start, so start channel 1 has a
        // favourite to play.
        TVStationDao.getInstance(RuntimeEnvironment.getApplication()).addTvsi(fav);
        assertEquals("北京卫视 24", startsOn(1, "", "", ""));
        assertEquals("浙江卫视 22", startsOn(2, "?ac=detail&ids=22", "weishi", ""));
    }

    @Test
    public void withoutAChoiceTheFirstTabWithChannelsPlays() throws Exception {
        assertEquals("CCTV-1 综合 1", startsOn(1, "", "", ""));
        assertEquals("CCTV-1 综合 1", startsOn(2, "", "", ""));
        // Blocking "卫视" drops the last watched "weishi" channel, so it falls back to the first
        // tab.
        assertEquals("CCTV-1 综合 1", startsOn(2, "?ac=detail&ids=22", "weishi", "卫视"));
        // the recommendation server has no channel to recommend
        JsonObject data = field(server, "data");
        JsonElement recommend = data.remove("recommend");
        data.addProperty("recommend", 0);
        try {
            assertEquals("CCTV-1 综合 1", startsOn(0, "", "", ""));
        } finally {
            // The server data is shared by later tests, so it is restored even when the assertion
            // fails.
            data.add("recommend", recommend);
        }
    }
}
