/*
 * Stand-in for AppService of the iFlytek Xiri voice assistant SDK (com.iflytek.xiri), written
 * from its callers in this project (view/LiveService). A subclass registers an ITVLiveListener
 * with setTVLiveListener; what the assistant heard reaches it when the service is started with an
 * Intent carrying one of these extras (onStartCommand calls onInit() first, then looks at them in
 * this order and delivers the first one present):
 *
 *   "channel" (String), with optional "code" (String) -> onChangeChannel(channel, code)
 *   "number"  (int)                                   -> onChangeChannel(number)
 *   "command" (String) "next" / "prev" / "open"       -> onNextChannel / onPrevChannel / onOpen
 *
 * Nothing binds to it (onBind returns null) and it is not restarted (START_NOT_STICKY).
 */
package com.iflytek.xiri;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class AppService extends Service {

    public interface ITVLiveListener {
        void onOpen();

        void onChangeChannel(int channelNum);

        void onChangeChannel(String channelName, String channelCode);

        void onNextChannel();

        void onPrevChannel();
    }

    private static final String EXTRA_CHANNEL = "channel";
    private static final String EXTRA_CODE = "code";
    private static final String EXTRA_NUMBER = "number";
    private static final String EXTRA_COMMAND = "command";

    private static ITVLiveListener sTVLiveListener;

    public static void setTVLiveListener(ITVLiveListener listener) {
        sTVLiveListener = listener;
    }

    protected abstract void onInit();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onInit();
        ITVLiveListener listener = sTVLiveListener;
        if (intent == null || listener == null) {
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return START_NOT_STICKY;
        }
        String channel = extras.getString(EXTRA_CHANNEL);
        String command = extras.getString(EXTRA_COMMAND);
        @SuppressWarnings("deprecation")
        Object number = extras.get(EXTRA_NUMBER);
        if (channel != null) {
            listener.onChangeChannel(channel, extras.getString(EXTRA_CODE));
        } else if (number instanceof Integer) {
            listener.onChangeChannel((Integer) number);
        } else if ("next".equals(command)) {
            listener.onNextChannel();
        } else if ("prev".equals(command)) {
            listener.onPrevChannel();
        } else if ("open".equals(command)) {
            listener.onOpen();
        }
        return START_NOT_STICKY;
    }
}
