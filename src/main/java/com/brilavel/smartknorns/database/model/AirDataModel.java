/*
 * Holds one air-purifier status reply as two-hex-digit text fields, one per byte.
 * SendDataUtil.getData fills the fields from fixed offsets of the reply and returns this object.
 * Every field is a String and stays raw hex. The shown code never turns bytes into numbers or
 * joins the low, middle and high bytes, so callers must decode them. Fields stay null until
 * getData has filled them.
 */
package com.brilavel.smartknorns.database.model;

/**
 * Plain holder with no checks: setters accept any string, including null or values longer than two
 * digits.
 */
public class AirDataModel {
	private String brand; // 品牌
	private String productType; // 产品型号
	private String communicationType; // 通讯方式
	
	private String switchSwitch; // 开关和挡位
	private String windSpeedOrPattern; // 风速和模式
	

	private String timingSwitch; //定时开关
	private String timingTime; //定时时间
	
	/**
	 * AQI comes as two separate bytes; getData sets the lower one from the offset just before the
	 * higher one.
	 */
	private String AQILowerByte; // AQI低字节
	private String AQIHighByte; // AQI高字节

	/**
	 * Up time is spread over three bytes, which getData sets in low, middle, high order from
	 * consecutive offsets.
	 */
	private String UpTimeLowerByte; // 运行时间低字节
	private String UpTimeMiddleByte; // 运行时间中字节
	private String UpTimeHighByte; // 运行时间高字节

	
	private String ESPLowerByte; //ESP使用小时量低字节
	private String ESPHighByte; //ESP使用小时量高字节
	private String HEPALowerByte; //HEPA使用小时量低字节
	private String HEPAHighByte; //HEPA使用小时量高字节
	private String malfunction; //故障和警示

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getCommunicationType() {
		return communicationType;
	}

	public void setCommunicationType(String communicationType) {
		this.communicationType = communicationType;
	}

	public String getSwitchSwitch() {
		return switchSwitch;
	}

	public void setSwitchSwitch(String switchSwitch) {
		this.switchSwitch = switchSwitch;
	}

	public String getWindSpeedOrPattern() {
		return windSpeedOrPattern;
	}

	public void setWindSpeedOrPattern(String windSpeedOrPattern) {
		this.windSpeedOrPattern = windSpeedOrPattern;
	}

	public String getTimingSwitch() {
		return timingSwitch;
	}

	public void setTimingSwitch(String timingSwitch) {
		this.timingSwitch = timingSwitch;
	}

	public String getTimingTime() {
		return timingTime;
	}

	public void setTimingTime(String timingTime) {
		this.timingTime = timingTime;
	}

	public String getAQILowerByte() {
		return AQILowerByte;
	}

	public void setAQILowerByte(String aQILowerByte) {
		// The unqualified name refers to the field because the parameter differs only in the case
		// of its first letter. Renaming the parameter to match the field would turn this into a
		// self-assignment, and the same holds for the other byte setters below.
		AQILowerByte = aQILowerByte;
	}

	public String getAQIHighByte() {
		return AQIHighByte;
	}

	public void setAQIHighByte(String aQIHighByte) {
		AQIHighByte = aQIHighByte;
	}

	public String getUpTimeLowerByte() {
		return UpTimeLowerByte;
	}

	public void setUpTimeLowerByte(String upTimeLowerByte) {
		UpTimeLowerByte = upTimeLowerByte;
	}

	public String getUpTimeMiddleByte() {
		return UpTimeMiddleByte;
	}

	public void setUpTimeMiddleByte(String upTimeMiddleByte) {
		UpTimeMiddleByte = upTimeMiddleByte;
	}

	public String getUpTimeHighByte() {
		return UpTimeHighByte;
	}

	public void setUpTimeHighByte(String upTimeHighByte) {
		UpTimeHighByte = upTimeHighByte;
	}

	public String getESPLowerByte() {
		return ESPLowerByte;
	}

	public void setESPLowerByte(String eSPLowerByte) {
		ESPLowerByte = eSPLowerByte;
	}

	public String getESPHighByte() {
		return ESPHighByte;
	}

	public void setESPHighByte(String eSPHighByte) {
		ESPHighByte = eSPHighByte;
	}

	public String getHEPALowerByte() {
		return HEPALowerByte;
	}

	public void setHEPALowerByte(String hEPALowerByte) {
		HEPALowerByte = hEPALowerByte;
	}

	public String getHEPAHighByte() {
		return HEPAHighByte;
	}

	public void setHEPAHighByte(String hEPAHighByte) {
		HEPAHighByte = hEPAHighByte;
	}

	public String getMalfunction() {
		return malfunction;
	}

	/**
	 * Stores the fault and warning byte.
	 */
	public void setMalfunction(String malfunction) {
		this.malfunction = malfunction;
	}
	
	
	
}
