/*
 * Reads and writes values in the private "cyrano" preferences. It always goes through
 * MyApplication.application, so callers may pass null or an activity that is not attached yet.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrano.tvlauncher.application.MyApplication;

public class SharePreferenceDataUtil {

    private static final String FILE_NAME = "cyrano";

    public static String getSharedStringData(Context context, String key, String def) {
        return sp().getString(key, def);
    }

    public static int getSharedIntData(Context context, String key, int def) {
        return sp().getInt(key, def);
    }

    public static void setSharedIntData(Context context, String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    /** 统一使用Application上下文 */
    private static SharedPreferences sp() {
        return MyApplication.application.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
