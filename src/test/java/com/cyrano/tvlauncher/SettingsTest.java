/*
 * Drives the live screen's settings panel with MENU, D-pad keys, a touch and clicks on sub menu
 * rows. The main menu has four entries, and moving down through it switches the sub menu list. The
 * tests check several things. They check what each choice writes to the preferences and which
 * category tabs remain. They check which toasts refuse a choice. They check whether the boot
 * broadcast starts the splash screen. Rows are read from the row views, so the checks see the
 * shown text.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.vod.VodTVLivePlayActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 10: the settings panel and its sub menus, driven with the remote. */
public class SettingsTest extends AppRun {

    private VodTVLivePlayActivity startOn(String type, int id) {
        // commit writes synchronously, so the last-watched channel is stored before startApp reads
        // it.
        prefs().edit().putInt("start_channel", 2).putString("last_watched_type", type)
                .putString("last_watched_nextlink", "?ac=detail&ids=" + id).commit();
        VodTVLivePlayActivity live = startApp();
        // The refused start-up play starts another activity; waiting for it means start-up is over
        // before the panel is used.
        waitFor(() -> shadowOf(live).getNextStartedActivity() != null);
        return live;
    }

    /** Texts of a list's rows, read from the row views. */
    protected List<String> texts(VodTVLivePlayActivity live, int list, int text) {
        RecyclerView rv = live.findViewById(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(rv, i).findViewById(text)).getText().toString());
        }
        return out;
    }

    /** The row of the sub menu showing this text. */
    protected View sub(VodTVLivePlayActivity live, String text) {
        // Row positions are found by shown text, so tests do not depend on the order of sub menu
        // rows.
        int i = texts(live, R.id.rv_settings_sub, R.id.tv_sub_title).indexOf(text);
        // The text is the failure message, so a missing row is named in the report.
        assertTrue(text, i >= 0);
        return row(live.findViewById(R.id.rv_settings_sub), i);
    }

    private static long motions() {
        // A request with act=motion is taken as the sign that a line's address was requested.
        return server.requests().stream().filter(r -> r.contains("act=motion")).count();
    }

    private void down(VodTVLivePlayActivity live, int times) {
        for (int i = 0; i < times; i++) key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        // Each down moves the main menu selection by one entry and switches the sub menu; the
        // settle lets it refill before rows are read.
        settle(100);
    }

    @Test
    public void menuOrATouchOnTheRightOpensThePanelWhichClosesOnMenuOrAfterFiveSeconds() {
        VodTVLivePlayActivity live = startOn("weishi", 22);
        View panel = live.findViewById(R.id.ll_settings_panel);
        key(live, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(Arrays.asList("切换线路", "分类屏蔽", "画面比例", "启动频道"),
                texts(live, R.id.rv_settings_main, R.id.tv_main_title));
        key(live, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, panel.getVisibility());

        // A press at x 900 is on the right side of the screen and opens the panel as MENU does.
        live.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 900, 270, 0));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // 4900 ms without input keeps the panel open; 100 ms more reaches the five seconds that
        // close it.
        elapse(4900);
        assertEquals(View.VISIBLE, panel.getVisibility());
        elapse(100);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void switchLineListsTheLinesAndChoosingOneTriesItsAddress() {
        VodTVLivePlayActivity live = startOn("weishi", 22);
        key(live, KeyEvent.KEYCODE_MENU);
        settle(100);
        // The panel opens on line switching, so its sub menu lists the two lines of channel 22.
        assertEquals(Arrays.asList("线路1", "线路2"), texts(live, R.id.rv_settings_sub, R.id.tv_sub_title));
        long motions = motions();
        sub(live, "线路2").performClick();
        assertEquals("线路2", prefs().getString("last_selected_line", ""));
        // Choosing a line saves its name and requests its address, seen as a new motion request.
        waitFor(() -> motions() > motions);
    }

    @Test
    public void blockingRefusesThePlayingCategoryAndTheLastOneAndUnblocksOnASecondChoice() {
        VodTVLivePlayActivity live = startOn("weishi", 22);
        key(live, KeyEvent.KEYCODE_MENU);
        down(live, 1);
        assertEquals(Arrays.asList("收藏", "央视", "卫视", "地方台"),
                texts(live, R.id.rv_settings_sub, R.id.tv_sub_title));
        sub(live, "央视").performClick();
        assertTrue(prefs().getString("blocked_categories", "").contains("央视"));
        // A blocked category leaves the tab list; choosing its row again unblocks it and the tab
        // returns in its place.
        assertEquals(Arrays.asList("收藏", "卫视", "地方台"), tabs(live));
        assertTrue(sub(live, "央视").isSelected());
        sub(live, "央视").performClick();
        assertFalse(prefs().getString("blocked_categories", "").contains("央视"));
        assertEquals(Arrays.asList("收藏", "央视", "卫视", "地方台"), tabs(live));

        sub(live, "卫视").performClick();
        // 卫视 holds the playing channel, so blocking it is refused with a toast and all four tabs
        // stay.
        assertEquals("当前播放频道所在分类不能屏蔽", ShadowToast.getTextOfLatestToast());
        assertEquals(4, tabs(live).size());

        for (String name : new String[]{"收藏", "央视", "地方台"}) sub(live, name).performClick();
        assertEquals(Arrays.asList("卫视"), tabs(live));
        // CCTV-5 plays through its number while 央视 is blocked: then 卫视 is the last one left
        key(live, KeyEvent.KEYCODE_5);
        elapse(2000);
        // Waiting until playingType is yangshi shows the play left 卫视, so 卫视 is now refused only
        // because it is the last category left.
        waitFor(() -> "yangshi".equals(field(live, "playingType")));
        sub(live, "卫视").performClick();
        assertEquals("不能屏蔽所有分类", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("卫视"), tabs(live));
    }

    private List<String> tabs(VodTVLivePlayActivity live) {
        return texts(live, R.id.rv_video_source, R.id.lv_text);
    }

    /** The device has booted: whether the app's launcher was started. */
    private boolean booted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        // Clearing started activities first and idling the looper after the broadcast means only a
        // start made by the boot receiver is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null && SplashActivity.class.getName().equals(started.getComponent().getClassName());
    }

    @Test
    public void ratioStartChannelAndBootChoicesAreSavedAndFavouritesRefusedWhileBlocked() {
        VodTVLivePlayActivity live = startOn("weishi", 22);
        key(live, KeyEvent.KEYCODE_MENU);
        down(live, 2);
        // 16:9 is stored as aspect_ratio 2, the value the playback test uses for that ratio.
        sub(live, "16:9").performClick();
        assertEquals(2, prefs().getInt("aspect_ratio", -1));
        down(live, 1);
        sub(live, "收藏频道").performClick();
        // Favourites as start channel is stored as 1; the recommended choice below is stored as 0.
        assertEquals(1, prefs().getInt("start_channel", -1));
        View boot = sub(live, "开机启动");
        assertEquals(View.VISIBLE, boot.findViewById(R.id.check).getVisibility());
        boolean on = prefs().getBoolean("start_boot", false);
        boot.performClick();
        // Each click flips start_boot from its current value, so the test holds whichever value
        // the preference starts with.
        assertEquals(!on, prefs().getBoolean("start_boot", false));
        assertEquals(!on, booted());
        sub(live, "开机启动").performClick();
        assertEquals(on, prefs().getBoolean("start_boot", false));
        assertEquals(on, booted());

        // Two ups return to category blocking, where favourites is blocked before moving down
        // again to the start channel entry.
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        settle(100);
        sub(live, "收藏").performClick();
        down(live, 2);
        sub(live, "推荐频道").performClick();
        sub(live, "收藏频道").performClick();
        // With favourites blocked, choosing them as start channel is refused and start_channel
        // keeps the 0 of the recommended choice.
        assertEquals("请先将我的收藏取消分类屏蔽", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt("start_channel", -1));
        // the refused choice must not be marked as the chosen one
        assertEquals(View.GONE, sub(live, "收藏频道").findViewById(R.id.tv_check).getVisibility());
        assertEquals(View.VISIBLE, sub(live, "推荐频道").findViewById(R.id.tv_check).getVisibility());
    }
}
