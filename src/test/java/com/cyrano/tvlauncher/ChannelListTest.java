/*
 * Checks the live screen's channel list panel: its tabs and stations, favourite marks, playing a
 * chosen station, opening the panel by key or by touch, hiding it after idle time, and the
 * province lists of the local tab. Each test starts the app with PanelRun and asserts on view
 * visibility and row texts, on the requests the server logged, on the private playingStation field
 * and on saved preferences.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyrano.tvlauncher.dao.TVStationDao;
import com.cyrano.tvlauncher.dao.bean.TVSCollect;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Jobs 3 and 4: the channel list panel, its tabs, stations and provinces. */
public class ChannelListTest extends PanelRun {

    /**
     * A tap at half the 540 px height: DOWN and UP are dispatched at the same instant to the whole
     * activity, then 200 ms of settling lets the posted panel changes run.
     */
    private void touch(float x) {
        long t = SystemClock.uptimeMillis();
        live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 270, 0));
        live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 270, 0));
        settle(200);
    }

    @Test
    public void okKeyOpensPanelWithTabsAndStationsAndChoosingAStationPlaysIt() {
        // The favourite is stored in the database before start, so the heart mark checked below
        // must come from stored data.
        TVSCollect fav = new TVSCollect();
        fav.setChannelname("CCTV-5 体育");
        TVStationDao.getInstance(RuntimeEnvironment.getApplication()).addTvsi(fav);
        start();
        open();
        assertEquals(View.VISIBLE, shown(R.id.ll_video_source));
        assertEquals(Arrays.asList("收藏", "央视", "卫视", "地方台"), titles(R.id.rv_video_source));
        assertEquals(Arrays.asList("CCTV-1 综合", "CCTV-2 财经", "CCTV-5 体育", "CCTV-13 新闻"),
                titles(R.id.rv_video_source_list));
        // Row 3 is CCTV-13; its number 13 is shown zero-padded to three digits, "013".
        View news = row(list(R.id.rv_video_source_list), 3);
        assertEquals("013", text(news, R.id.tv_position));
        assertFalse(text(news, R.id.lv_text_program).isEmpty());
        // Only the stored favourite at row 2 shows the heart; row 3 does not.
        assertNotEquals(View.VISIBLE, news.findViewById(R.id.iv_favorite).getVisibility());
        assertEquals(View.VISIBLE, row(list(R.id.rv_video_source_list), 2)
                .findViewById(R.id.iv_favorite).getVisibility());

        chooseTab(2);
        assertEquals(Arrays.asList("湖南卫视", "浙江卫视", "东方卫视", "北京卫视"), titles(R.id.rv_video_source_list));
        row(list(R.id.rv_video_source_list), 3).performClick();
        // Playing the clicked station sends a detail request with id 24, and the info bar then
        // shows the same number as "024".
        waitFor(() -> server.requests().contains("/api.php/localhost/vod/?ac=detail&ids=24"));
        settle(300);
        assertEquals("北京卫视", ((VodDataInfo) field(live, "playingStation")).getTitle());
        // Choosing a station hides the panel and shows the info bar in its place.
        assertEquals(View.GONE, shown(R.id.ll_video_source));
        assertEquals(View.VISIBLE, shown(R.id.ll_tv_info_bar));
        assertEquals("北京卫视", label(R.id.tv_current_station));
        assertEquals("024", label(R.id.tv_current_position));
    }

    /** On a remote (no touch mode) the panel opens on the playing station each time; the arrows take no focus. */
    @Test
    public void onARemoteThePanelOpensOnThePlayingStation() {
        // Outside touch mode focus is drawn as on a remote, so the focused row shows which station
        // the panel opened on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        start();
        for (int i = 0; i < 2; i++) {
            open();
            assertEquals("CCTV-13 新闻", text(live.getWindow().getCurrentFocus(), R.id.lv_text));
            // 5000 ms of idle time lets the panel hide, so the second pass opens it again from
            // closed.
            elapse(5000);
        }
        assertFalse(live.findViewById(R.id.iv_video_source_list_right).isFocusable());
    }

    @Test
    public void touchOnLeftHalfOpensThePanelAndRightHalfDoesNot() {
        start();
        int width = live.findViewById(android.R.id.content).getWidth();
        // A tap at 0.75 of the width is on the right half and opens the settings panel, not the
        // list; BACK closes the settings panel before the left-half tap.
        touch(width * 0.75f);
        assertEquals(View.GONE, shown(R.id.ll_video_source));
        assertEquals(View.VISIBLE, shown(R.id.ll_settings_panel));
        key(live, KeyEvent.KEYCODE_BACK);
        touch(width * 0.25f);
        assertEquals(View.VISIBLE, shown(R.id.ll_video_source));
    }

    @Test
    public void panelHidesFiveSecondsAfterTheLastKey() {
        start();
        open();
        elapse(5000);
        assertEquals(View.GONE, shown(R.id.ll_video_source));
        open();
        // The key at 4000 ms restarts the countdown, so the panel is still shown 4000 ms after the
        // key and is hidden 1000 ms later, at 5000 ms.
        elapse(4000);
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        elapse(4000);
        assertEquals(View.VISIBLE, shown(R.id.ll_video_source));
        elapse(1000);
        assertEquals(View.GONE, shown(R.id.ll_video_source));
    }

    @Test
    public void localTabShowsProvincesAndAProvinceListsItsStations() {
        start();
        open();
        // The local tab shows the province column and lists the first province's stations.
        chooseTab(3);
        assertEquals(View.VISIBLE, shown(R.id.fl_province));
        assertEquals(Arrays.asList("广东", "浙江"), titles(R.id.rv_province));
        assertEquals(Arrays.asList("广东珠江", "广州综合"), titles(R.id.rv_video_source_list));
        // The click goes to the province row's text view.
        row(list(R.id.rv_province), 1).findViewById(R.id.lv_text).performClick();
        settle(100);
        assertEquals(Arrays.asList("杭州综合", "宁波新闻"), titles(R.id.rv_video_source_list));
        // a local station played is remembered with its province
        row(list(R.id.rv_video_source_list), 1).performClick();
        waitFor(() -> server.requests().contains("/api.php/localhost/vod/?ac=detail&ids=42"));
        // The saved preferences are polled rather than read at once, since they can be written
        // after the detail request.
        waitFor(() -> "zhejiang".equals(prefs().getString("last_watched_province", "")));
        assertEquals("difangtai", prefs().getString("last_watched_type", ""));
        assertEquals("宁波新闻", ((VodDataInfo) field(live, "playingStation")).getTitle());
    }
}
