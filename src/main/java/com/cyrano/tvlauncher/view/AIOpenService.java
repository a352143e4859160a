/*
 * Voice entry of the AI assistant: a keyword that the service is started with (extra "keyword")
 * goes out as the local AIOpenUtils.ACTION_SEARCH broadcast, as LiveService does, and the live
 * screen plays the first channel whose name contains it.
 */
package com.cyrano.tvlauncher.view;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyrano.tvlauncher.utils.AIOpenUtils;

public class AIOpenService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String keyword = intent != null ? intent.getStringExtra("keyword") : null;
        if (!TextUtils.isEmpty(keyword)) {
            Intent search = new Intent(AIOpenUtils.ACTION_SEARCH);
            search.putExtra("keyword", keyword);
            LocalBroadcastManager.getInstance(this).sendBroadcast(search);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
