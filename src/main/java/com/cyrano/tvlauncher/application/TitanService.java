/*
 * Runs as a started service that does no work of its own: it logs its lifecycle and, on Android 8
 * and later, puts itself in the foreground. onBind returns null, so clients cannot bind to it.
 */
package com.cyrano.tvlauncher.application;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * 空 Service。
 * <ul>
 *   <li>Android 7 及以下：普通 Service</li>
 *   <li>Android 8+：通过 startForeground 作为前台服务运行</li>
 * </ul>
 */
public class TitanService extends Service {

    private static String WORKSPACE = "";
    private static String DEVICE_TAG = "";

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("TitanService", "Service onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("TitanService", String.format("Service onCreate: token=%X, target=%d, os=%d",
                0x10099, getApplicationInfo().targetSdkVersion, Build.VERSION.SDK_INT));

        // Android 8+ 以前台服务运行
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("TitanService", "Service onCreate: startForeground");
            // The channel must exist before a notification that names it is posted. Creating a
            // channel with an existing id again is a no-op, so repeated onCreate calls are
            // harmless. IMPORTANCE_NONE keeps the notification from being shown.
            String CHANNEL_ID = "1";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "channel",
                    NotificationManager.IMPORTANCE_NONE);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("title")
                    .setContentText("content")
                    .build();
            // startForeground needs a non-zero id. On Android 8+, a service started through
            // startForegroundService must make this call soon after starting, or the system stops
            // it.
            startForeground(1, notification);
        }

        Log.d("TitanService", "Service onCreate ok, internal=" + getFilesDir().getPath());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TitanService", "Service onDestroy");
        Log.d("TitanService", "Service onDestroy ok");
    }
}
