/*
 * Fetches a URL by GET with 10-second connect and read timeouts.
 */
package com.brilavel.smartknorns.commonutil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET（在后台线程调用），失败返回 ""
 */
public class HttpUtil {

	public static String getRequest(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// A non-200 status and any exception both yield "", so callers cannot tell a
				// failure from an empty body.
				return "";
			}
			return HttpInvoker.read(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
