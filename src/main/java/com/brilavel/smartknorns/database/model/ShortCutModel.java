/*
 * One home-grid tile: shortcutType picks what relatedid and deviceMac refer to, isOn and isOnline
 * carry the state shown on the tile, and orderNo sets its place when ShortcutDao lists tiles.
 */
package com.brilavel.smartknorns.database.model;

/** 首页快捷方式 (a home grid tile) */
public class ShortCutModel {
	private int id;
	private String title;
	private int icon;
	private String shortcutType;
	/**
	 * Holds a device id for "device", a remote id for remote types, and the Ikair id for "ikair"
	 * shortcuts.
	 */
	private int relatedid;
	/**
	 * ShortcutDao writes "on", "off" and, for new Ikair tiles, "open"; device updates copy in
	 * whatever state string the caller passes.
	 */
	private String isOn;
	private int isOnline;
	private int orderNo;
	private String deviceMac;
	private String deviceTitle;
	private String pluginMac;
	private String pluginType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getShortcutType() {
		return shortcutType;
	}

	public void setShortcutType(String shortcutType) {
		this.shortcutType = shortcutType;
	}

	public int getRelatedid() {
		return relatedid;
	}

	public void setRelatedid(int relatedid) {
		this.relatedid = relatedid;
	}

	public String getIsOn() {
		return isOn;
	}

	public void setIsOn(String isOn) {
		this.isOn = isOn;
	}

	public int getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}

	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public String getDeviceTitle() {
		return deviceTitle;
	}

	public void setDeviceTitle(String deviceTitle) {
		this.deviceTitle = deviceTitle;
	}

	public String getPluginMac() {
		return pluginMac;
	}

	public String getPluginType() {
		return pluginType;
	}

}
