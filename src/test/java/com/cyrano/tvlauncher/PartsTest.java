/*
 * Exercises view, adapter, database and guide-parsing parts directly, building each one on a bare
 * Activity and driving it the way its callers would. Dialog and list listeners append to the
 * shared clicks list, so each test can check which calls happened and in what order. Lists are
 * attached as the activity's content view, so AppRun.row can lay them out and bind their rows. The
 * guide test writes an XMLTV file, parses it with TVxmlParseter and reads the result back through
 * TVData.
 */
package com.cyrano.tvlauncher;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.view.*;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cyrano.tvlauncher.dao.bean.TypeTitleBear;
import com.cyrano.tvlauncher.db.DatabaseOperator;
import com.cyrano.tvlauncher.tv2.*;
import com.cyrano.tvlauncher.view.*;
import com.cyrano.tvlauncher.vod.VideoInfoCache;
import com.cyrano.tvlauncher.vod.adapter.*;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** Job 17: the parts with no caller in this app, used as their callers would. */
public class PartsTest extends AppRun {

    /**
     * JUnit creates a new instance for each test, so each test gets its own Activity and clicks
     * list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> clicks = new ArrayList<>();
    /**
     * Records the (dialog, which) pair, so a test can check both which dialog reported and which
     * button was pressed.
     */
    private final DialogInterface.OnClickListener listener = (d, which) -> clicks.add(Arrays.asList(d, which));

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean press(View view, int key) {
        // Sends only ACTION_DOWN. The result says whether the view handled the key, which tells
        // whether focus would stay in the view.
        return view.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, key));
    }

    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Setting the list as the content view attaches it, which row() needs before it can lay
        // out and bind rows.
        activity.setContentView(list);
        return list;
    }

    @Test
    public void wifiDialogWiresItsButtonsAndTakesAContentView() {
        WiFiDialog both = new WiFiDialog.Builder(activity)
                .setPositiveButton("连接", listener).setNeutralButton("取消", listener).create();
        both.show();
        assertEquals("连接", text(both.getWindow().getDecorView(), R.id.wifi_dialog_bt1));
        both.findViewById(R.id.wifi_dialog_bt1).performClick();
        // bt1 reports BUTTON_POSITIVE and bt2 reports BUTTON_NEUTRAL, as recorded at 767.
        both.findViewById(R.id.wifi_dialog_bt2).performClick();

        View content = new View(activity);
        WiFiDialog forget = new WiFiDialog.Builder(activity)
                .setPositiveButton("忘记", listener).setContentView(content).creates();
        forget.findViewById(R.id.forget_dialog_bt1).performClick();
        assertEquals(List.of(List.of(both, BUTTON_POSITIVE), List.of(both, BUTTON_NEUTRAL),
                List.of(forget, BUTTON_POSITIVE)), clicks);
        // No neutral button was set, so the second button is hidden.
        assertEquals(View.GONE, forget.findViewById(R.id.forget_dialog_bt2).getVisibility());
        ViewGroup holder = forget.findViewById(R.id.forget_dialog_content);
        // The given view becomes the only child of the content holder.
        assertTrue(holder.getChildCount() == 1 && holder.getChildAt(0) == content);
    }

    @Test
    public void loginDialogHandsTheTypedAccountToItsLoginButton() {
        LoginDialog.Builder builder = new LoginDialog.Builder(activity);
        // The listener reads both fields when the click happens, so it sees the text typed after
        // create().
        LoginDialog dialog = builder.setPositiveButton("登录", (d, which) -> clicks.add(
                builder.getUserNameEdeText().getText() + "/" + builder.getPassEdeText().getText() + which)).create();
        dialog.show();
        builder.getUserNameEdeText().setText("tom");
        builder.getPassEdeText().setText("123");
        dialog.findViewById(R.id.wifi_dialog_bt1).performClick();
        assertEquals(List.of("tom/123" + BUTTON_POSITIVE), clicks);
        assertEquals(View.GONE, dialog.findViewById(R.id.register_bt1).getVisibility());
    }

    @Test
    public void tabRowFollowsTheRemote() {
        TVTabLayout tabs = new TVTabLayout(activity, null);
        activity.setContentView(tabs);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The row can take focus even before it has any tabs.
        assertTrue("the row takes focus before it has tabs", ((View) field(tabs, "scrollView")).requestFocus());
        tabs.setTabList(List.of(new TypeTitleBear("a", "央视", 0),
                new TypeTitleBear("b", "卫视", 0), new TypeTitleBear("c", "地方", 0)));
        ViewGroup row = field(tabs, "containerLayout");
        // Two presses to the right from the first tab select the third tab, and the view handles
        // both keys.
        assertTrue(press(tabs, KEYCODE_DPAD_RIGHT) && press(tabs, KEYCODE_DPAD_RIGHT));
        assertTrue(row.getChildAt(2).isSelected());
        // Right on the last tab is not handled and returns false, so focus can move out of the
        // row.
        assertFalse("right on the last tab leaves the row", press(tabs, KEYCODE_DPAD_RIGHT));
        assertTrue(press(tabs, KEYCODE_DPAD_LEFT));
        assertEquals(List.of(false, true, false), List.of(row.getChildAt(0).isSelected(),
                row.getChildAt(1).isSelected(), row.getChildAt(2).isSelected()));
        // Setting a new tab list replaces the children (3 become 2) and selects the first tab
        // again.
        tabs.setTabList(List.of(new TypeTitleBear("d", "体育", 0), new TypeTitleBear("e", "少儿", 0)));
        assertEquals(2, row.getChildCount());
        assertTrue(row.getChildAt(0).isSelected() && press(tabs, KEYCODE_DPAD_RIGHT) && row.getChildAt(1).isSelected());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundImageIsDrawnWithRoundedCorners() {
        RoundImageView image = new RoundImageView(activity, Robolectric.buildAttributeSet().build());
        image.setImageDrawable(new ColorDrawable(Color.RED));
        image.layout(0, 0, 40, 40);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));
        // The corner pixel stays transparent because of the rounding, while the centre is filled
        // red.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        assertEquals(Color.RED, bitmap.getPixel(20, 20));
    }

    @Test
    public void posterGridBindsItsCardsAndReportsClicks() {
        Gson gson = new Gson();
        // Gson accepts this lenient JSON, with single quotes and unquoted names.
        VodtypeRecyleAdapter adapter = new VodtypeRecyleAdapter(activity, List.of(
                gson.fromJson("{title:'流浪地球',state:'HD',score:'9.1'}", VodDataInfo.class),
                gson.fromJson("{title:'长城',score:''}", VodDataInfo.class)), ImageLoader.getInstance());
        adapter.setOnItemClickListener((parent, view, position, id) -> clicks.add(position));
        RecyclerView list = list(adapter);
        View first = row(list, 0);
        // The score view shows the score followed by two spaces: "9.1" becomes "9.1  ", and an
        // empty score becomes "  " at 831.
        assertEquals("流浪地球 HD 9.1  ", text(first, R.id.video_name) + " "
                + text(first, R.id.video_state) + " " + text(first, R.id.video_score));
        View second = row(list, 1);
        assertEquals("  ", text(second, R.id.video_score));
        // A click on the card's root frame reports the adapter position, here 1.
        second.findViewById(R.id.root_frame_layout).performClick();
        assertEquals(List.of(1), clicks);
        // changData replaces the list, so only one card is left.
        adapter.changData(new ArrayList<>(List.of(gson.fromJson("{title:'英雄'}", VodDataInfo.class))));
        assertEquals("英雄", text(row(list, 0), R.id.video_name));
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void filterListStoresTheClickedRowAndMarksTheChosenOne() {
        // The 7 given here comes back as the type argument of each listener call.
        TypeDetailsSubMenuRecyleAdapter adapter = new TypeDetailsSubMenuRecyleAdapter(activity,
                List.of("全部", "动作", "喜剧"), 7);
        adapter.setOnItemClickListener((view, position, type) ->
                clicks.add(position + ":" + type + ":" + adapter.getCheckedItemPosition()));
        RecyclerView list = list(adapter);
        // setSelctItem marks only row 2 with the check view.
        adapter.setSelctItem(2);
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.filter_gou).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.filter_gou).getVisibility());
        row(list, 2).performClick();
        row(list, 0).performClick();
        // The listener saw checked position 2 on the first click and -1 on the click of row 0.
        assertEquals(List.of("2:7:2", "0:7:-1"), clicks);
    }

    @Test
    public void databaseOperatorOpensTheDatabase() {
        // The constructor leaves the database open in its sqliteDatabase field.
        assertTrue(((SQLiteDatabase) field(new DatabaseOperator(activity), "sqliteDatabase")).isOpen());
    }

    @Test
    public void videoInfoCacheHandsItsListOutOnce() {
        ArrayList<Object> list = new ArrayList<>();
        setField(null, VideoInfoCache.class, "videoInfoList", list);
        assertSame(list, VideoInfoCache.take());
        // take hands the list out once; the next call returns null.
        assertNull(VideoInfoCache.take());
    }

    @Test
    public void xmltvGuideIsKeyedByDisplayNameForTVData() throws Exception {
        File xml = File.createTempFile("guide", ".xml");
        // The first programme comes before its channel element. Channel c2 has one programme with
        // no title and one with a title.
        Files.writeString(xml.toPath(), "<tv>" + programme("c1", "08", "<title>早间</title>")
                + "<channel id='c1'><display-name>CCTV1</display-name><display-name> 央视一套 </display-name></channel>"
                + "<channel id='c2'><display-name>湖南卫视</display-name></channel>"
                + programme("c1", "09", "<title>新闻</title>") + programme("c2", "09", "<desc>无标题</desc>")
                + programme("c2", "10", "<title>快乐</title>") + "</tv>");
        Map<String, List<TVProgramBean>> map = TVxmlParseter.parseFromFile(xml.getPath());
        xml.delete();
        // Keys keep the order they were met in. "c1" comes first, from the programme read before
        // its channel, and display names are trimmed.
        assertEquals(List.of("c1", "CCTV1", "央视一套", "湖南卫视"), new ArrayList<>(map.keySet()));
        // The programme without a title is not kept, so only one remains for this channel.
        assertEquals(1, map.get("湖南卫视").size());
        TVData.setProgramMap(map);
        List<TVProgramBean> cctv1 = TVData.getProgramsByChannel("CCTV1");
        // CCTV1 holds only the programme at 09, because the one at 08 was filed under "c1". Both
        // display names of the channel map to one programme.
        assertEquals("新闻 09:30 1", cctv1.get(0).getTitle() + " " + TVData.fmtHm(cctv1.get(0).getStartTime())
                + " " + TVData.getProgramsByChannel("央视一套").size());
        // The offset in the string is applied when converting to epoch milliseconds.
        assertEquals(1735691400000L, TVData.parseMillis("20250101083000 +0800"));
        // The file has been deleted, so the parse returns an empty map instead of throwing.
        assertTrue(TVxmlParseter.parseFromFile(xml.getPath()).isEmpty());
    }

    private static String programme(String channel, String hour, String body) {
        // Builds a time on a fixed day at hour:30:00 +0800; start and stop are the same value.
        String start = "20250101" + hour + "3000 +0800";
        return "<programme channel='" + channel + "' start='" + start + "' stop='" + start + "'>" + body + "</programme>";
    }
}
