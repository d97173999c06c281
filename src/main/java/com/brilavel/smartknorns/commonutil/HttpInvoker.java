/*
 * Sends a form body by POST and reads the whole response; read is also used by HttpUtil for GET
 * responses.
 */
package com.brilavel.smartknorns.commonutil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP POST，返回响应内容，失败抛异常（在后台线程调用）
 */
public class HttpInvoker {

	/**
	 * @param headers 调用方只传 null，不用
	 * @param body 表单格式的请求体，原样发送
	 */
	public static String httpPost(String url, Map<String, String> headers, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(CommonMap.ENCONDING));
			out.close();
			// Any status other than 200 throws with the code in the message, so callers receive
			// only successful bodies.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("http " + conn.getResponseCode());
			}
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// Reads 1 KB at a time until the end of the stream, then decodes all the bytes at once, so
		// multi-byte characters split across chunks stay intact.
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toString(CommonMap.ENCONDING);
	}
}
