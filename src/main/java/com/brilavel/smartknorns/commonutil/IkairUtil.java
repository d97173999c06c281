/*
 * Builds query URLs for two Ikair endpoints with URL-encoded parameters and fetches them through
 * HttpUtil. Each JSON object in the returned array becomes a map of its top-level keys.
 */
package com.brilavel.smartknorns.commonutil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ikair 云接口（HTTP GET，返回 JSON 数组），在后台线程调用
 */
public class IkairUtil {

	private static final String IKAIRHOST = "http://oauth.ikair.com:8081/";

	/** 设备列表，每项含 device_id、title */
	public static List<Map<String, Object>> getIkairList(String accessToken, String clientId) {
		return get("device/list?access_token=" + enc(accessToken) + "&client_id=" + enc(clientId));
	}

	/** 设备实时数据，每项含 s（在线状态） */
	public static List<Map<String, Object>> getIkairInstantList(String ikairId, String accessToken, String clientId) {
		return get("device/instant?device_id=" + enc(ikairId) + "&access_token=" + enc(accessToken) + "&client_id=" + enc(clientId));
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, CommonMap.ENCONDING);
		} catch (Exception e) {
			// If the charset is unsupported, the value is sent unencoded.
			return s;
		}
	}

	/** 失败时返回空列表 */
	private static List<Map<String, Object>> get(String path) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			// HttpUtil returns "" on failure, which the JSONArray constructor rejects, so a failed
			// request lands in the catch and yields an empty list.
			JSONArray arr = new JSONArray(HttpUtil.getRequest(IKAIRHOST + path));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jo = arr.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				Iterator<String> keys = jo.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Values are stored as org.json returns them, so nested objects stay
					// JSONObject or JSONArray.
					map.put(key, jo.get(key));
				}
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
