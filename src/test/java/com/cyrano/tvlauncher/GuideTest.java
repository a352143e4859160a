/*
 * Checks the programme guide: pressing right from the playing station shows three dates and the
 * chosen day's programmes, with exactly one of them marked on air today. It also checks the info
 * bar's current and next labels and the on-air rule for a programme that runs past midnight. guide
 * renders each row through AppRun.row into "HH:mm title" text, and onAir finds the single marked
 * row. The time-range rule is called through reflection on TVDateProgramAdapter with zone-stamped
 * time strings.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.adapter.TVDateAdapter;
import com.cyrano.tvlauncher.adapter.TVDateProgramAdapter;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Job 6: the programme guide beside the station list, the programme on air, the info bar. */
public class GuideTest extends PanelRun {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    /** The rows of the programme list: "HH:mm title", with a "*" first on the rows marked on air. */
    private List<String> guide() {
        RecyclerView rv = list(R.id.rv_video_history_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = row(rv, i);
            boolean onAir = row.findViewById(R.id.iv_playing).getVisibility() == View.VISIBLE;
            out.add((onAir ? "*" : "") + text(row, R.id.tv_program_time) + " " + text(row, R.id.tv_program_title));
        }
        return out;
    }

    /** The row marked on air, -1 for none; fails when more than one is. */
    private static int onAir(List<String> rows) {
        int at = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith("*")) {
                // A second marked row fails here, because at is already set.
                assertEquals(-1, at);
                at = i;
            }
        }
        return at;
    }

    @Test
    public void rightFromThePlayingStationShowsDatesAndTheDaysProgrammesWithTheOneOnAir() {
        start();
        open();
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        settle(100);
        assertEquals(View.VISIBLE, shown(R.id.fl_date_list));
        RecyclerView dates = list(R.id.rv_date_list);
        // Three dates with index 1 as the current one, shown as today's MM-dd; the test below
        // treats index 0 as yesterday.
        assertEquals(3, dates.getAdapter().getItemCount());
        assertEquals(1, ((TVDateAdapter) dates.getAdapter()).current_position);
        assertEquals(new SimpleDateFormat("MM-dd").format(new Date()), text(row(dates, 1), R.id.lv_date));
        List<String> today = guide();
        assertEquals(12, today.size());
        assertEquals("00:00 午夜新闻", today.get(0).replace("*", ""));
        int now = onAir(today);
        assertTrue(now >= 0);
        // substring(1) drops the "*" mark. The next programme wraps with % 12, so when row 11 is
        // on air the next one is row 0. substring(6) drops the five-character time and its space.
        assertEquals("当前节目: " + today.get(now).substring(1), label(R.id.tv_current_program));
        assertEquals("下个节目: " + today.get((now + 1) % 12).replace("*", "").substring(6),
                label(R.id.tv_next_program));

        row(dates, 0).performClick();
        settle(100);
        // OK on a date while the list is being refreshed: the row is not bound and nothing changes
        View refreshing = row(dates, 2);
        dates.getAdapter().notifyDataSetChanged();
        refreshing.performClick();
        assertEquals(0, ((TVDateAdapter) dates.getAdapter()).current_position);
        List<String> yesterday = guide();
        assertEquals(12, yesterday.size());
        assertEquals(-1, onAir(yesterday));

        // the guide of a station that is not the playing one marks nothing
        row(list(R.id.rv_video_source_list), 0).requestFocus();
        settle(100);
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        settle(100);
        List<String> other = guide();
        assertEquals("00:00 生活圈", other.get(0));
        assertEquals(-1, onAir(other));
    }

    private static boolean inRange(long start, long end) {
        // Zone-stamped strings, for the same "yyyyMMddHHmmss Z" form the guide uses.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z");
        return (Boolean) call(new TVDateProgramAdapter(), "isDateAndTimeInRange",
                f.format(new Date(start)), f.format(new Date(end)));
    }

    @Test
    public void aProgrammeThatEndsBeforeItStartsEndsOnTheNextDay() {
        long now = System.currentTimeMillis();
        // The end is earlier than the start, so it counts on the next day. Start now−1h and end
        // now+22h (−2h + 24h) contain now, so the result is true.
        assertTrue(inRange(now - HOUR, now - 2 * HOUR));
        // Start now+2h, end now+25h: now comes before the start, so false.
        assertFalse(inRange(now + 2 * HOUR, now + HOUR));
        // Start now−30h, end now−7h: now comes after the end, so false.
        assertFalse(inRange(now - 30 * HOUR, now - 31 * HOUR));
        // Start now+1h, end moved to now+23h: now comes before the start, so false.
        assertFalse(inRange(now + HOUR, now - HOUR));
        // Unparsable input gives false instead of throwing.
        assertFalse((Boolean) call(new TVDateProgramAdapter(), "isDateAndTimeInRange", "bad", "bad"));
    }
}
