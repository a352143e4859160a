/*
 * One channel entry of the server's channel lists: title, detail link, guide name (state), its
 * category and the parent/province category, poster, score and channel number. Field names are the
 * JSON keys Gson fills.
 */
package com.cyrano.tvlauncher.vod.domain;

import java.io.Serializable;

public class VodDataInfo implements Serializable {
    private String title;
    private String nextlink;
    /** 节目指南名称 */
    private String state;
    private String type;
    private String pic;
    private String score;
    /** 频道号 */
    private int number;
    private String parentType;
    private String subParentType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNextlink() {
        return nextlink;
    }

    public void setNextlink(String nextlink) {
        this.nextlink = nextlink;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPic() {
        return pic;
    }

    public String getScore() {
        return score;
    }

    public int getNumber() {
        return number;
    }

    public String getParentType() {
        return parentType;
    }

    public String getSubParentType() {
        return subParentType;
    }
}
