/*
 * Per-device auto power-off setting, found by MAC and read through getIsAuto.
 */
package com.brilavel.smartknorns.database.model;

/** 自动断电设置 */
public class AutoBlackoutModel {
	private int id;
	private String mac;
	private String isAuto;

	public String getIsAuto() {
		return isAuto;
	}
}
