/*
 * Drives the live screen as a remote would. D-pad up and down move between neighbours in the
 * playing category and wrap at both ends. Digits choose a channel by number, and the voice
 * services choose one by name. Each step waits for the detail request of the expected channel id
 * on the shared test server, then for the refused play that starts another activity, then reads
 * the playing station's title.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cyrano.tvlauncher.view.AIOpenService;
import com.cyrano.tvlauncher.view.LiveService;
import com.cyrano.tvlauncher.vod.VodTVLivePlayActivity;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 8 and 9: channel up/down, channel number entry and voice, on the live screen. */
public class RemoteTest extends AppRun {

    /** Starts the app on 浙江卫视 (position 1 of the weishi list) through the last-watched setting. */
    protected VodTVLivePlayActivity startOnZhejiang() {
        // commit writes synchronously, so the last-watched values are stored before startApp reads
        // them.
        prefs().edit().putInt("start_channel", 2).putString("last_watched_type", "weishi")
                .putString("last_watched_nextlink", "?ac=detail&ids=22").commit();
        VodTVLivePlayActivity live = startApp();
        // The refused start-up play starts another activity; waiting for it means start-up is over
        // before any key is sent.
        waitFor(() -> shadowOf(live).getNextStartedActivity() != null);
        return live;
    }

    /** Runs the action, waits for the detail request of channel id and its refused play, checks what plays. */
    protected void plays(VodTVLivePlayActivity live, int id, String title, Runnable action) {
        String path = "/api.php/localhost/vod/?ac=detail&ids=" + id;
        // Counting earlier requests for the path, not just testing for its presence, lets a
        // channel played before be seen again, e.g. id 24 reached first by down and later by up.
        long before = server.requests().stream().filter(path::equals).count();
        action.run();
        waitFor(() -> server.requests().stream().filter(path::equals).count() > before);
        // getNextStartedActivity takes the start off Robolectric's queue, so each wait matches one
        // new refused play.
        waitFor(() -> shadowOf(live).getNextStartedActivity() != null);
        assertEquals(title, title(live));
    }

    private static String title(VodTVLivePlayActivity live) {
        return ((VodDataInfo) field(live, "playingStation")).getTitle();
    }

    private void digits(VodTVLivePlayActivity live, int... codes) {
        // KEYCODE_0 to KEYCODE_9 are consecutive, so adding the digit gives its key code, e.g. 3
        // gives KEYCODE_3.
        for (int c : codes) key(live, KeyEvent.KEYCODE_0 + c);
    }

    @Test
    public void upAndDownPlayTheNeighboursInTheCategoryWrappingAtBothEnds() {
        VodTVLivePlayActivity live = startOnZhejiang();
        assertEquals("浙江卫视", title(live));
        // From id 22, down gives 23 and 24, then wraps from the last weishi channel to the first,
        // id 21; up from 21 wraps back to 24.
        plays(live, 23, "东方卫视", () -> key(live, KeyEvent.KEYCODE_DPAD_DOWN));
        plays(live, 24, "北京卫视", () -> key(live, KeyEvent.KEYCODE_DPAD_DOWN));
        plays(live, 21, "湖南卫视", () -> key(live, KeyEvent.KEYCODE_DPAD_DOWN));
        plays(live, 24, "北京卫视", () -> key(live, KeyEvent.KEYCODE_DPAD_UP));
        plays(live, 23, "东方卫视", () -> key(live, KeyEvent.KEYCODE_DPAD_UP));
        key(live, KeyEvent.KEYCODE_MENU);   // with a panel open the keys move in the panel
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        settle(300);
        assertEquals("东方卫视", title(live));
    }

    @Test
    public void aLocalStationByNumberThenDownStaysInItsProvince() {
        VodTVLivePlayActivity live = startOnZhejiang();
        // 0, 3, 2 is three digits, so it commits at once and plays id 32; the down after it lands
        // on id 31 in the same province.
        plays(live, 32, "广州综合", () -> digits(live, 0, 3, 2));
        plays(live, 31, "广东珠江", () -> key(live, KeyEvent.KEYCODE_DPAD_DOWN));
    }

    @Test
    public void threeDigitsPlayTheChannelOfThatNumber() {
        VodTVLivePlayActivity live = startOnZhejiang();
        TextView input = live.findViewById(R.id.input_number);
        // Two digits only fill the visible input box; the third digit below commits 021 and hides
        // it.
        digits(live, 0, 2);
        assertEquals("02", input.getText().toString());
        assertEquals(View.VISIBLE, input.getVisibility());
        plays(live, 21, "湖南卫视", () -> digits(live, 1));
        assertEquals(View.GONE, input.getVisibility());
    }

    @Test
    public void aPauseCommitsTheDigitsAndAnUnknownNumberIsReported() {
        VodTVLivePlayActivity live = startOnZhejiang();
        TextView input = live.findViewById(R.id.input_number);
        plays(live, 5, "CCTV-5 体育", () -> {
            digits(live, 5);
            assertEquals("5", input.getText().toString());
            assertEquals(View.VISIBLE, input.getVisibility());
            // At 1900 ms the box is still shown; the next 100 ms completes the 2 s pause that
            // commits the single digit 5.
            elapse(1900);
            assertEquals(View.VISIBLE, input.getVisibility());
            elapse(100);
            assertEquals(View.GONE, input.getVisibility());
        });
        digits(live, 9, 9, 9);
        // Three digits commit at once; 999 matches no channel, so a toast names it and CCTV-5
        // keeps playing.
        waitFor(() -> ShadowToast.showedToast("频道号 999 不存在"));
        assertEquals("CCTV-5 体育", title(live));
    }

    @Test
    public void voiceNamesPlayTheFirstMatchingChannel() {
        VodTVLivePlayActivity live = startOnZhejiang();
        // LiveService matches a partial name from the channel extra; AIOpenService matches the
        // keyword cctv-5 against CCTV-5 体育 despite the different case.
        plays(live, 21, "湖南卫视", () -> Robolectric.buildService(LiveService.class,
                new Intent().putExtra("channel", "湖南")).create().startCommand(0, 1));
        plays(live, 5, "CCTV-5 体育", () -> Robolectric.buildService(AIOpenService.class,
                new Intent().putExtra("keyword", "cctv-5")).create().startCommand(0, 1));
        Robolectric.buildService(AIOpenService.class,
                new Intent().putExtra("keyword", "凤凰卫视")).create().startCommand(0, 1);
        // (live screens of earlier tests stay registered too: look at every toast of this test)
        waitFor(() -> ShadowToast.showedToast("未找到电视台: 凤凰卫视"));
        assertEquals("CCTV-5 体育", title(live));
    }
}
