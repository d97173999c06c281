package com.brilavel.smartknorns.database.model;

/** 场景中的一项 (one device row of a scene; keeps the device name) */
public class SceneDetailModel {
	private int id;
	private String mac;
	private String deviceName;

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
