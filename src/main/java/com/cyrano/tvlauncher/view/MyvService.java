/*
 * Runs a worker loop that, once a second, checks for an active VPN or Wi-Fi proxy and for a
 * hooking framework, each check only while its preference flag ("state" or "xstate") is 1. A hit
 * is posted to a main-thread handler, which shows an error toast, turns that flag off and exits
 * the app two seconds later. The worker and the handler share only the preference flags and the
 * message codes 2, 3 and 1.
 */
package com.cyrano.tvlauncher.view;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.Utils;

public class MyvService extends Service {


    /**
     * Built with the no-argument Handler on the thread that constructs the service, the main
     * thread, so the worker's messages run where toasts can be shown.
     */
    private Handler mediaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    Utils.showToast(MyvService.this, "请关闭VPN或HttpCanary等软件后使用!", R.drawable.toast_err);
                    SharePreferenceDataUtil.setSharedIntData(MyvService.this, "state", 0);
                    // Turning the flag off stops the worker from posting 2 again on later ticks,
                    // and the 2000 ms delay before message 1 keeps the toast on screen before the
                    // app exits.
                    mediaHandler.sendEmptyMessageDelayed(1, 2000);
                    break;

                case 3:
                    Utils.showToast(MyvService.this, "请勿在Xposed等环境下使用!", R.drawable.toast_err);
                    SharePreferenceDataUtil.setSharedIntData(MyvService.this, "xstate", 0);
                    mediaHandler.sendEmptyMessageDelayed(1, 2000);
                    break;
                case 1:
                    Utils.exit();
                    break;
            }
        }
    };
    private Thread thread;
    private ServiceThread serviceThread;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One checker thread per service: a later start command keeps the one already running.
        if (thread == null) {
            serviceThread = new ServiceThread();
            thread = new Thread(serviceThread);
            thread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag ends the loop and the interrupt cuts short the current one-second sleep, so the
        // thread finishes after at most one more pass of checks.
        serviceThread.flag = false;
        thread.interrupt();
        thread = null;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    class ServiceThread implements Runnable {
        volatile boolean flag = true;

        @Override
        public void run() {
            while (flag) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // interrupted on destroy; the loop ends through flag
                }

                // Each check runs only while its flag is 1, so other code turns a check on by
                // storing 1, and the flag is read again every second.
                if (SharePreferenceDataUtil.getSharedIntData(MyvService.this, "state", 0) == 1) {
                    if (Utils.isVpnConnected() || Utils.isWifiProxy(MyvService.this)) {

                        mediaHandler.sendEmptyMessage(2);
                    }
                }

                if (SharePreferenceDataUtil.getSharedIntData(MyvService.this, "xstate", 0) == 1) {
                    if (Utils.checkXpFormMap() || Utils.isHookByStack()) {
                        mediaHandler.sendEmptyMessage(3);
                    }
                }
            }

        }
    }
}
