/*
 * Holds one date entry: a key, a display label, a flag for whether the date is today, and an
 * optional week text, all set through the constructors and plain accessors. It is Serializable, so
 * it can be written out whole as long as its String fields are.
 */
package com.cyrano.tvlauncher.vod.domain;

import java.io.Serializable;

public class StationDateBean implements Serializable {

	private String dateKey;
	private String displayName;
	private boolean isToday;
	private String week;

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public StationDateBean(String dateKey, String displayName, boolean isToday, String week) {
		this.dateKey = dateKey;
		this.displayName = displayName;
		this.isToday = isToday;
		this.week = week;
	}

	/**
	 * Leaves week null, so callers of getWeek must allow for a missing value.
	 */
	public StationDateBean(String dateKey, String displayName, boolean isToday) {
		this.dateKey = dateKey;
		this.displayName = displayName;
		this.isToday = isToday;
	}

	public String getDateKey() {
		return dateKey;
	}

	public void setDateKey(String dateKey) {
		this.dateKey = dateKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isToday() {
		return isToday;
	}

	public void setToday(boolean today) {
		isToday = today;
	}

	/**
	 * The text leaves out week, so two beans that differ only in week print alike.
	 */
	@Override
	public String toString() {
		return "StationDateBean{" +
				"dateKey='" + dateKey + '\'' +
				", displayName='" + displayName + '\'' +
				", isToday=" + isToday +
				'}';
	}
}
