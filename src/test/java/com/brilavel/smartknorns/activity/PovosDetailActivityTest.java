/*
 * Exercises the plug and humidifier detail screen, opened from its home tile with number 51. Tests
 * cover status polling, power, mist level, temperature and humidity, timers and delays, the
 * hotspot toggle, the night light, charge protection, the more menu and a reset password. Until is
 * the shared wait: a subclass supplies actual, and is steps up to 100 times by 100 until actual
 * equals the expected value, then asserts. The helpers showing, next, more and in wrap common
 * steps: reading a view's text, checking the next started screen, opening the more menu, and
 * making a timestamp some seconds ahead.
 */
package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brilavel.smartknorns.AppRunner.icon;
import static com.brilavel.smartknorns.AppRunner.openTile;
import static com.brilavel.smartknorns.AppRunner.text;
import static com.brilavel.smartknorns.AppRunner.untilIcon;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.AppRunner;
import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.service.ProtectService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.function.Predicate;

import standin.Devices;

/** 插座、加湿器详情页: 从首页宫格点开, 对着替身设备 */
@RunWith(RobolectricTestRunner.class)
public class PovosDetailActivityTest {
	/**
	 * The name also labels the home tile tapped in the delay tests and is expected in the rename
	 * field.
	 */
	static final String MAC = "28-d9-8a-90-00-01", NAME = "加湿器";
	/**
	 * Timer entry seeded as the timers field. Tests expect it shown as an every-day 08:00 open and
	 * passed unchanged to TimerActivity.
	 */
	static final String TIMER = "alarm#1#y#1111111#n#2024-05-01-08:00:00#y#0#relay";

	/** 最多等 10 秒, 直到 actual 的结果为 expected */
	abstract static class Until {
		abstract Object actual();

		void is(Object expected) throws Exception {
			// expected.equals is the call made, so expected must not be null, while a null actual
			// simply keeps the loop waiting.
			for (int i = 0; i < 100 && !expected.equals(actual()); i++) {
				AppRunner.step(100);
			}
			// Reads actual once more, so the assertion judges the latest value, not the one the
			// loop last saw.
			assertEquals(expected, actual());
		}
	}

	static Until showing(final Activity a, final int id) {
		return new Until() {
			Object actual() {
				return text(a, id);
			}
		};
	}

	static Intent next(Activity a, Class<?> screen) {
		// Consumes the next started-activity intent; if none was started, this throws
		// NullPointerException instead of failing an assertion.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	/** 等设备信息和版本都到了 (没有定时和延时时状态行随即隐去), 再打开"更多"弹出菜单 */
	static View more(Activity a) throws Exception {
		// Waits up to 100 steps of 100 for the state line to hide. A seeded timer or delay keeps
		// it visible, so the loop just runs out; the extra 300 follows either way.
		for (int i = 0; i < 100 && a.findViewById(R.id.state_info_one).getVisibility() != View.GONE; i++) {
			AppRunner.step(100);
		}
		AppRunner.step(300);
		a.findViewById(R.id.commonheaderrightbtn).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return pop.getContentView();
	}

	static String in(int seconds) {
		// seconds * 1000L multiplies in long, so large offsets cannot overflow int. in(6) gives
		// the local time six seconds ahead as yyyy-MM-dd-HH:mm:ss.
		return new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
	}

	@After
	public void close() {
		AppRunner.closeAll();
	}

	@Test
	public void statusPollShowsWaterMistAndConstantHumidity() throws Exception {
		Activity a = openTile(MAC, NAME, 51);
		// Waiting for the default 40% first means the first status has arrived before anything is
		// changed.
		showing(a, R.id.seekbar_txt).is("40%");
		assertEquals("水量", text(a, R.id.povos_water));
		assertEquals(R.drawable.device_off_btn, icon(a, R.id.device_btn));
		assertEquals(R.drawable.povos_constant_humidity_off, icon(a, R.id.povos_constant_humidity));
		Devices.set(MAC, "water", "lack");
		Devices.set(MAC, "level", "70");
		Devices.set(MAC, "ch", "open");
		// 3 秒一次的查询带回新状态
		showing(a, R.id.povos_water).is("缺水");
		assertEquals(70, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
		assertEquals("70%", text(a, R.id.seekbar_txt));
		assertEquals(R.drawable.povos_constant_humidity_on, icon(a, R.id.povos_constant_humidity));
	}

	@Test
	public void switchTurnsDeviceOnAndStoresIt() throws Exception {
		final Activity a = openTile(MAC, NAME, 51);
		showing(a, R.id.seekbar_txt).is("40%");
		View btn = a.findViewById(R.id.device_btn);
		btn.performClick();
		// The switch is disabled while the command is pending and clickable again once the stored
		// status is open.
		assertFalse(btn.isClickable());
		new Until() {
			Object actual() {
				return DeviceDao.getDeviceByMac(a, MAC).getStatus();
			}
		}.is("open");
		assertEquals("open", Devices.get(MAC, "state"));
		// The new status is written to both the device record and its shortcut.
		assertEquals("open", ShortcutDao.getShortcutByDeviceid(a, DeviceDao.getDeviceByMac(a, MAC).getId()).getIsOn());
		assertEquals(R.drawable.device_on_btn, icon(a, R.id.device_btn));
		assertTrue(btn.isClickable());
	}

	@Test
	public void mistLevelIsSentWhenTheDragEnds() throws Exception {
		Activity a = openTile(MAC, NAME, 51);
		showing(a, R.id.seekbar_txt).is("40%");
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		// setProgress alone sends nothing. The stop-tracking callback, called directly because no
		// touch drag happens here, sends the level.
		bar.setProgress(75);
		assertEquals("40", Devices.get(MAC, "level"));
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		AppRunner.untilDevice(MAC, "level", "75");
		// Gives the dialog time to close after the device takes the new level.
		AppRunner.step(300);
		assertFalse(wait.isShowing());
		assertEquals("75%", text(a, R.id.seekbar_txt));
	}

	@Test
	public void temperatureAndHumidityAreShownAndOpenTheirHistory() throws Exception {
		Activity a = openTile(MAC, NAME, 51, "temp", "26.5", "humi", "58");
		showing(a, R.id.povos_temperature_textview).is("26.5℃");
		// Humidity 58 is shown with one decimal as 58.0%, and the same text goes to the history
		// screen.
		assertEquals("58.0%", text(a, R.id.povos_humidity_textview));
		a.findViewById(R.id.povos_humidity_linearLayout).performClick();
		Intent i = next(a, PovosHumidityHistory.class);
		assertEquals("58.0%", i.getStringExtra("currentHumidityText"));
		assertEquals(MAC, i.getStringExtra("deviceMac"));
	}

	@Test
	public void deviceInfoShowsTimerWifiAndNightLight() throws Exception {
		Activity a = openTile(MAC, NAME, 51, "timers", TIMER, "light", "open", "br", "close");
		// With a timer seeded, the state line describes it and the timer icon shows pressed.
		showing(a, R.id.state_info_one).is("定时:每天 08:00 打开");
		assertEquals(R.drawable.device_timer_pressed, icon(a, R.id.timelistBtn));
		assertEquals(R.drawable.device_wifi, icon(a, R.id.device_wifi));
		// The night light icon is awaited rather than asserted, since it need not be set when the
		// timer text first appears.
		untilIcon(a, R.id.device_slight, R.drawable.device_slight_pressed);
		assertEquals("open", DeviceDao.getDeviceByMac(a, MAC).getLightStatus());
	}

	/** 手机连着设备热点: 信息经局域网查, wifi 状态只来自信息回复 */
	@Test
	public void directModeReadsInfoOverTheLan() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// Sets the phone's connection to this SSID before the screen opens, per the note above
		// about the device hotspot.
		shadowOf(wifi).setSSID("0K_SP3_900001");
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		Activity a = openTile(MAC, NAME, 51, "timers", TIMER);
		untilIcon(a, R.id.timelistBtn, R.drawable.device_timer_pressed);
		assertEquals(R.drawable.device_wifi_pressed, icon(a, R.id.device_wifi));
	}

	@Test
	public void delayCountsDownAndThenShowsTheSwitchOn() throws Exception {
		AppRunner.seed(RuntimeEnvironment.getApplication(), new Object[] { MAC, NAME, 51 });
		MainActivity main = AppRunner.openMain();
		// 6 秒后延时打开
		Devices.set(MAC, "delay", in(6) + "----y");
		AppRunner.tapTile(main, NAME);
		final Activity a = AppRunner.follow(main, 15000);
		new Until() {
			Object actual() {
				// \d matches exactly one digit, so the line must show fewer than ten seconds left,
				// which a six-second delay allows.
				return text(a, R.id.state_info_one).matches("延时：\\d 秒后打开");
			}
		}.is(true);
		new Until() {
			Object actual() {
				return DeviceDao.getDeviceByMac(a, MAC).getStatus();
			}
		}.is("open");
		// Once the delay has fired and the status is open, the state line is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.state_info_one).getVisibility());
		assertEquals(R.drawable.device_on_btn, icon(a, R.id.device_btn));
	}

	/** 离开详情页 (缺水闪烁、设备信息都已开始) 后, 它开的定时器线程都停下 */
	@Test
	public void leavingTheScreenStopsItsTimers() throws Exception {
		AppRunner.seed(RuntimeEnvironment.getApplication(), new Object[] { MAC, NAME, 51 });
		MainActivity main = AppRunner.openMain();
		Devices.set(MAC, "water", "lack");
		// Snapshot of live threads before the screen opens, so only Timer- threads it creates are
		// awaited. Timer- is the default name prefix of java.util.Timer threads.
		final Set<Thread> started = Thread.getAllStackTraces().keySet();
		AppRunner.tapTile(main, NAME);
		Activity a = AppRunner.follow(main, 15000);
		showing(a, R.id.povos_water).is("缺水");
		// Opening more waits for device info first, so its timers have started before closing.
		more(a);
		AppRunner.closeAll();
		AppRunner.untilThreadsEnd(new Predicate<Thread>() {
			public boolean test(Thread t) {
				return t.getName().startsWith("Timer-") && !started.contains(t);
			}
		});
	}

	@Test
	public void wifiToggleTurnsTheHotspotOff() throws Exception {
		Activity a = openTile(MAC, NAME, 51, "light", "open");
		// 热点状态到了才能切换 (回复的先后不定)
		final Activity p = a;
		new Until() {
			Object actual() {
				try {
					// Reads the screen's private isGetBrOk by reflection; the toggle is only tried
					// once it is true.
					java.lang.reflect.Field f = p.getClass().getDeclaredField("isGetBrOk");
					f.setAccessible(true);
					return f.get(p);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.is(true);
		untilIcon(a, R.id.device_wifi, R.drawable.device_wifi_pressed);
		a.findViewById(R.id.device_wifi).performClick();
		// Pressing the pressed Wi-Fi icon sends br close, and the progress dialog warns about the
		// wait of some 30 seconds.
		AppRunner.untilDevice(MAC, "br", "close");
		untilIcon(a, R.id.device_wifi, R.drawable.device_wifi);
		assertEquals("设备热点正在关闭，约需30秒，请稍候",
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void nightLightLongPressSwitchesItAndTapOpensItsScreen() throws Exception {
		Activity a = openTile(MAC, NAME, 51, "light", "open");
		untilIcon(a, R.id.device_slight, R.drawable.device_slight_pressed);
		View light = a.findViewById(R.id.device_slight);
		// Hand-built touch: down, a step past the long-press timeout, then up, with both events
		// sharing the same down time.
		long t = SystemClock.uptimeMillis();
		light.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		AppRunner.step(ViewConfiguration.getLongPressTimeout() + 100);
		light.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		AppRunner.step(100);
		// 长按不再同时当作点击
		assertNull(shadowOf(a).getNextStartedActivity());
		// The long press switches the light off on the device. The plain click afterwards opens
		// the light screen with that closed state.
		AppRunner.untilDevice(MAC, "light", "close");
		untilIcon(a, R.id.device_slight, R.drawable.device_slight);
		light.performClick();
		Intent i = next(a, NightLightActivity.class);
		assertFalse(i.getBooleanExtra("light_state_isOpen", true));
		assertEquals(MAC, i.getStringExtra("mac"));
	}

	@Test
	public void chargeProtectionSwitchesTheDeviceOffWhenThePhoneIsFull() throws Exception {
		// isProtect is static and outlives a single test, so it is reset first.
		ProtectService.isProtect = false;
		Activity a = openTile(MAC, NAME, 51, "state", "open");
		View protect = a.findViewById(R.id.device_protect);
		protect.performClick();
		assertEquals(R.drawable.device_protect_pressed, icon(a, R.id.device_protect));
		Intent si;
		// Skips other services the screen started until ProtectService; si becomes null if there
		// is none, which throws NullPointerException.
		do {
			si = shadowOf(a).getNextStartedService();
		} while (!ProtectService.class.getName().equals(si.getComponent().getClassName()));
		assertEquals(MAC, si.getStringExtra("mac"));
		// Starts the service by hand with the screen's intent. A battery broadcast of 100 out of
		// 100 then makes it switch the device off and clear isProtect.
		Robolectric.buildService(ProtectService.class, si).create().startCommand(0, 1);
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		AppRunner.untilDevice(MAC, "state", "close");
		assertFalse(ProtectService.isProtect);
		// 再开再关: 关时停掉服务
		protect.performClick();
		protect.performClick();
		assertFalse(ProtectService.isProtect);
		assertEquals(R.drawable.device_protect, icon(a, R.id.device_protect));
		assertEquals(ProtectService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void timerDelayAndChartScreensOpenWithTheirExtras() throws Exception {
		Activity a = openTile(MAC, NAME, 51, "timers", TIMER, "delay", in(90) + "----n");
		untilIcon(a, R.id.timelistBtn, R.drawable.device_timer_pressed);
		// Steps a little over a second before opening the screens.
		AppRunner.step(1100);
		a.findViewById(R.id.timelistBtn).performClick();
		Intent i = next(a, TimerActivity.class);
		assertEquals(1, i.getIntExtra("num", 0));
		assertEquals(TIMER, i.getStringExtra("0"));
		assertEquals("timer", i.getStringExtra("type"));
		a.findViewById(R.id.delayBtn).performClick();
		i = next(a, DelaySettingActivity.class);
		long left = i.getLongExtra("delayTime", 0);
		// The delay was seeded 90 seconds ahead, so after the waits so far the remaining
		// milliseconds must lie between 60000 and 90000.
		assertTrue(left > 60000 && left < 90000);
		assertEquals(MAC, i.getStringExtra("mac"));
		a.findViewById(R.id.device_electricty).performClick();
		i = next(a, ElectricityChartActivity.class);
		// The chart gets pwd nopassword and isDirect false with the default connection used here.
		assertEquals("nopassword", i.getStringExtra("pwd"));
		assertFalse(i.getBooleanExtra("isDirect", true));
	}

	@Test
	public void morePopupRenamesOpensDeviceInfoAndShares() throws Exception {
		Activity a = openTile(MAC, NAME, 51);
		View menu = more(a);
		// In this menu the update item opens device info, with the versions reported by the
		// device, and the edit item opens renaming.
		menu.findViewById(R.id.scene_control_menu_update).performClick();
		Intent i = next(a, DeviceDetailInfoActivity.class);
		assertEquals("SW_VER6.0.1", i.getStringExtra("softV"));
		assertEquals("HW1.0", i.getStringExtra("hardV"));
		menu.findViewById(R.id.device_share).performClick();
		assertEquals("51", next(a, AuthDeviceListActivity.class).getStringExtra("flag"));
		menu.findViewById(R.id.scene_control_menu_edit).performClick();
		// The rename screen takes over; saving finishes it and writes the name to both the device
		// record and the shortcut.
		Activity u = AppRunner.follow(a, 3000);
		EditText edit = (EditText) u.findViewById(R.id.update_title_edit);
		assertEquals(NAME, edit.getText().toString());
		edit.setText("卧室加湿");
		u.findViewById(R.id.update_title_ok).performClick();
		assertTrue(u.isFinishing());
		assertEquals("卧室加湿", DeviceDao.getDeviceByMac(a, MAC).getName());
		assertEquals("卧室加湿", ShortcutDao.getShortcutByDeviceid(a, DeviceDao.getDeviceByMac(a, MAC).getId()).getTitle());
	}

	/** 设备密码已被重置: 每次状态回复都提示 */
	@Test
	public void wrongPasswordSaysTheHumidifierWasReset() throws Exception {
		Activity a = openTile(MAC, NAME, 51, "pwd", "secret");
		// Polls up to 50 steps of 100 for any toast to appear.
		for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
			AppRunner.step(100);
		}
		assertEquals("加湿器被重置", ShadowToast.getTextOfLatestToast());
		// The toast does not lock the switch; it stays clickable.
		assertTrue(a.findViewById(R.id.device_btn).isClickable());
	}
}
