/*
 * Names of the voice-assistant integration: ACTION_SEARCH is the local broadcast that carries a
 * spoken channel name to the live screen.
 */
package com.cyrano.tvlauncher.utils;

public class AIOpenUtils {
    /** 语音搜索频道的本地广播 */
    public static final String ACTION_SEARCH = "com.cyrano.tvlauncher.action.AI_SEARCH";
}
