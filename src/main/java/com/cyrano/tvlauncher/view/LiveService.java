/*
 * Registers a voice-control listener with the com.iflytek.xiri AppService base class. onCreate
 * builds a TvLiveListener and hands it to AppService.setTVLiveListener. Only a channel change by
 * name acts on the app: it shows the name in a toast and broadcasts it locally as a search
 * keyword. The other callbacks only log or do nothing.
 */
package com.cyrano.tvlauncher.view;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.iflytek.xiri.AppService;
import com.cyrano.tvlauncher.utils.AIOpenUtils;

/**
 * Android 内置TV直播，方便语音控制TV的频道。
 */

public class LiveService extends AppService {

    private TvLiveListener mListener;

    @Override
    protected void onInit() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mListener = new TvLiveListener();
        AppService.setTVLiveListener(mListener);
    }

    /**
     * TVLive控制语音
     *
     */
    private class TvLiveListener implements ITVLiveListener {

        @Override
        public void onOpen() {
        }

        @Override
        public void onChangeChannel(int channelNum) {
            Log.e("IAppService", "根据频道号 :" + channelNum);
        }

        @Override
        public void onChangeChannel(String channelName, String channelCode) {
            Log.e("IAppService", "根据频道名称切换频道 :" + channelName);
            Toast.makeText(getApplicationContext(), channelName, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("keyword",channelName);
            intent.setAction(AIOpenUtils.ACTION_SEARCH);
            // The broadcast uses LocalBroadcastManager, so only receivers registered in this
            // process get it, with the channel name under "keyword". channelCode is not passed on.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public void onNextChannel() {
            Log.e("IAppService", "切换到下一频道");
        }

        @Override
        public void onPrevChannel() {
            Log.e("IAppService", "切换到上一频道");
        }

    }

}
