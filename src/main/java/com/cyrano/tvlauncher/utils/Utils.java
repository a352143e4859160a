/*
 * Assorted helpers: a toast with an icon, ending the process, checks for a VPN, a system proxy or
 * a hooking framework (Xposed, Substrate, Frida), and the app's version name.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The detection checks do not depend on one another. Each returns false when its source cannot be
 * read, so false means nothing was found, not that the check completed. No method keeps state
 * between calls. showToast builds its view in code and sizes it from the display density.
 */
public class Utils {

    /** 显示带图标的Toast */
    public static void showToast(Context context, String text, int iconRes) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // dp values are turned into pixels with the density: at 2.0 the padding is 24 px, the icon
        // 48 px and the corner radius 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // The vertical padding is half the horizontal, e.g. 12 px against 24 px at density 2.0.
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC222222);
        bg.setCornerRadius(8 * density);
        layout.setBackground(bg);

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        int size = (int) (24 * density);
        layout.addView(icon, new LinearLayout.LayoutParams(size, size));

        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setPadding(pad / 2, 0, 0, 0);
        layout.addView(tv);

        // The custom layout replaces the toast's default view, which is why the text is set again
        // on the TextView.
        toast.setView(layout);
        toast.show();
    }

    /** 退出应用 */
    public static void exit() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /** 是否有VPN网卡(tun/ppp/pptp)处于启用状态 */
    public static boolean isVpnConnected() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = ni.getName();
                // The match is by name prefix, e.g. "tun0" or "ppp0", and only for interfaces that
                // are up; tunnels that are down are not counted.
                if (ni.isUp() && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("pptp"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any error while listing interfaces falls through to false.
            e.printStackTrace();
        }
        return false;
    }

    /** 是否设置了系统代理 */
    public static boolean isWifiProxy(Context context) {
        // These are JVM system properties, and the context is not used; both must be non-empty, so
        // a host with no port gives false.
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(port);
    }

    /** 检查进程内存映射中是否有Xposed/Substrate/Frida */
    public static boolean checkXpFormMap() {
        // /proc/self/maps lists what is mapped into this process; the match is a case-sensitive
        // substring test, so "Frida" in capitals would not match.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("XposedBridge") || line.contains("xposed")
                        || line.contains("substrate") || line.contains("frida")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A maps file that cannot be read counts as not found.
            return false;
        }
        return false;
    }

    /** 检查调用栈中是否有Hook框架 */
    public static boolean isHookByStack() {
        // Only the frames of the current thread's stack are checked, by package substring in each
        // class name.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String cls = element.getClassName();
            if (cls.contains("de.robv.android.xposed") || cls.contains("com.saurik.substrate")) {
                return true;
            }
        }
        return false;
    }

    /** 获取版本名 */
    public static String getVersion(Context context) {
        try {
            // Gives the manifest's versionName, or "" when the package info cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
