/*
 * Stand-in host for running the app here: Robolectric plays the Android device. It starts the
 * stand-in server (stubs/server), leaves touch mode as a TV driven by a remote does, creates the
 * manifest's content providers as the app's process starts, launches the app from its launcher
 * activity SplashActivity, then performs the steps given in the system property "keys" (space
 * separated) as a user with a remote would:
 *   a KeyEvent name without KEYCODE_ (DPAD_CENTER, MENU, DPAD_DOWN, BACK, 7, A …) presses that key;
 *   a D-pad key that no view takes moves the focus, in the showing dialog or else in the screen;
 *   LONG long-presses the focused view; LEFT / RIGHT touch the left or right half of the screen;
 *   SAY:name speaks a channel name to the voice service (LiveService); WAIT:s lets s seconds pass;
 *   LAUNCH starts the app again from its launcher (after 退出), with its preferences and database;
 *   BOOT sends the broadcast of a device that has booted.
 * Like the device it creates and starts each service that the app starts, and reports the bytes
 * that the stand-in server has sent as the device's received bytes (TrafficStats).
 * After the start and after each step it prints the texts the screen shows (those of the focused
 * view marked with >), the running services and the toast, and writes a PNG screenshot to
 * target/screens/. It says so when the last screen has ended or the app ends its process.
 * Run: mvn -q test -Dtest=AppHost -Dkeys="DPAD_CENTER DPAD_DOWN".
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyrano.tvlauncher.SplashActivity;
import com.cyrano.tvlauncher.view.LiveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private Application app;
    private StubServer server;
    private Activity top;
    /** the activities under the top one, to return to when it finishes */
    private final ArrayDeque<Activity> below = new ArrayDeque<>();
    /** the services that the app started, by class name, as the device keeps them */
    private final Map<String, Service> services = new LinkedHashMap<>();
    private int step;
    private int startId;
    private int toasts;

    @Test
    public void run() throws Exception {
        server = StubServer.start();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ProcessEnded();
            }
        });
        try {
            app = RuntimeEnvironment.getApplication();
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider.authority);
            }
            launch();
            show("start");
            for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
                if (!key.isEmpty()) {
                    perform(key);
                    settle(1500);
                    show(key);
                }
            }
        } catch (RuntimeException e) {
            for (Throwable t = e; !(t instanceof ProcessEnded); t = t.getCause()) {
                if (t.getCause() == null) throw e;
            }
            show("the app ended its process (System.exit)");
        } finally {
            System.setSecurityManager(null);
            server.stop();
        }
    }

    /** Thrown where the app ends its process: the run ends there, as the app does on the device. */
    private static final class ProcessEnded extends SecurityException {
    }

    /** Starts the app from its launcher, as a user does from the TV's home screen. */
    private void launch() throws Exception {
        below.clear();
        top = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle(3000);
    }

    private void perform(String key) throws Exception {
        if (key.startsWith("WAIT:")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(key.substring(5))));
        } else if (key.equals("LAUNCH")) {
            launch();
        } else if (key.equals("BOOT")) {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if (key.startsWith("SAY:")) {
            app.startService(new Intent(app, LiveService.class).putExtra("channel", key.substring(4)));
        } else if (key.equals("LEFT") || key.equals("RIGHT")) {
            View root = top.findViewById(android.R.id.content);
            float x = key.equals("LEFT") ? root.getWidth() / 4f : root.getWidth() * 3 / 4f;
            long now = SystemClock.uptimeMillis();
            top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, root.getHeight() / 2f, 0));
            top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, root.getHeight() / 2f, 0));
        } else if (key.equals("LONG")) {
            View focused = window().getCurrentFocus();
            if (focused != null) focused.performLongClick();
        } else {
            press(KeyEvent.keyCodeFromString("KEYCODE_" + key));
        }
    }

    /** The window that has the keys: the showing dialog's, else the top screen's. */
    private Window window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow() : top.getWindow();
    }

    /** Sends a key as the system does: to the front window, moving focus there when nothing takes it. */
    private void press(int code) {
        Window window = window();
        boolean handled = window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = window.getCurrentFocus();
        if (!handled && direction != 0 && focused == null) {
            window.getDecorView().restoreDefaultFocus();
        } else if (!handled && direction != 0) {
            View next = FocusFinder.getInstance().findNextFocus((ViewGroup) window.getDecorView(), focused, direction);
            if (next != null) next.requestFocus(direction);
        }
        window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Lets the main thread and the network threads run for a while, following new screens and
     * started services; the app's clock moves on by only 200 ms, as between two presses on a
     * remote (WAIT moves it more).
     */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        while (System.currentTimeMillis() < end) {
            ShadowTrafficStats.setTotalRxBytes(server.sentBytes());
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(next, 0, ++startId);
            }
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                below.push(top);
                top = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
            while (top.isFinishing() && !below.isEmpty()) {
                top = below.pop();
            }
            Thread.sleep(20);
        }
    }

    private void show(String label) throws Exception {
        step++;
        if (top.isFinishing()) {
            System.out.println("== " + step + " " + label + " — the app has ended (LAUNCH starts it again)");
            return;
        }
        System.out.println("== " + step + " " + label + " — " + top.getClass().getSimpleName());
        for (Service service : services.values()) {
            System.out.println("  service: " + service.getClass().getSimpleName()
                    + (shadowOf(service).getLastForegroundNotification() != null
                    && !shadowOf(service).isForegroundStopped() ? " (in the foreground)" : ""));
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (Toast toast : shown.subList(toasts, shown.size())) {
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        toasts = shown.size();
        printTexts(window().getDecorView(), "  ");
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("user.dir"), "target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "step-" + step + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Prints the texts under a view, each after the prefix, or after "> " inside the focused view. */
    private void printTexts(View view, String prefix) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.isFocused()) prefix = "> ";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(prefix + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), prefix);
            }
        }
    }
}
