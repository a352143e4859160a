/*
 * Starts the app with no preset preferences and checks the loaded tabs, the channel list and the
 * program guide. It also checks that the recommended CCTV-13 is chosen, its detail (id 13)
 * requested, and that playing it is refused with a membership toast and a jump to EmpowerActivity.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyrano.tvlauncher.tv2.TVData;
import com.cyrano.tvlauncher.vod.VodTVLivePlayActivity;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the start, from the launcher to the live screen playing its start channel. */
public class StartTest extends AppRun {

    @Test
    public void startLoadsDataAndPlaysTheRecommendedChannelUpToTheMembershipCheck() {
        VodTVLivePlayActivity live = startApp();
        assertEquals(4, TVData.getTabData().size());
        assertEquals(2, TVData.getDifangTabData().size());
        assertEquals("CCTV-1 综合", TVData.getVodDataInfoMap().get("yangshi").get(0).getTitle());
        assertTrue(TVData.getProgramsByChannel("CCTV1").size() > 10);
        // The playing station and the opened screen are checked only after the toast has appeared.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请先开通会员", ShadowToast.getTextOfLatestToast());
        VodDataInfo playing = field(live, "playingStation");
        assertEquals("CCTV-13 新闻", playing.getTitle());
        Intent opened = shadowOf(live).getNextStartedActivity();
        assertEquals(EmpowerActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(server.requests().contains("/api.php/localhost/vod/?ac=detail&ids=13"));
    }
}
