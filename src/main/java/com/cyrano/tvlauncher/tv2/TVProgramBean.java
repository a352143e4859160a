/*
 * One programme of the EPG guide: the channel it belongs to, its title and its start and stop
 * times as written in the XMLTV file.
 */
package com.cyrano.tvlauncher.tv2;

public class TVProgramBean {
    private String channelName;
    private String title;
    /** 开始时间 */
    private String startTime;
    /** 结束时间 */
    private String endTime;

    public TVProgramBean(String channelName, String startTime, String endTime) {
        this.channelName = channelName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
