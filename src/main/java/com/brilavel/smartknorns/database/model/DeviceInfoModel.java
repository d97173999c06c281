/*
 * In-memory holder of what a device reported about its timers, delay, clock and versions, filled
 * and read through plain accessors.
 */
package com.brilavel.smartknorns.database.model;

/** 设备信息 (timers, delay and versions a device answered; not stored) */
public class DeviceInfoModel {
	/**
	 * Starts empty so getTimerListLength returns 0 before any reply is set; after
	 * setTimerList(null), that call throws NullPointerException.
	 */
	private String[] timerList = new String[0];
	/**
	 * delayTime and softV start as empty strings, while the other fields stay null until they are
	 * set.
	 */
	private String delayTime = "";
	private String miniDelayStr;
	private String showMiniDelay;
	private String brState;
	private String deviceTime;
	private String softV = "";
	private String hardV;

	public String[] getTimerList() {
		return timerList;
	}

	public void setTimerList(String[] timerList) {
		this.timerList = timerList;
	}

	public int getTimerListLength() {
		return timerList.length;
	}

	public String getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(String delayTime) {
		this.delayTime = delayTime;
	}

	public String getMiniDelayStr() {
		return miniDelayStr;
	}

	public void setMiniDelayStr(String miniDelayStr) {
		this.miniDelayStr = miniDelayStr;
	}

	public String getShowMiniDelay() {
		return showMiniDelay;
	}

	public void setShowMiniDelay(String showMiniDelay) {
		this.showMiniDelay = showMiniDelay;
	}

	public String getBrState() {
		return brState;
	}

	public void setBrState(String brState) {
		this.brState = brState;
	}

	public String getDeviceTime() {
		return deviceTime;
	}

	public void setDeviceTime(String deviceTime) {
		this.deviceTime = deviceTime;
	}

	public String getSoftV() {
		return softV;
	}

	public void setSoftV(String softV) {
		this.softV = softV;
	}

	public String getHardV() {
		return hardV;
	}

	public void setHardV(String hardV) {
		this.hardV = hardV;
	}
}
