/*
 * Tests the checks that end the app when a proxy or a hooking framework is seen, the foreground
 * keep-alive service, and the info bar. The http.proxyHost and http.proxyPort properties set up a
 * proxy, and a temporary XposedBridge jar mapped into memory sets up a hook. Each check runs only
 * while the state and xstate preferences are 1. It then shows two toasts, sets both flags to 0 and
 * queues handler message 1. System properties are restored after every test.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.cyrano.tvlauncher.application.TitanService;
import com.cyrano.tvlauncher.utils.Vstate;
import com.cyrano.tvlauncher.view.GifImageView;
import com.cyrano.tvlauncher.view.MyvService;
import com.cyrano.tvlauncher.vod.VodTVLivePlayActivity;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Jobs 14 to 16: the security checks, the keep-alive service and the info bar extras. */
public class ServicesTest extends AppRun {

    private static final String VPN = "请关闭VPN或HttpCanary等软件后使用!";
    private static final String HOOK = "请勿在Xposed等环境下使用!";
    private static Path jar;
    private static MappedByteBuffer hook;
    /**
     * A copy of the properties taken per test instance, put back after each test so the proxy
     * settings do not reach later tests.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    /** The hook seen: an XposedBridge jar mapped into the process, as /proc/self/maps shows it. */
    @BeforeClass
    public static void mapHookJar() throws Exception {
        // 4096 zero bytes give the file a size that can be mapped; only the XposedBridge part of
        // its name matters.
        jar = Files.write(Files.createTempFile("XposedBridge", ".jar"), new byte[4096]);
        try (FileChannel channel = FileChannel.open(jar)) {
            // The mapping outlives the closed channel, so the file stays listed among the
            // process's mappings for the whole class.
            hook = channel.map(FileChannel.MapMode.READ_ONLY, 0, 4096);
        }
    }

    @AfterClass
    public static void unmapHookJar() throws Exception {
        Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        ((sun.misc.Unsafe) unsafe.get(null)).invokeCleaner(hook);
        Files.delete(jar);
    }

    private static void proxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
    }

    @After
    public void restoreProperties() {
        System.setProperties(saved);
    }

    /** Both toasts shown, both flags cleared, the exit queued 2 s on: removed before it ends the JVM. */
    private void assertAppEnds(Object owner) {
        Handler handler = field(owner, "mediaHandler");
        try {
            assertTrue(ShadowToast.showedToast(VPN) && ShadowToast.showedToast(HOOK));
            assertEquals("0 0", prefs().getInt("state", -1) + " " + prefs().getInt("xstate", -1));
            assertTrue(handler.hasMessages(1));
        } finally {
            // Removal sits in finally so the queued exit is dropped even when an assertion above
            // fails.
            handler.removeMessages(1);
        }
    }

    @Test
    public void myvServiceEndsTheAppOnAProxyOrAHookWhileTheFlagsAreOne() {
        proxy();
        prefs().edit().putInt("state", 1).putInt("xstate", 1).commit();
        ServiceController<MyvService> service = Robolectric.buildService(MyvService.class).create().startCommand(0, 1);
        try {
            // The checker thread is read before the second start so the same object can be
            // compared after it.
            Thread checker = field(service.get(), "thread");
            service.startCommand(0, 2);
            assertSame("a second start keeps the one checker", checker, field(service.get(), "thread"));
            // Two toasts, one for the proxy and one for the hook, show that the checker has
            // finished a round.
            waitFor(() -> ShadowToast.shownToastCount() >= 2);
            assertAppEnds(service.get());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void vstateChecksOnlyWhileTheFlagsAreOne() throws Exception {
        Vstate vstate = Robolectric.buildContentProvider(Vstate.class).create().get();
        ExecutorService scheduler = field(vstate, "scheduler");
        // The provider's own scheduler is stopped so that only the explicit run calls below
        // perform checks.
        scheduler.shutdownNow();
        assertTrue(scheduler.awaitTermination(5, TimeUnit.SECONDS));
        proxy();
        vstate.run();
        // Idling the main looper lets anything run posted to the main thread happen before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("flags 0: no check", 0, ShadowToast.shownToastCount());

        prefs().edit().putInt("state", 1).putInt("xstate", 1).commit();
        vstate.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertAppEnds(vstate);
    }

    @Test
    public void titanServiceRunsInTheForeground() {
        TitanService service = Robolectric.buildService(TitanService.class).create().get();
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void infoBarShowsTheNetSpeedEverySecondAndAnimatesTheLoading() throws Exception {
        VodTVLivePlayActivity live = startApp();
        TextView speed = live.findViewById(R.id.tv_net_speed);
        // Two billion received bytes since the last reading give a speed in MB/s; the exact figure
        // depends on timing, so only the form is checked.
        ShadowTrafficStats.setTotalRxBytes(2_000_000_000);
        elapse(1000);
        assertTrue(speed.getText().toString().matches("[1-9]\\d*MB/s"));
        Thread.sleep(5);
        // 1000 more bytes give a speed in Kb/s; a third reading with no new bytes leaves that text
        // unchanged.
        ShadowTrafficStats.setTotalRxBytes(2_000_001_000);
        elapse(1000);
        String slow = speed.getText().toString();
        assertTrue(slow, slow.matches("\\d+Kb/s"));
        elapse(1000);
        assertEquals("no traffic: the last speed stays", slow, speed.getText().toString());

        GifImageView gif = live.findViewById(R.id.iv_loading_gif);
        Bitmap[] frames = field(gif, "mFrames");
        assertEquals(9, frames.length);
        assertFalse(Arrays.asList(frames).contains(null));
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        // The frame advances once for each 120 ms interval in which the view draws, wrapping
        // modulo the nine frames.
        elapse(120);
        call(gif, "onDraw", canvas);
        int first = field(gif, "mCurrentFrame");
        for (int i = 1; i <= 9; i++) {
            elapse(120);
            // another redraw within the same interval, e.g. on a focus change, keeps the frame
            call(gif, "onDraw", canvas);
            call(gif, "onDraw", canvas);
            // After i intervals the frame is (first + i) % 9, e.g. first 8 and i 1 gives 0; the
            // nine steps end back on first.
            assertEquals((first + i) % 9, (int) field(gif, "mCurrentFrame"));
        }
        gif.stop();
        call(gif, "onDraw", canvas);
        // After stop, a draw no longer advances, so the frame stays at first.
        assertEquals(first, (int) field(gif, "mCurrentFrame"));
    }
}
