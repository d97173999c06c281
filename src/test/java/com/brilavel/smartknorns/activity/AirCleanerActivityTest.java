package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.brilavel.smartknorns.AppRunner.icon;
import static com.brilavel.smartknorns.AppRunner.openTile;
import static com.brilavel.smartknorns.AppRunner.text;
import static com.brilavel.smartknorns.AppRunner.untilIcon;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.AppRunner;
import com.brilavel.smartknorns.activity.AirCleaner.AirCleanerActivity;
import com.brilavel.smartknorns.activity.AirCleaner.AirTimingActivity;
import com.brilavel.smartknorns.commonutil.CommonMap;
import com.brilavel.smartknorns.component.RangeSliderView;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.dingwei.BySoufunWufangjinActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import standin.Devices;

/** 空气净化器: 从首页宫格点开, 对着替身设备与替身天气服务 */
@RunWith(RobolectricTestRunner.class)
public class AirCleanerActivityTest {
	static final String MAC = "28-d9-8a-00-00-55";

	/** 设备状态 (SS 开关/负离子, WM 风速/模式, ...) 先设好, 再从首页点开 */
	static Activity open(String... state) throws Exception {
		// Opens as version 55 with the given state pairs, and fails at once if the tile opens some
		// other screen.
		Activity a = openTile(MAC, "净化器", 55, state);
		assertTrue(a instanceof AirCleanerActivity);
		return a;
	}

	@After
	public void close() throws Exception {
		AppRunner.closeAll();
		// 还在路上的回复到了也没人收, 不会落到下一个测试
		AppRunner.step(500);
	}

	static void untilText(final Activity a, final int id, final String text) throws Exception {
		AppRunner.until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(a, id));
			}
		});
	}

	static int sliderIndex(Activity a) throws Exception {
		// currentIndex is a private field read by reflection, so renaming it makes this throw
		// NoSuchFieldException.
		java.lang.reflect.Field f = RangeSliderView.class.getDeclaredField("currentIndex");
		f.setAccessible(true);
		return f.getInt(a.findViewById(R.id.rsv_small));
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** 设备命令: 还没收到状态时页面提示稍候, 像用户一样关掉提示再点, 直到转圈出现 */
	static void command(Activity a, int id) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			// A new dialog after the tap is the only signal used. A progress dialog means the
			// command went out; any other new dialog is the hint, which is dismissed before trying
			// again after 300 ms.
			Dialog before = ShadowDialog.getLatestDialog();
			tap(a, id);
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != before && d instanceof SuperProgressDialog) {
				return;
			}
			// A tap that opens no new dialog, or a hint still appearing after 8 s of real time,
			// fails here.
			assertTrue("no command sent", d != before && System.currentTimeMillis() < end);
			d.dismiss();
			AppRunner.step(300);
		}
	}

	/** 按命令键, 等设备的 key 变成 value, 再等键的图标变成 res */
	static void command(Activity a, int id, String key, String value, int res) throws Exception {
		command(a, id);
		// Waits on the device first and then on the icon, because the screen changes the icon only
		// when the device's reply arrives.
		AppRunner.untilDevice(MAC, key, value);
		untilIcon(a, id, res);
	}

	@Test
	public void statusOfTheDeviceIsShown() throws Exception {
		// 开机+负离子, 3 档睡眠, AQI 300, 已运行 90 分钟
		final Activity a = open("SS", "21", "WM", "32", "aqi", "300", "run", "" + 90 * 60000);
		assertEquals("净化器", text(a, R.id.commonheadertitle));
		// 负离子图标看上一条回复的开关, 第二条 (轮询) 起才亮
		untilIcon(a, R.id.anionBtn, R.drawable.air_anion_open);
		assertEquals(R.drawable.air_open, icon(a, R.id.deviceBtn));
		// The slider position is read from the field, with WM=32 preset.
		assertEquals(2, sliderIndex(a));
		assertEquals(R.drawable.air_sleep_open, icon(a, R.id.sleepBtn));
		assertEquals(R.drawable.air_automate_close, icon(a, R.id.automateBtn));
		assertEquals(R.drawable.air_timing_close, icon(a, R.id.timingBtn));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.title_show_time).getVisibility());
		// Only a lower bound is checked for the displayed index.
		assertTrue(Integer.parseInt(text(a, R.id.air_quality_index)) > 280);
		assertEquals("重度污染", text(a, R.id.air_quality_rank));
		assertEquals("300m³", text(a, R.id.already_air_cleaner_area_index));
		assertEquals("1小时30分钟", text(a, R.id.strainer_running_already_time));
		assertEquals(View.VISIBLE, a.findViewById(R.id.air_rotate_circle).getVisibility());
		assertTrue(a.findViewById(R.id.anionBtn).isEnabled());

		// 本设备的一条不足四段的广播消息被忽略
		a.sendBroadcast(new Intent(CommonMap.BASEBROADCASTNAME).putExtra("msgBody", "wan_device%" + MAC + "%offline"));
		AppRunner.step(200);
		// The text is unchanged after the broadcast, which shows the message was ignored.
		assertEquals("重度污染", text(a, R.id.air_quality_rank));
	}

	@Test
	public void fiveCommandsDriveTheDevice() throws Exception {
		// 打开页面时设备已关机, AQI 150 (第 3 档)
		final Activity a = open("SS", "00", "WM", "20", "aqi", "150");
		assertEquals(R.drawable.air_close, icon(a, R.id.deviceBtn));
		// While the device is off, the anion button is disabled.
		assertFalse(a.findViewById(R.id.anionBtn).isEnabled());

		command(a, R.id.deviceBtn, "SS", "01", R.drawable.air_open);
		command(a, R.id.anionBtn, "SS", "21", R.drawable.air_anion_open);

		View slider = a.findViewById(R.id.rsv_small);
		long t = SystemClock.uptimeMillis();
		// A touch at x=0 lands on the leftmost slider slot, and the device's WM becomes 10.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 10, 0));
		AppRunner.untilDevice(MAC, "WM", "10");

		// 自动: 风速取空气质量档位
		command(a, R.id.automateBtn, "WM", "31", R.drawable.air_automate_open);
		command(a, R.id.sleepBtn, "WM", "32", R.drawable.air_sleep_open);
		// Turning sleep on switches the automatic icon off.
		assertEquals(R.drawable.air_automate_close, icon(a, R.id.automateBtn));

		// 关机记下负离子, 清掉模式; 旋转圈停下后隐藏
		command(a, R.id.deviceBtn, "SS", "00", R.drawable.air_close);
		assertEquals("30", Devices.get(MAC, "WM"));
		AppRunner.until(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.air_rotate_circle).getVisibility() == View.GONE;
			}
		});

		// 再开机: 负离子恢复
		command(a, R.id.deviceBtn);
		AppRunner.untilDevice(MAC, "SS", "21");
	}

	@Test
	public void weatherFollowsTheLocationAndThePickedCity() throws Exception {
		// Granting fine location lets the screen read the position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity a = open();
		// 还没有位置: 占位文字, 不是 "null"
		assertEquals(a.getString(R.string.located), text(a, R.id.current_city));
		assertEquals("— —", text(a, R.id.current_city_temperature));
		assertEquals("— —", text(a, R.id.current_city_humidity_index));

		LocationManager lm = (LocationManager) a.getSystemService(Activity.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(31.23);
		l.setLongitude(121.47);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		untilText(a, R.id.current_city, "上海");
		// 打开页面时多次定位, 只留一个在跑, 它拿到位置后就停 (每 5 秒扫一次)
		AppRunner.step(6000);
		int fixes = 0;
		// Each position the screen acts on logs one line starting with this prefix, so counting
		// them counts the location fixes that were used.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CommonMap.LOGTAG_DEBUG)) {
			fixes += item.msg.startsWith("air== 定位 经度") ? 1 : 0;
		}
		assertEquals(1, fixes);
		assertTrue(text(a, R.id.current_city_temperature).endsWith("℃"));
		assertTrue(text(a, R.id.current_city_wind_rating).endsWith("级"));
		final String humidity = text(a, R.id.current_city_humidity_index);
		assertTrue(humidity.endsWith("%"));

		tap(a, R.id.current_city);
		Activity picker = AppRunner.follow(a, 3000);
		assertTrue(picker instanceof BySoufunWufangjinActivity);
		// The picker's list is the first child of its content view, and its first item is the city
		// checked below.
		ListView list = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowActivity sp = shadowOf(picker);
		assertTrue(picker.isFinishing());
		// The two activities were built separately, so the picker's result is handed to the air
		// cleaner screen by hand with request code 1.
		shadowOf(a).callOnActivityResult(1, sp.getResultCode(), sp.getResultIntent());
		AppRunner.step(100);
		assertEquals("北京", text(a, R.id.current_city));
		final Activity air = a;
		// Once the humidity differs from its value for the located city, the weather for the
		// picked city has arrived.
		AppRunner.until(new Callable<Boolean>() {
			public Boolean call() {
				return !humidity.equals(text(air, R.id.current_city_humidity_index));
			}
		});
		// Checked again after the new weather, so the weather update did not put back the located
		// city.
		assertEquals("北京", text(a, R.id.current_city));
	}

	@Test
	public void statusIsPolledAfterAResumeWithoutNetwork() throws Exception {
		Activity a = open("SS", "21");
		untilIcon(a, R.id.deviceBtn, R.drawable.air_open);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// A null active network makes the screen believe it is offline, so after the resume it
		// polls over the LAN.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The pause and resume restart the status polling with no network present.
		AppRunner.comeBack(a);
		// 设备在别处关机: 局域网轮询把它显示出来
		Devices.set(MAC, "SS", "20");
		untilIcon(a, R.id.deviceBtn, R.drawable.air_close);
	}

	@Test
	public void timerStartsWhenTheDeviceReportsOtherTimerBits() throws Exception {
		// 定时开关位为 10 (既不是 00 也不是 01): 点定时键按开始定时发送
		Activity a = open("SS", "21", "WM", "20", "TS", "02");
		untilIcon(a, R.id.anionBtn, R.drawable.air_anion_open);
		tap(a, R.id.timingBtn);
		Activity t = AppRunner.follow(a, 3000);
		// The command goes out from the timer page opened by the timing button.
		command(t, R.id.timingImage);
		AppRunner.untilDevice(MAC, "TS", "01");
	}

	@Test
	public void timerIsReadSetCancelledAndReturned() throws Exception {
		Activity a = open("SS", "21", "WM", "20");
		// 第二条状态 (轮询) 到了, 功能键才可用
		untilIcon(a, R.id.anionBtn, R.drawable.air_anion_open);
		tap(a, R.id.timingBtn);
		Activity t = AppRunner.follow(a, 3000);
		assertTrue(t instanceof AirTimingActivity);
		assertEquals(View.VISIBLE, t.findViewById(R.id.tpPicker).getVisibility());

		// 选 3 小时, 开始定时; 设备的回复才让页面变成倒计时
		android.widget.NumberPicker p = (android.widget.NumberPicker) t.findViewById(R.id.tpPicker);
		// setValue does not notify OnValueChangeListener, so the next line passes the change to
		// the page by hand.
		p.setValue(3);
		((android.widget.NumberPicker.OnValueChangeListener) t).onValueChange(p, 1, 3);
		command(t, R.id.timingImage);
		AppRunner.untilDevice(MAC, "TS", "01");
		// The chosen 3 hours reach the device as the two-digit TT value 03.
		assertEquals("03", Devices.get(MAC, "TT"));
		untilText(t, R.id.timing_time, "3小时后关机");
		assertEquals(View.GONE, p.getVisibility());

		// 返回键把结果带回净化器页
		tap(t, R.id.commonheaderleftbtn);
		assertTrue(t.isFinishing());
		assertEquals(2, shadowOf(t).getResultCode());
		// Result code 2 from the timer page is passed back as both request code and result code,
		// as the screen expects.
		shadowOf(a).callOnActivityResult(2, 2, shadowOf(t).getResultIntent());
		AppRunner.step(100);
		assertEquals(View.VISIBLE, a.findViewById(R.id.title_show_time).getVisibility());
		assertEquals("3小时后关机", text(a, R.id.title_show_time));
		untilIcon(a, R.id.timingBtn, R.drawable.air_timing_open);

		// 再进来取消
		tap(a, R.id.timingBtn);
		t = AppRunner.follow(a, 3000);
		assertEquals("3小时后关机", text(t, R.id.timing_time));
		command(t, R.id.timingImage);
		AppRunner.untilDevice(MAC, "TS", "00");
		// After cancelling, the time shows "--" and the picker comes back.
		untilText(t, R.id.timing_time, "--");
		assertEquals(View.VISIBLE, t.findViewById(R.id.tpPicker).getVisibility());
		tap(t, R.id.commonheaderleftbtn);
		shadowOf(a).callOnActivityResult(2, 2, shadowOf(t).getResultIntent());
		AppRunner.step(100);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.title_show_time).getVisibility());
	}
}
