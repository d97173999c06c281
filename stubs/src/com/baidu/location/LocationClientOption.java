package com.baidu.location;

/**
 * Stand-in for the location service (Baidu location SDK): the options of a LocationClient.
 * Only the scan span is used (below 1000 ms: one report only).
 */
public class LocationClientOption {
	int scanSpan;

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
