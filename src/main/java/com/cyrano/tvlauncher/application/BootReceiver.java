/*
 * Starts the launcher, SplashActivity, once the device has booted, while the 开机启动 check box of
 * the settings panel (start_boot in the "cyrano" preferences) is checked.
 */
package com.cyrano.tvlauncher.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyrano.tvlauncher.SplashActivity;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && context.getSharedPreferences("cyrano", Context.MODE_PRIVATE).getBoolean("start_boot", false)) {
            context.startActivity(new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
