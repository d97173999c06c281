/*
 * One plug-in module reported by a device, keyed by MAC and pluginName; a plug-in shortcut is kept
 * only while a matching row exists.
 */
package com.brilavel.smartknorns.database.model;

/** 设备插件 (a plug-in module a device reports) */
public class DevicePluginModel {
	private int id;
	private String mac;
	private String pluginName;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}
}
