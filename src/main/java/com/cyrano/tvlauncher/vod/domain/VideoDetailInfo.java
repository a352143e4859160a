/*
 * A channel's detail as returned by the server: id, title, the RC4-encrypted player list and the
 * VideoList of its playback lines.
 */
package com.cyrano.tvlauncher.vod.domain;

public class VideoDetailInfo {
    private String id;
    private String title;
    /** RC4加密的线路列表(十六进制) */
    private String player;
    private VideoList videolist;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPlayer() {
        return player;
    }

    public VideoList getVideolist() {
        return videolist;
    }
}
