/*
 * Holds a static list of VideoInfo that take() hands out once, clearing the field so a following
 * call returns null.
 */
package com.cyrano.tvlauncher.vod;

import com.cyrano.tvlauncher.vod.domain.VideoInfo;

import java.util.ArrayList;

public final class VideoInfoCache {
    private static ArrayList<VideoInfo> videoInfoList;

    private VideoInfoCache(){}

    public static ArrayList<VideoInfo> take(){
        ArrayList<VideoInfo> getList = videoInfoList;
        videoInfoList = null;
        return getList;
    }
}
