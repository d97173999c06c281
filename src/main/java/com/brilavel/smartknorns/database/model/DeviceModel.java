/*
 * One stored device with its identity, connection data, status strings and flags; DeviceDao loads
 * and updates these rows by id, MAC or version.
 */
package com.brilavel.smartknorns.database.model;

import com.brilavel.smartknorns.commonutil.CommonMap;

/** 设备 (one row per device the phone knows) */
public class DeviceModel {
	/**
	 * Primary key, with no setter in this class; home-screen device shortcuts point to it through
	 * relatedid.
	 */
	private int id;
	private String name;
	private String mac;
	/**
	 * New instances start with the shared default password from CommonMap.
	 */
	private String password = CommonMap.DEVICEDEFAULTPASSWORD;
	private int version;
	private String ip;
	/**
	 * Kept as a string, and with no setter every instance built in code keeps the default 45398,
	 * the device-side port also named in BaseUdpBroadcastService.
	 */
	private String port = "45398";
	private int isOnline;
	private int isDirect;
	private String status;
	private String lightStatus;
	/**
	 * New devices start flagged DEVICEFLAG_NEW, and DeviceDao.updateDeviceFlagByDeviceId replaces
	 * the flag.
	 */
	private String flag = CommonMap.DEVICEFLAG_NEW;
	private long time;
	private String shareFlag;
	private String isAuth;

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public int getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}

	public int getIsDirect() {
		return isDirect;
	}

	public void setIsDirect(int isDirect) {
		this.isDirect = isDirect;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLightStatus() {
		return lightStatus;
	}

	public void setLightStatus(String lightStatus) {
		this.lightStatus = lightStatus;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public long getTime() {
		return time;
	}

	public String getShareFlag() {
		return shareFlag;
	}

	public void setShareFlag(String shareFlag) {
		this.shareFlag = shareFlag;
	}

	public String getIsAuth() {
		return isAuth;
	}

	public void setIsAuth(String isAuth) {
		this.isAuth = isAuth;
	}
}
