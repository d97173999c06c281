package com.brilavel.smartknorns.database.model;

/** 场景中的一项 (one device row of a scene; keeps the device name) */
public class SceneDetailModel {
	private int id;
	private int sceneId;
	private String mac;
	private String deviceName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSceneId() {
		return sceneId;
	}

	public void setSceneId(int sceneId) {
		this.sceneId = sceneId;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
