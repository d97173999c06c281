/*
 * A remote control learnt on a device, stored with the device MAC and an int port that tells the
 * module kind.
 */
package com.brilavel.smartknorns.database.model;

/** 遥控器 (a remote control learnt on a device; port 3031 IR, 3035 RF) */
public class RemoteControlModel {
	/**
	 * Remote shortcuts store this id in relatedid, and ShortcutDao deletes such a shortcut once
	 * this id no longer resolves.
	 */
	private int id;
	private String name;
	private String mac;
	private int port;
	private String dname;
	private int type;
	private String history;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDname() {
		return dname;
	}

	public void setDname(String dname) {
		this.dname = dname;
	}

	public int getType() {
		return type;
	}

	public String getHistory() {
		return history;
	}
}
