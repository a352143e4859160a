/*
 * One playable entry of a line: its title and address.
 */
package com.cyrano.tvlauncher.vod.domain;

import java.io.Serializable;

public class VodUrl implements Serializable {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
