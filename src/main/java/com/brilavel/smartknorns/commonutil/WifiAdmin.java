package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 连接设备热点用的 Wifi 操作.
 */
public class WifiAdmin {

	private WifiManager wifiManager;
	private WifiInfo wifiInfo;

	public WifiAdmin(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();
	}

	public void openWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	/** 加入网络并连接 */
	public void addNetwork(WifiConfiguration wcg) {
		int netId = wifiManager.addNetwork(wcg);
		wifiManager.enableNetwork(netId, true);
	}

	/**
	 * type: 1 无密码, 2 WEP, 3 WPA; flag 1: 先删掉已保存的同名网络 (断开后重连用)
	 */
	public WifiConfiguration CreateWifiInfo(String ssid, String password, int type, int flag) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (flag == 1 && wifiManager.getConfiguredNetworks() != null) {
			for (WifiConfiguration c : wifiManager.getConfiguredNetworks()) {
				if (config.SSID.equals(c.SSID)) {
					wifiManager.removeNetwork(c.networkId);
				}
			}
		}
		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 2) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
		}
		return config;
	}

	/** 刷新连接信息 */
	public void updateWifi() {
		wifiInfo = wifiManager.getConnectionInfo();
	}

	/** 当前 SSID (不带引号), 没有连接时为 "" */
	public String getSSID() {
		if (wifiInfo == null || wifiInfo.getSSID() == null) {
			return "";
		}
		String ssid = wifiInfo.getSSID().replace("\"", "");
		return "<unknown ssid>".equals(ssid) ? "" : ssid;
	}

	public int getIPAddress() {
		return wifiInfo == null ? 0 : wifiInfo.getIpAddress();
	}
}
