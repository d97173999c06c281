package com.brilavel.smartknorns.commonutil;

import java.net.URLEncoder;

/**
 * 天气接口地址（按地区 9-2，按百度坐标 9-5）
 */
public class WebWeatherUtil {

	private static final String WEATHERHOST = "http://route.showapi.com:8081/";

	public static String buildUrlByArea(String area) throws Exception {
		return WEATHERHOST + "9-2?area=" + URLEncoder.encode(area, CommonMap.ENCONDING);
	}

	/** from=5：百度坐标 bd09ll */
	public static String buildUrlByCoordinate(double longitude, double latitude) {
		return WEATHERHOST + "9-5?from=5&lng=" + longitude + "&lat=" + latitude;
	}
}
