/*
 * Application-wide identifiers sent to the servers; APPID names this app in the "app" query
 * parameter and header of the account requests.
 */
package com.cyrano.tvlauncher;

public class Api {
    /** 应用标识 */
    public static final String APPID = "tvlive";
}
