/*
 * Finds the weather for the phone and exposes it through getters. location() either starts the
 * Baidu location client or, when a saved area exists, builds a weather URL and starts a
 * GetWeatherInfo thread at once. The client's listener stores longitude and latitude and notifies
 * the handler with what 123. The thread downloads and parses the JSON reply into shared fields and
 * sends what 133 only when every field parsed. The getters read those fields, so they return null
 * or zero until a parse has succeeded.
 */
package com.brilavel.smartknorns.database.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationData;
import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.HttpUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.WebWeatherUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class GetWeatherData {
	private Context mContext;
	private Handler mHandler;
	public MyLocationListenner myListener;
	private LocationClient mLocClient;
	private String city1;
	private String temp;
	private int weatherIcon;
	private String time;
	private String timetype;
	private Date date;
	private double longitude;
	private double latitude;
	private String humidity;
	private int pm2_5;
	private String wind_direction;
	private String wind_power;
	private String weather_pic;
	private String city;
	private int weekday;
	private String mWeatherURL;
	private int weatherCode;

	public GetWeatherData(Context context, Handler handler) {
		super();
		mContext = context;
		mHandler = handler;
		// date is fixed at construction; getTime and getWeekday both format it, not the time field
		// parsed from the reply.
		date = new Date();
	}

	// 定位初始化
	public void location() {
		LogUtil.logMsg(mContext, "air== 定位初始化");
		myListener = new MyLocationListenner();
		if (mLocClient != null) {
			mLocClient.stop(); // 先停掉上一个定位, 只留一个在跑
		}
		mLocClient = new LocationClient(mContext);
		mLocClient.registerLocationListener(myListener); // 注册监听函数
		// 定位的配置信息
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(5000);
		mLocClient.setLocOption(option);
		// A saved area under the air_weather preferences skips location entirely; an empty or
		// missing one starts a location request instead.
		String weatherLocal = LocalInfoUtil.getValueFromSP(mContext,
				"air_weather", "weatherLocal");
		String city2 = "";
		if (weatherLocal == null || "".equals(weatherLocal)) {
			mLocClient.start();
			LogUtil.logMsg(mContext, "air== 42424");
		} else {
			city2 = weatherLocal;
			try {
				// If building the URL throws, mWeatherURL keeps its earlier value, which is null
				// on the first call, and the thread below still starts with it.
				mWeatherURL = WebWeatherUtil.buildUrlByArea(weatherLocal);
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogUtil.logMsg(mContext, "air== weather== weatherURL = "
					+ mWeatherURL + " city2 = " + city2);
			// This thread is not kept in mGetWeatherInfo, so a later getWeatherInfo call still
			// starts its own.
			GetWeatherInfo gt = new GetWeatherInfo(mWeatherURL);
			gt.start();

		}

	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			MyLocationData.Builder builder = new MyLocationData.Builder();
			builder.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			LogUtil.logMsg(mContext, "air== 定位 经度 = "
					+ location.getLongitude() + " 维度 = "
					+ location.getLatitude());
			longitude = location.getLongitude();
			latitude = location.getLatitude();
			// The message carries no data; the receiver reads getLongitude and getLatitude, which
			// were set just above.
			Message msg = Message.obtain();
			msg.what = 123;
			mHandler.sendMessage(msg);
			// Stopping after the first fix means the periodic scan set in location() reports only
			// once per call.
			mLocClient.stop();

		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			LogUtil.logMsg(mContext, "air== 12312312");
		}
	}

	public String getTemp() {
		return temp;
	}

	public String getHumidity() {
		return humidity;
	}

	public String getCity1() {
		return city1;
	}

	public String getPm2_5() {
		// pm2_5 is an int field, so before a successful parse this returns "0".
		return String.valueOf(pm2_5);

	}

	public String getTime() {
		// The pattern gives a four-digit year, a two-digit month and a two-digit day joined by
		// dots.
		SimpleDateFormat format2 = new SimpleDateFormat("yyyy.MM.dd");
		String s = "";
		try {
			timetype = format2.format(date);
			s = timetype;
		} catch (Exception e) {
		}
		return s;
	}

	public String getWind_direction() {
		return wind_direction;
	}

	public String getWind_power() {
		return wind_power;
	}

	public int getWeatherPic() {
		return DataUtil.getWeatherIcon(weatherCode);
	}

	public String getWeekday() {
		int w = 0;
		String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		Calendar cal = Calendar.getInstance(); // 获得一个日历
		cal.setTime(date);
		// Calendar numbers Sunday as 1 through Saturday as 7, so subtracting 1 indexes the array:
		// Sunday gives 0 and 星期日, and Saturday gives 6 and 星期六.
		w = cal.get(Calendar.DAY_OF_WEEK) - 1; // 指示一个星期中的某天。
		if (w < 0) {
			w = 0;
		}

		return weekDays[w];
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public GetWeatherInfo mGetWeatherInfo;

	public void getWeatherInfo(String weatherURL) {
		// Only the first call starts a thread. Later calls, even with a different URL, do nothing
		// because the field is never cleared.
		if (mGetWeatherInfo == null) {
			mGetWeatherInfo = new GetWeatherInfo(weatherURL);
			mGetWeatherInfo.start();
		}
	}

	/**
	 * 获取在线天气
	 */
	public class GetWeatherInfo extends Thread {
		private String weatherURL;

		public GetWeatherInfo(String weatherURL) {
			super();
			this.weatherURL = weatherURL;
		}

		@Override
		public void run() {
			String weatherResult = HttpUtil.getRequest(weatherURL);
			String showapi_res_body = "";
			LogUtil.logMsg(mContext, "air== weather== GetWeatherInfo ==weatherResult==="
					+ weatherResult + " weatherURL = " + weatherURL);
			JSONObject jo;
			try {
				jo = new JSONObject(weatherResult);
				// A missing or non-integer code throws JSONException, which the catch below logs
				// without notifying the handler.
				int showapi_res_code = jo.getInt("showapi_res_code");
				// Only code 0 is parsed. For any other code, the failure text goes into city1 and
				// no message is sent.
				if (showapi_res_code == 0) {
					showapi_res_body = jo.getString("showapi_res_body");
					// jo is reassigned to nested objects as it goes, so the body is parsed again
					// before each top-level section (cityInfo, now, f1) is read.
					jo = new JSONObject(showapi_res_body);
					time =
					jo.getString("time");
					jo = jo.getJSONObject("cityInfo");
					city1 =
					jo.getString("c3");
					jo = new JSONObject(showapi_res_body);
					jo = jo.getJSONObject("now");
					humidity = jo.getString("sd");
					wind_direction =
					jo.getString("wind_direction");
					wind_power = jo.getString("wind_power");
					weather_pic = jo.getString("weather_pic");
					String weather_code = jo.getString("weather_code");
					weatherCode = Integer
							.parseInt(weather_code);
					String temperature = jo.getString("temperature");
					// The degree-Celsius sign is appended here, so getTemp returns text such as
					// 23℃ rather than a number.
					temp = temperature + "℃";
					jo = jo.getJSONObject("aqiDetail");
					pm2_5 = jo.getInt("pm2_5");
					LogUtil.logMsg(mContext,
							"air== wind_direction = " + wind_direction);
					jo = new JSONObject(showapi_res_body);
					jo = jo.getJSONObject("f1");
					weekday = jo.getInt("weekday");
					Message msg = Message.obtain();
					msg.what = 133;
					// Sent only after every field above parsed. If any read throws, fields set
					// before it keep their new values but no message goes out.
					mHandler.sendMessage(msg);

				} else {
					city1 = mContext.getResources().getString(
							R.string.location_failure_1246);
					LogUtil.logMsg(mContext, "air== 获取失败");
				}

			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.logMsg(mContext, "air== 解析失败" + e.toString());
			}

		}
	}

}
