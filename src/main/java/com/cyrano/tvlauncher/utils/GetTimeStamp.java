/*
 * Current Unix time in seconds, as text for request parameters.
 */
package com.cyrano.tvlauncher.utils;

public class GetTimeStamp {

    public static String timeStamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
