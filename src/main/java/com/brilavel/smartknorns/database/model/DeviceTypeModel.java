/*
 * Integer device-version codes; SendDataUtil.getType turns the air purifier and footbath codes
 * into command type strings.
 */
package com.brilavel.smartknorns.database.model;

public class DeviceTypeModel {
	public static final int DeviceType_POVOS_HUMI = 50;  // deviceVersion
	public static final int DeviceType_POVOS_HUMI2 = 51;  // deviceVersion
	public static final int DeviceType_POVOS_AIR_PURIFIER = 55;
	public static final int DeviceType_POVOS_FOOTBATH_TUB = 56;
	
}
