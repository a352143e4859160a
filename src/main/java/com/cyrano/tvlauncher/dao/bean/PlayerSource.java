/*
 * One line of the server's player list: from is the VideoList field holding the line's URLs, show
 * is the name shown for the line.
 */
package com.cyrano.tvlauncher.dao.bean;

public class PlayerSource {
    private String from;
    private String show;

    public String getFrom() {
        return from;
    }

    public String getShow() {
        return show;
    }
}
