package com.brilavel.smartknorns.database.model;

/** 自动断电设置 */
public class AutoBlackoutModel {
	private int id;
	private String mac;
	private String isAuto;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getIsAuto() {
		return isAuto;
	}

}
