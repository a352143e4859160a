/*
 * The application object. It keeps itself in the static field application, which the classes that
 * have no context of their own read (RoundImageView, SettingsSubAdapter, NetModel and
 * SharePreferenceDataUtil), and sets up Universal Image Loader for VodtypeRecyleAdapter.
 */
package com.cyrano.tvlauncher.application;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

    public static MyApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
