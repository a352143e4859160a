/*
 * One favourite channel as stored in the tvs_collect table: name, guide text (channelpic), detail
 * link, list index and the time it was collected.
 */
package com.cyrano.tvlauncher.dao.bean;

public class TVSCollect {
    private String channelname;
    private String channelpic;
    private String nextlink;
    private int tvindex;
    /** 收藏时间(毫秒) */
    private long collectTime;

    public String getChannelname() {
        return channelname;
    }

    public void setChannelname(String channelname) {
        this.channelname = channelname;
    }

    public String getChannelpic() {
        return channelpic;
    }

    public void setChannelpic(String channelpic) {
        this.channelpic = channelpic;
    }

    public String getNextlink() {
        return nextlink;
    }

    public void setNextlink(String nextlink) {
        this.nextlink = nextlink;
    }

    public int getTvindex() {
        return tvindex;
    }

    public void setTvindex(int tvindex) {
        this.tvindex = tvindex;
    }

    public long getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }
}
