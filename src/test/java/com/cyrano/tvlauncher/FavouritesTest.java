/*
 * Checks favourites: a long press on a station row adds it or removes it, shows a toast and
 * toggles the heart. The database holds favourites oldest first, while the favourites tab lists
 * them newest first. restart throws away the in-memory state but keeps the database, which shows
 * that favourites come back from storage.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.cyrano.tvlauncher.dao.TVStationDao;
import com.cyrano.tvlauncher.dao.bean.TVSCollect;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5: favourites by long press, kept in SQLite across restarts, listed newest first. */
public class FavouritesTest extends PanelRun {

    private List<String> stored() {
        List<String> names = new ArrayList<>();
        // Reads the database directly, in the order queryAllTvsi returns, which the assertions
        // expect to be the order of adding.
        for (TVSCollect c : TVStationDao.getInstance(RuntimeEnvironment.getApplication()).queryAllTvsi()) {
            names.add(c.getChannelname());
        }
        return names;
    }

    private void longPress(int position) {
        row(list(R.id.rv_video_source_list), position).performLongClick();
        settle(20);
    }

    /** A new process: no singletons or data in memory, no activity starts left from the last one. */
    private void restart() throws Exception {
        // The loop has no body because each call removes one pending intent; it drains them so the
        // new process starts with none.
        while (shadowOf(live).getNextStartedActivity() != null) {
            // the membership refusals of the first process opened the personal centre
        }
        // freshProcess resets singletons and TVData but not the database file, so the favourites
        // are still there after the restart.
        freshProcess();
        start();
    }

    @Test
    public void longPressAddsAndRemovesFavouritesKeptAcrossRestartsNewestFirst() throws Exception {
        start();
        open();
        longPress(1);
        assertEquals("已收藏 CCTV-2 财经", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(list(R.id.rv_video_source_list), 1)
                .findViewById(R.id.iv_favorite).getVisibility());
        longPress(2);
        // Stored order is oldest first, while the favourites tab just below lists CCTV-5 first.
        assertEquals(Arrays.asList("CCTV-2 财经", "CCTV-5 体育"), stored());
        chooseTab(0);
        assertEquals(Arrays.asList("CCTV-5 体育", "CCTV-2 财经"), titles(R.id.rv_video_source_list));

        restart();
        open();
        chooseTab(0);
        assertEquals(Arrays.asList("CCTV-5 体育", "CCTV-2 财经"), titles(R.id.rv_video_source_list));
        // A long press on the favourites tab removes the favourite from the database and from the
        // shown list at the same time.
        longPress(0);
        assertEquals("已取消收藏 CCTV-5 体育", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("CCTV-2 财经"), stored());
        assertEquals(Arrays.asList("CCTV-2 财经"), titles(R.id.rv_video_source_list));
    }
}
