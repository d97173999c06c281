/*
 * Plain holder of one timer's week, time, state and data-time strings, all set and read through
 * accessors, with no id field.
 */
package com.brilavel.smartknorns.database.model;

/** 一条定时 (one timer entry, for display) */
public class TimerModel {
	private String week;
	private String time;
	private String state;
	private String dataTime;

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getDataTime() {
		return dataTime;
	}

	public void setDataTime(String dataTime) {
		this.dataTime = dataTime;
	}
}
