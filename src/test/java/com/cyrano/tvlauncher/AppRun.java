/*
 * Base for the Robolectric tests: each test is run as a fresh app process that starts at
 * SplashActivity and plays against the shared StubServer. Before every test, freshProcess uses
 * reflection to null the singletons and clears the static TVData collections, so no state carries
 * over from an earlier test. startApp starts the server on first use, takes the intent the splash
 * screen fires and builds VodTVLivePlayActivity from it. waitFor and settle alternate main-looper
 * idling with real sleeps so network threads can deliver, while elapse moves only the looper's
 * clock for timed posts. The reflective helpers read, write and call the app's private members.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.dao.TVStationDao;
import com.cyrano.tvlauncher.db.DatabaseHelper;
import com.cyrano.tvlauncher.tv2.NetModel;
import com.cyrano.tvlauncher.tv2.TVData;
import com.cyrano.tvlauncher.vod.VodTVLivePlayActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Runs the app from its launcher against the stand-in server, as the tests' common ground. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public abstract class AppRun {

    /**
     * Static, so it is started once by the first startApp and then shared by every later test in
     * the JVM; this class never stops it.
     */
    protected static StubServer server;

    @Before
    public void freshProcess() throws Exception {
        // a new process: no singletons or loaded data from an earlier test
        for (Class<?> c : new Class<?>[]{NetModel.class, TVStationDao.class, DatabaseHelper.class}) {
            // A null target makes this set the static field named "instance"; a class without that
            // field fails the test with IllegalStateException.
            setField(null, c, "instance", null);
        }
        TVData.getTabData().clear();
        TVData.getDifangTabData().clear();
        TVData.getVodDataInfoMap().clear();
        // The programme map is set to null rather than emptied, which is the state before any
        // guide has loaded.
        TVData.setProgramMap(null);
    }

    protected SharedPreferences prefs() {
        // Tests read the values the app saved, such as last_watched_province, from this
        // preferences file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("cyrano", Context.MODE_PRIVATE);
    }

    /** Starts the app from SplashActivity and returns the live screen once its first request is done. */
    protected VodTVLivePlayActivity startApp() {
        // Lazy start; the IOException is wrapped because startApp declares no checked exceptions.
        if (server == null) {
            try {
                server = StubServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-element array lets the lambda store the intent; getNextStartedActivity removes the
        // intent it returns, so it has to be kept on the first non-null call.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // The live screen is built from the splash screen's own intent, so it gets whatever extras
        // the splash put there.
        VodTVLivePlayActivity live = Robolectric.buildActivity(VodTVLivePlayActivity.class, next[0]).setup().get();
        // About 1.5 s of real time, so the first server request can finish before the caller looks
        // at the screen.
        settle(1500);
        return live;
    }

    /** Lets the main thread and the network threads run until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // A 10 s wall-clock deadline; the assertion fails with "timed out" only once the deadline
        // has passed and the condition is still false.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs the main tasks due now and then sleeps 10 ms, so that background
            // threads can post their results for the next round.
            idle(10);
        }
    }

    /**
     * Unlike waitFor, this always runs for the full time, whatever the screen state.
     */
    protected void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(10);
        }
    }

    private void idle(long millis) {
        // Runs only the main-looper tasks that are already due; the looper's clock does not move,
        // so delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass on the app's clock. */
    protected void elapse(long millis) {
        // Moves the looper clock forward and runs the posts that fall due, for example a 5000 ms
        // auto-hide. No wall-clock time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A remote-control key press: down, then up, to the activity. */
    protected void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Runs the work the key handlers posted, so callers can check the result at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view at an adapter position of a list, laid out. */
    protected View row(RecyclerView list, int position) {
        // Scrolling only requests a layout; the explicit measure and layout at 960 × 540 (the
        // configured screen at mdpi, where 1 dp is 1 px) bind the holder. Without them
        // findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 960, 540);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the position still has no bound holder after layout, for example while the
        // adapter is being refreshed.
        return holder == null ? null : holder.itemView;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object target, String name) {
        try {
            // Searches only the runtime class's own declared fields, so a field inherited from a
            // superclass is not found and the test fails.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // The cast is unchecked, so a wrong T shows up as a ClassCastException where the
            // caller assigns the result.
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void setField(Object target, Class<?> type, String name, Object value) {
        try {
            // Taking the class explicitly lets tests reach static fields (target null) and fields
            // declared on a superclass.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a private method of the app, as its own code would. */
    protected static Object call(Object target, String name, Object... args) {
        // Uses the first declared method with a matching name and argument count.
        // getDeclaredMethods has no fixed order, so overloads with the same count are ambiguous,
        // and superclass methods are never searched.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    // invoke unboxes arguments for primitive parameters. An exception thrown
                    // inside the method arrives as InvocationTargetException and is rethrown below
                    // as IllegalStateException.
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // No method had that name and argument count.
        throw new IllegalArgumentException(name);
    }
}
