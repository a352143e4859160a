/*
 * Runs a background check every three seconds and ends the process when a check trips. onCreate
 * schedules run on a single-thread scheduler. run reads the "state" and "xstate" int preferences,
 * and when a flag is 1 and the matching Utils checks return true, it posts message 2 or 3 to
 * mediaHandler. The handler shows a toast, resets that flag to 0 and queues message 1 two seconds
 * later, which calls System.exit(0).
 */
package com.cyrano.tvlauncher.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.cyrano.tvlauncher.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 检测插件
 */
public class Vstate extends ContentProvider implements Runnable{
    /**
     * A single thread means run calls never overlap. The scheduler is never shut down here, so the
     * checks repeat for the life of the process.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    @Override
    public boolean onCreate() {
        // An initial delay of 0 runs the first check at once, then once every 3 seconds.
        scheduler.scheduleAtFixedRate(this, 0L, 3, TimeUnit.SECONDS);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private Handler mediaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    Utils.showToast(getContext(),"请关闭VPN或HttpCanary等软件后使用!", R.drawable.toast_err);
                    // Resetting the flag to 0 stops later ticks from posting message 2 again
                    // during the 2-second wait, so the toast appears once.
                    SharePreferenceDataUtil.setSharedIntData(getContext(), "state",0);
                    // Message 1 calls System.exit after 2000 ms, which leaves time for the toast
                    // to show.
                    mediaHandler.sendEmptyMessageDelayed(1, 2000);
                    break;
                case 3:
                    Utils.showToast(getContext(),"请勿在Xposed等环境下使用!", R.drawable.toast_err);
                    SharePreferenceDataUtil.setSharedIntData(getContext(),"xstate",0);
                    mediaHandler.sendEmptyMessageDelayed(1, 2000);
                    break;
                case 1:
                    System.exit(0);
                    break;
            }
        }
    };

    @Override
    public void run() {
        // The flag must equal 1 (it reads 0 when unset), and either check must return true. When
        // the flag is 0, the && short-circuits and the Utils calls are skipped.
        if (SharePreferenceDataUtil.getSharedIntData(getContext(),"state",0) == 1 && (Utils.isVpnConnected() || Utils.isWifiProxy(getContext()))) {
            mediaHandler.sendEmptyMessage(2);
        }
        if (SharePreferenceDataUtil.getSharedIntData(getContext(),"xstate", 0) == 1){
            // Checked only while "xstate" is 1; case 3 then resets it to 0 in the same way.
            if (Utils.checkXpFormMap() || Utils.isHookByStack()){
                mediaHandler.sendEmptyMessage(3);
            }
        }
    }
}
