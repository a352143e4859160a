/*
 * Stand-in host for running the app here: Robolectric plays the Android device. It starts the
 * stand-in server (stubs/server), launches the app from its launcher activity SplashActivity,
 * then performs the steps given in the system property "keys" (space separated) as a user with a
 * remote would:
 *   a KeyEvent name without KEYCODE_ (DPAD_CENTER, MENU, DPAD_DOWN, BACK, 7 …) presses that key;
 *   LONG long-presses the focused view; LEFT / RIGHT touch the left or right half of the screen;
 *   SAY:name speaks a channel name to the voice service (LiveService); WAIT:s lets s seconds pass.
 * After the start and after each step it prints the texts the screen shows and writes a PNG
 * screenshot to target/screens/. Run: mvn -q test -Dtest=AppHost -Dkeys="DPAD_CENTER DPAD_DOWN".
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private Activity top;
    /** the activities under the top one, to return to when it finishes */
    private final ArrayDeque<Activity> below = new ArrayDeque<>();
    private int step;

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        try {
            top = Robolectric.buildActivity(SplashActivity.class).setup().get();
            settle(3000);
            show("start");
            for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
                if (!key.isEmpty()) {
                    perform(key);
                    settle(1500);
                    show(key);
                }
            }
        } finally {
            server.stop();
        }
    }

    private void perform(String key) {
        if (key.startsWith("WAIT:")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(key.substring(5))));
        } else if (key.startsWith("SAY:")) {
            Intent intent = new Intent(top, LiveService.class).putExtra("channel", key.substring(4));
            Robolectric.buildService(LiveService.class, intent).create().startCommand(0, 1);
        } else if (key.equals("LEFT") || key.equals("RIGHT")) {
            View root = top.findViewById(android.R.id.content);
            float x = key.equals("LEFT") ? root.getWidth() / 4f : root.getWidth() * 3 / 4f;
            long now = SystemClock.uptimeMillis();
            top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, root.getHeight() / 2f, 0));
            top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, root.getHeight() / 2f, 0));
        } else if (key.equals("LONG")) {
            View focused = top.getCurrentFocus();
            if (focused != null) focused.performLongClick();
        } else {
            press(KeyEvent.keyCodeFromString("KEYCODE_" + key));
        }
    }

    /** Sends a key as the system does: to the activity, moving focus when nothing takes it. */
    private void press(int code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean handled = dialog != null && dialog.isShowing()
                ? dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))
                : top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        Activity activity = top;
        View focused = activity.getCurrentFocus();
        if (!handled && direction != 0 && focused != null) {
            View next = FocusFinder.getInstance().findNextFocus(
                    (ViewGroup) activity.getWindow().getDecorView(), focused, direction);
            if (next != null) next.requestFocus(direction);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /**
     * Lets the main thread and the network threads run for a while, following new screens; the
     * app's clock moves on by only 200 ms, as between two presses on a remote (WAIT moves it more).
     */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                below.push(top);
                try {
                    top = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            while (top.isFinishing() && !below.isEmpty()) {
                top = below.pop();
            }
            Thread.sleep(20);
        }
    }

    private void show(String label) throws Exception {
        step++;
        System.out.println("== " + step + " " + label + " — " + top.getClass().getSimpleName());
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        printTexts(root, "  ");
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("user.dir"), "target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "step-" + step + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
