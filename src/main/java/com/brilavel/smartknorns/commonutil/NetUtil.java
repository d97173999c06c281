/*
 * Provides an identifier that is fixed for each install and two network checks made through
 * ConnectivityManager.
 */
package com.brilavel.smartknorns.commonutil;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;
import java.util.Random;

public class NetUtil {

	/**
	 * 手机的标识：Android 6 以后系统只给出 02:00:00:00:00:00，所以每次安装生成一个固定的伪 MAC
	 */
	public static String getMacAddress(Context context) {
		SharedPreferences sp = context.getSharedPreferences("phoneInfo", Context.MODE_PRIVATE);
		String mac = sp.getString("mac", "");
		if (mac.equals("")) {
			Random r = new Random();
			// A first octet of 02 marks a locally administered unicast address; five random octets
			// follow, giving the form 02:xx:xx:xx:xx:xx in lowercase hex.
			StringBuilder sb = new StringBuilder("02");
			for (int i = 0; i < 5; i++) {
				sb.append(String.format(Locale.ENGLISH, ":%02x", r.nextInt(256)));
			}
			mac = sb.toString();
			// The value is stored, so later calls return the same one until the app's data is
			// cleared.
			sp.edit().putString("mac", mac).commit();
		}
		return mac;
	}

	/**
	 * 是否有可用网络（调用方不传 Context，取应用的 Context）
	 */
	public static boolean isNetConnect() {
		// Uses the process's Application object so that callers need not pass a Context; if none
		// exists yet, the check reports no network.
		Context context = ActivityThread.currentApplication();
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}
