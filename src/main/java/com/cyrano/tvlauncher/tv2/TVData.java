/*
 * Process-wide static store for TV data: tab lists, a map of VOD lists, and the programme guide
 * keyed by channel display name. It also holds helpers for XMLTV-style time strings. All state is
 * static and shared without synchronization; setProgramMap replaces the whole guide at once.
 */
package com.cyrano.tvlauncher.tv2;

import android.util.Log;

import com.cyrano.tvlauncher.dao.bean.TypeTitleBear;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TVData {

    //basic data
    private static ArrayList<TypeTitleBear> tabData = new ArrayList<>();
    /**
     * Returns the live list, not a copy, so callers' changes affect every other reader.
     */
    public static ArrayList<TypeTitleBear> getTabData() {
        return tabData;
    }
    public static ArrayList<TypeTitleBear> getDifangTabData() {
        return difangTabData;
    }
    private static ArrayList<TypeTitleBear> difangTabData = new ArrayList<>();
    /**
     * Returned directly by its getter; callers fill and read it in place.
     */
    private static Map<String, List<VodDataInfo>> VodDataInfoMap = new HashMap<>();
    public static Map<String, List<VodDataInfo>> getVodDataInfoMap() {
        return VodDataInfoMap;
    }

    // channel display-name -> programmes
    private static Map<String, List<TVProgramBean>> programMap;

    /**
     * Replaces the guide reference, so readers see either the old map or the new one; a null map
     * makes every lookup return null and the count 0.
     */
    public static void setProgramMap(Map<String, List<TVProgramBean>> map) {
        programMap = map;
        Log.d("TVData","setProgramMap, size: " + (map != null ? map.size() : 0));
    }

    /** Returns the programmes of the channel with the given display name, or null. */
    public static List<TVProgramBean> getProgramsByChannel(String channelName) {
        if (programMap == null || channelName == null) return null;
        // Keys are exact display names as stored by the parser, so lookups are case- and
        // whitespace-sensitive.
        return programMap.get(channelName);
    }

    public static int getChannelCount() {
        return programMap != null ? programMap.size() : 0;
    }
    /**
     * Removes the whitespace before a four-digit offset, so a value ending in " +0800" matches the
     * yyyyMMddHHmmssZ pattern; the parsed offset decides the instant. A null argument throws
     * NullPointerException, and an unparseable one throws ParseException.
     */
    public static long parseMillis(String s) throws Exception {
        s = s.replaceFirst("\\s+([+-]\\d{4})", "$1");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.parse(s).getTime();
    }
    /**
     * Strips all whitespace and then takes characters 8 to 11, the hour and minute of a
     * yyyyMMddHHmmss value, so "…1230…" becomes "12:30"; inputs shorter than 12 characters throw.
     */
    public static String fmtHm(String t) {
        t = t.replaceAll("\\s+", "");
        return t.substring(8, 10) + ":" + t.substring(10, 12);
    }
}
