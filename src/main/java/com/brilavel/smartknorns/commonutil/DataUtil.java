/*
 * Gathers static helpers: IP formatting, MAC and Wi-Fi checks that pick a device generation or a
 * direct connection, float rounding for display, emoji and Chinese-character detection, dotted
 * version comparison, a once-per-day flag, a running-service check, icon lookups for device types
 * and weather codes, and opening a URL in WebActivity. The Wi-Fi helpers read WifiManager or
 * WifiAdminUtil on each call and keep no state. isFirstOpenForDay is the only helper that stores a
 * value, through LocalInfoUtil.
 */
package com.brilavel.smartknorns.commonutil;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.activity.WebActivity;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.DeviceTypeModel;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataUtil {

	public static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}
	
	public static String intToIp255(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + 255;
	}
	/**
	 * 判断mac属于哪代设备：以00:15开头返回1，否则返回2
	 * @param mac
	 * @return
	 */
	public static int checkMac(String mac){
		// Null throws. The test is case-sensitive on the exact colon text, so a dash-separated MAC
		// gives 2.
		return (mac.startsWith("00:15")) ? 1 : 2;
	}
	
	public static boolean isHumiDevice(String mac){
		// Colons become dashes and letters become lower case first, so colon or dash forms in
		// either case match. Null gives false.
		if (mac != null
				&& mac.replace(":", "-").toLowerCase()
						.startsWith("28-d9-8a-9")) {
			return true;
		}
		return false;
	}
	
	public static String getData(String data,int digit,String type) {
		// Null or empty input gives "0". A non-numeric string makes Float.parseFloat throw
		// NumberFormatException.
		if (data != null && !"".equals(data)) {
			// The float is rounded half-up to digit places from its shortest text, so "3.456" and
			// "1.005" with digit 2 give "3.46" and "1.01". The result is a double's string, so zero
			// prints as "0.0".
			BigDecimal bd = new BigDecimal(Float.toString(Float.parseFloat(data)));
			double tmp = bd.setScale(digit,
					BigDecimal.ROUND_HALF_UP).doubleValue();
			// Only with type "p" do values under 0.4 drop to zero; for example, "0.35" with digit
			// 2 becomes "0.0".
			if ("p".equals(type) && tmp < 0.4) {
				tmp = 0.00;
			}
			return tmp + "";
		} else {
			return "0";
		}
	}

	public static boolean isDirect(Context context, String mac) {
		WifiAdminUtil wd = new WifiAdminUtil(context);
		String ssid = wd.getSSID();
		// && binds tighter than ||, so there are two alternatives: "0K_SP3_" plus the MAC from its
		// seventh hex digit on, or "mini_" plus the MAC from its ninth. With separators removed,
		// AA:BB:CC:DD:EE:FF matches "0K_SP3_DDEEFF" or "mini_EEFF". The MAC part is upper-cased,
		// so its case doesn't matter. A MAC shorter than the cut throws
		// StringIndexOutOfBoundsException.
		if ((ssid != null
				&& !"".equals(ssid)
				&& ssid.startsWith("0K_SP3_"))
				&& ("0K_SP3_"
						+ mac.replace(":", "").replace("-", "").substring(6)
								.toUpperCase()).equals(ssid)
				|| (ssid != null
						&& !"".equals(ssid)
						&& ssid.startsWith("mini_"))
				&& ("mini_"
						+ mac.replace(":", "").replace("-", "").substring(8)
								.toUpperCase()).equals(ssid)) {
			return true;
		}
		return false;
	}
	
	public static boolean isMiniDirect(Context context) {
		WifiAdminUtil wd = new WifiAdminUtil(context);
		String ssid = wd.getSSID();
		// True for any SSID that starts with "mini_", whichever device it belongs to.
		return ((ssid != null
				&& !"".equals(ssid)
				&& ssid.startsWith("mini_")))
				;
				
	}
	
	public static boolean containsEmoji(String source) {
		// Returns true at the first char outside the set isNotEmojiCharacter accepts. Surrogate
		// halves fall outside that set, so any character above U+FFFF gives true. An empty string
		// gives false, and null throws.
		int len = source.length();
		for (int i = 0; i < len; i++) {
			char codePoint = source.charAt(i);
			if (!isNotEmojiCharacter(codePoint)) { 
				return true;
			}
		}
		return false;
	}

	private static boolean isNotEmojiCharacter(char codePoint) {
		return (codePoint == 0x0) ||
				(codePoint == 0x9) ||
				(codePoint == 0xA) ||
				(codePoint == 0xD) ||
				((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
				((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
				((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
	}
	
	 
	public static String getGateWay(Context context){
		WifiManager wifiManager = (WifiManager)context
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		// formatIpAddress reads the int low byte first, the same order as intToIp.
		return FormatIP(dhcpInfo.gateway);
	}
	
	public static String FormatIP(int IpAddress) {  
        return Formatter.formatIpAddress(IpAddress);  
    }
	
	/**
	 * 获取当前连接路由的mac地址
	 * @param context
	 * @return
	 */
	public static String getWifiMac(Context context){
		 WifiManager mWifi = (WifiManager) context
				 	.getSystemService(Context.WIFI_SERVICE);
		 String mac = "";
		 // When Wi-Fi is off, the result is the empty string rather than a BSSID.
		 if (mWifi.isWifiEnabled()) {
				WifiInfo wifiInfo = mWifi.getConnectionInfo();
				mac = wifiInfo.getBSSID();
			}
		 return mac;
	}
	
	/**
	 * 获取设备密码
	 * @param context
	 * @param mac
	 * @return
	 */
	public static String getDevicePWD(Context context,String mac){
		DeviceModel dm = DeviceDao.getDeviceByMac(context, mac);
		// A MAC with no stored device gives "" instead of null.
		if(dm != null){
			return dm.getPassword();
		}
		return "";
	}
	
	public static boolean isContainChinese(String str) { 
		// A single character from the range 4E00–9FA5 anywhere in the string is enough, because
		// find() scans rather than matching the whole input.
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(str); 
		if (m.find()) { 
		return true; 
		}
		return false; 
		}
	/**
	 * 
	 * @param old 旧版本号
	 * @param neww 新版本号
	 * @param isNeedEqu 是否需要判断相等
	 * @return
	 */
	public static boolean hasNewVersion(String old,String neww,boolean isNeedEqu){
		// Each number is left-padded to ten digits and the dots are stripped, then the shorter
		// string is right-padded with zeros (a missing part counts as 0) and the two are compared
		// as text. For example, "1.9" vs "1.10" compares 9 with 10 and "1.2" vs "1.2.1" compares
		// 0 with 1, both returning true. With isNeedEqu set, equal versions also return true.
		old = old.replaceAll("\\d+", "0000000000$0").replaceAll("0*(\\d{10})", "$1").replace(".","");
		neww = neww.replaceAll("\\d+", "0000000000$0").replaceAll("0*(\\d{10})", "$1").replace(".","");
		
		StringBuffer sbOld = new StringBuffer(old);
		StringBuffer sbNeww = new StringBuffer(neww);
		int lengthOld = old.length();
		int lengthNeww = neww.length();
		int padLength;
		String diff = "";
		if(lengthOld > lengthNeww){
			padLength = lengthOld - lengthNeww;
			for(int i=0;i<padLength;i++){
				diff += "0";
			}
			sbNeww.insert(lengthNeww, diff);
		}else if(lengthOld < lengthNeww){
			padLength = lengthNeww - lengthOld;
			for(int i=0;i<padLength;i++){
				diff += "0";
			}
			sbOld.insert(lengthOld, diff);
		}
		if(isNeedEqu){
			if(sbOld.toString().compareTo(sbNeww.toString()) <= 0){
				return true;
			}else{
				return false;
			}
		}else{
			if(sbOld.toString().compareTo(sbNeww.toString()) < 0){
				return true;
			}else{
				return false;
			}
		}
		
	}
	
	
	/**
	 * 
	 * @param old 旧版本号
	 * @param neww 新版本号
	 * @param flag 1：旧版本>新版本时返回true
	 *             2：旧版本<新版本时返回true
	 *             3：旧版本>=新版本时返回true
	 *             4：旧版本<=新版本时返回true
	 *             5：旧版本=新版本时返回true
	 *             其他值返回false
	 * @return
	 */
	
	public static boolean compareVersion(String old,String neww,int flag){
		// Normalises both versions the same way as hasNewVersion, so flag 2 equals
		// hasNewVersion(old, neww, false) and flag 4 equals it with true.
		old = old.replaceAll("\\d+", "0000000000$0").replaceAll("0*(\\d{10})", "$1").replace(".","");
		neww = neww.replaceAll("\\d+", "0000000000$0").replaceAll("0*(\\d{10})", "$1").replace(".","");
		
		StringBuffer sbOld = new StringBuffer(old);
		StringBuffer sbNeww = new StringBuffer(neww);
		int lengthOld = old.length();
		int lengthNeww = neww.length();
		int padLength;
		String diff = "";
		// "1.2" becomes twenty digits and "1.2.1" becomes thirty, so ten zeros are appended to the
		// first before the comparison.
		if(lengthOld > lengthNeww){
			padLength = lengthOld - lengthNeww;
			for(int i=0;i<padLength;i++){
				diff += "0";
			}
			sbNeww.insert(lengthNeww, diff);
		}else if(lengthOld < lengthNeww){
			padLength = lengthNeww - lengthOld;
			for(int i=0;i<padLength;i++){
				diff += "0";
			}
			sbOld.insert(lengthOld, diff);
		}
		String o = sbOld.toString();
		String n = sbNeww.toString();

		// For example, old "2.0" and neww "1.9" give "00000000020000000000" against
		// "00000000010000000009". The first is greater, so flag 1 returns true and flag 2 returns
		// false.
		if(flag == 1 ){
			if(o.compareTo(n) >0){
				return true;
			}else{
				return false;
			}
		}else if(flag == 2){
			if(o.compareTo(n) <0){
				return true;
			}else{
				return false;
			}
		}else if(flag == 3){
			if(o.compareTo(n) >=0){
				return true;
			}else{
				return false;
			}
		}else if(flag == 4){
			if(o.compareTo(n) <=0){
				return true;
			}else{
				return false;
			}
		}
		else if(flag == 5){
			if(o.compareTo(n) ==0){
				return true;
			}else{
				return false;
			}
		}else{
			// Flags outside 1–5, including 0 and negatives, return false.
			return false;
		}
	}
	
	/**
	 * 判断是否是当天第一次打开
	 */
	public static boolean isFirstOpenForDay(Context context){
		String nowDate = DateUtil.getNowDate("yyyy-MM-dd");
		   boolean isFirstOpen = LocalInfoUtil.getBooleanValueFromSP(context, 
		           "isFirstOpenForDay", nowDate);
		   // Once a true value is read, false is saved under today's yyyy-MM-dd key, so later
		   // calls on the same date return false.
		   if(isFirstOpen){
			   LocalInfoUtil.clearValues(context, "isFirstOpenForDay");
			   LocalInfoUtil.saveValue(context, "isFirstOpenForDay", nowDate, false);
			   return true;
		   }else{
			   return false;
		   }
	}
	
	public static boolean isServiceRunning(Context mContext,String className) { 
		   
		    boolean isRunning = false; 
		   
		    ActivityManager activityManager = (ActivityManager)
		   
		    mContext.getSystemService(Context.ACTIVITY_SERVICE); 
		   
		    List<ActivityManager.RunningServiceInfo> serviceList = 
		   
		    activityManager.getRunningServices(300); 
		    if (!(serviceList.size()>0)) { 
		    	
		     return false; 
		    } 
		    
		   for (int i=0; i<serviceList.size(); i++) { 
		    // The class name must match exactly, including the package.
		    if (serviceList.get(i).service.getClassName().equals(className)) {
		    	
		     isRunning = true; 
		    
		     break; 
		    } 
		    }
		   
		    
		    return isRunning; 
	 }
	
	// 根据设备版本获取图标
	public static int getIcon(int pluginVersion) {
		// Versions without a branch, such as 3 or 4, keep this default icon.
		int icon = R.drawable.home_plug_generation3_icon;
		if(pluginVersion == 1){
			icon = R.drawable.home_plug_online_icon;
		}else if(pluginVersion == 2 ){
			icon = R.drawable.home_plug_generation2_icon;
		}else if(pluginVersion == 5 ){
			icon = R.drawable.home_k2pro;
		}
		else if(pluginVersion == 6 ){
			icon = R.drawable.home_plc;
		}else if (pluginVersion == DeviceTypeModel.DeviceType_POVOS_HUMI
				|| pluginVersion == DeviceTypeModel.DeviceType_POVOS_HUMI2) {
			// 50/51 keep the default icon
			icon = R.drawable.home_plug_generation3_icon;
		}else if(pluginVersion == DeviceTypeModel.DeviceType_POVOS_AIR_PURIFIER){
			icon = R.drawable.home_air;
		}
		else if(pluginVersion == DeviceTypeModel.DeviceType_POVOS_FOOTBATH_TUB){
			icon = R.drawable.footbath_icon;
		}

		return icon;
	}
	
	public static int getWeatherIcon(int code){
		// Every branch below, including the final else, overwrites this value, so codes without a
		// branch (such as 32 to 52) get the unknown icon.
		int icon = R.drawable.moderate_to_heavy_snow;
		
		if(code == 0){
			icon = R.drawable.sunny;
		}else if(code == 1){
			icon = R.drawable.cloudy;
		}else if(code == 2){
			icon = R.drawable.overcast;
		}else if(code == 3){
			icon = R.drawable.shower;
		}else if(code == 4){
			icon = R.drawable.thundershower;
		}else if(code == 5){
			icon = R.drawable.thundershower_with_hail;
		}else if(code == 6){
			icon = R.drawable.sleet;
		}else if(code == 7){
			icon = R.drawable.light_rain;
		}else if(code == 8){
			icon = R.drawable.moderate_rain;
		}else if(code == 9){
			icon = R.drawable.heavy_rain;
		}else if(code == 10){
			icon = R.drawable.storm;
		}else if(code == 11){
			icon = R.drawable.heavy_storm;
		}else if(code == 12){
			icon = R.drawable.sever_storm;
		}else if(code == 13){
			icon = R.drawable.snow_flurry;
		}else if(code == 14){
			icon = R.drawable.light_snow;
		}else if(code == 15){
			icon = R.drawable.moderate_snow;
		}else if(code == 16){
			icon = R.drawable.heavy_snow;
		}else if(code == 17){
			icon = R.drawable.snowstorm;
		}else if(code == 18){
			icon = R.drawable.foggy;
		}else if(code == 19){
			icon = R.drawable.ice_rain;
		}else if(code == 20){
			icon = R.drawable.duststom;
		}else if(code == 21){
			icon = R.drawable.light_to_moderate_rain;
		}else if(code == 22){
			icon = R.drawable.moderate_to_heavy_rain;
		}else if(code == 23){
			icon = R.drawable.heavy_rain_to_storm;
		}else if(code == 24){
			icon = R.drawable.storm_to_heavy_rain;
		}else if(code == 25){
			icon = R.drawable.heavy_to_sever_storm;
		}else if(code == 26){
			icon = R.drawable.light_to_moderate_snow_87;
		}else if(code == 27 || code == 28){
			icon = R.drawable.moderate_to_heavy_snow;
		}else if(code == 29){
			icon = R.drawable.dust;
		}else if(code == 30){
			icon = R.drawable.sand;
		}else if(code == 31){
			icon = R.drawable.sandstom;
		}else if(code == 53){
			icon = R.drawable.haze;
		}else if(code == 99){
			icon = R.drawable.unknown;
		}else{
			icon = R.drawable.unknown;
		}
		return icon;
	}
	
	public static void openWeb(Context context,String url ){
		Intent intent = new Intent(context,WebActivity.class);
		// The URL is passed as the "url" extra for WebActivity to read.
		intent.putExtra("url", url);
		context.startActivity(intent);
	}
	
}
