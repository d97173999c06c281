/*
 * Robolectric tests for the home grid of MainActivity, its first tab, run against the
 * standin.Devices server model. Tests seed devices with AppRunner and add extra rows straight
 * through FinalDb with shortcut(), remote() and plugins(). They set server-side state with
 * Devices.set, open the main screen with open(), and act on tiles found by their visible title.
 * Tile lookups map a title to a child index of the GridView, so they see only laid-out tiles.
 * Results that arrive asynchronously are awaited with waitFor, which advances the app in 100 ms
 * steps until a condition holds; ctx() also serves DeviceFragmentTest.
 */
package com.brilavel.smartknorns.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.AppRunner;
import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.activity.AddNewDeviceActivity;
import com.brilavel.smartknorns.activity.AirCleaner.AirCleanerActivity;
import com.brilavel.smartknorns.activity.AirControlActivity;
import com.brilavel.smartknorns.activity.HumitureActivity;
import com.brilavel.smartknorns.activity.IkairActivity;
import com.brilavel.smartknorns.activity.PovosDetailActivity;
import com.brilavel.smartknorns.activity.RemoteControlListActivity;
import com.brilavel.smartknorns.activity.VideoActivity;
import com.brilavel.smartknorns.activity.WebActivity;
import com.brilavel.smartknorns.activity.footTub.FootTubAcitivity;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DevicePluginModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.service.BaseUdpBroadcastService;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Devices;

/** 首页 (MainActivity 第一个标签) 的各项工作, 对着替身服务器和设备 */
@RunWith(RobolectricTestRunner.class)
public class HomeDeviceFragmentTest {

	@After
	public void close() {
		AppRunner.closeAll();
	}

	/**
	 * This is the Robolectric application context, also imported statically by DeviceFragmentTest;
	 * every DAO and FinalDb call in these tests goes through it.
	 */
	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static GridView grid(Activity main) {
		return (GridView) main.findViewById(R.id.indexgridview);
	}

	/**
	 * Titles are read from child views, not from the adapter, so the list shows what the grid laid
	 * out; concatenation turns getText into a String.
	 */
	static List<String> titles(Activity main) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < grid(main).getChildCount(); i++) {
			l.add("" + ((TextView) grid(main).getChildAt(i).findViewById(R.id.item_text)).getText());
		}
		return l;
	}

	static View tile(Activity main, String title) {
		// An unknown title gives index -1 and getChildAt returns null, so callers fail with a
		// NullPointerException rather than an assertion.
		return grid(main).getChildAt(titles(main).indexOf(title));
	}

	static int vis(Activity main, String title, int id) {
		// Returns View.VISIBLE, INVISIBLE or GONE for the given child id inside that tile.
		return tile(main, title).findViewById(id).getVisibility();
	}

	static void longPress(Activity main, String title) {
		int i = titles(main).indexOf(title);
		// Calls the grid's long-click listener directly, with position and id both set to the
		// index; its return value is ignored here.
		grid(main).getOnItemLongClickListener().onItemLongClick(grid(main), tile(main, title), i, i);
	}

	/** 首页快捷方式 (用户数据), 排在最后 */
	static void shortcut(String type, String mac, int relatedid, String title, String isOn) {
		ShortCutModel s = new ShortCutModel();
		s.setShortcutType(type);
		s.setDeviceMac(mac);
		s.setRelatedid(relatedid);
		s.setTitle(title);
		s.setIsOn(isOn);
		// Marked online, so the tile shows offline only if the app itself changes this flag.
		s.setIsOnline(1);
		// The count is read before saving, so the new row's orderNo equals the number of shortcuts
		// stored so far and it sorts after them; with two shortcuts already stored, it gets 2.
		s.setOrderNo(ShortcutDao.getShortcutCount(ctx()));
		FinalDb.create(ctx()).save(s);
	}

	static int remote(String mac, int port) {
		RemoteControlModel rc = new RemoteControlModel();
		rc.setMac(mac);
		rc.setPort(port);
		// dname is "rc" plus the port, for example rc3031.
		rc.setDname("rc" + port);
		FinalDb.create(ctx()).save(rc);
		// The id is read after FinalDb.save; tests pass it on as a shortcut's relatedid and
		// compare it with the controlId extra.
		return rc.getId();
	}

	static void plugins(String mac, String... names) {
		// Both sides are set: the server's comma list, which Devices reports in friend replies and
		// checks in hasPort, and one DevicePluginModel row per name in the local database.
		Devices.set(mac, "plugins", String.join(",", names));
		for (String n : names) {
			DevicePluginModel p = new DevicePluginModel();
			p.setMac(mac);
			p.setPluginName(n);
			FinalDb.create(ctx()).save(p);
		}
	}

	static void menu(Activity main, int item) {
		// The header's right button opens a popup menu, and the item is then clicked inside the
		// latest popup's content view.
		main.findViewById(R.id.commonheaderrightbtn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	static HomeDeviceFragment fragment(MainActivity main) {
		// This is only valid while the home tab occupies main_content; with any other fragment
		// there, the cast fails.
		return (HomeDeviceFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	static Object waitFor(String what, long ms, java.util.concurrent.Callable<Object> c) throws Exception {
		// The deadline is wall-clock time, while each pass advances the app by
		// AppRunner.step(100).
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			AppRunner.step(100);
			Object o = c.call();
			// Any non-null result other than Boolean.FALSE ends the wait, so a callable may return
			// true or the object it found, and that object is handed back to the caller.
			if (o != null && !Boolean.FALSE.equals(o)) {
				return o;
			}
		}
		throw new AssertionError("no " + what);
	}

	/** 等 mac 的快捷方式变成开 */
	static void untilTileOn(final String mac) throws Exception {
		waitFor("open", 6000, new java.util.concurrent.Callable<Object>() {
			public Object call() {
				// Reads the local shortcut rather than the server, so this waits until the app has
				// stored the new state.
				return "open".equals(ShortcutDao.getDeviceShortcut(ctx(), mac).getIsOn());
			}
		});
	}

	static MainActivity open() throws Exception {
		// No tab is clicked: the tests expect the home grid as the first screen.
		MainActivity main = AppRunner.openMain();
		AppRunner.step(1000);
		return main;
	}

	@Test
	public void gridShowsTilesFromDbWithOnlineAndOnState() throws Exception {
		String a = "28-d9-8a-20-01-01", b = "28-d9-8a-20-01-02";
		// theme_icon 2 in setinfo is set before opening; the four grid columns asserted below are
		// expected with it.
		ctx().getSharedPreferences("setinfo", 0).edit().putInt("theme_icon", 2).commit();
		// ISLOGIN is forced to true here and read back with a default of true, so the last
		// assertion passes only if opening the app wrote false.
		ctx().getSharedPreferences("KSmartLoginInfo", 0).edit().putBoolean("ISLOGIN", true).commit();
		AppRunner.seed(ctx(), new Object[] { a, "台灯", 2 }, new Object[] { b, "风扇", 2 });
		// a's seeded shortcut is switched to open so that its tile shows the on badge.
		ShortCutModel s = ShortcutDao.getDeviceShortcut(ctx(), a);
		s.setIsOn("open");
		ShortcutDao.updateShortcut(ctx(), s);
		// b has no plugins anywhere, and this air remote shortcut is the one the titles assertion
		// leaves out.
		shortcut("airRemoteControl", b, remote(b, 3031), "空调", "off");
		Devices.set(b, "online", "n");
		MainActivity main = open();
		// 隐藏的遥控器不显示; 在线且开着的有角标, 离线的有遮罩
		assertEquals(Arrays.asList("台灯", "风扇"), titles(main));
		assertEquals(4, grid(main).getNumColumns());
		assertEquals(View.VISIBLE, vis(main, "台灯", R.id.item_badge));
		assertEquals(View.GONE, vis(main, "台灯", R.id.offlineoverlay));
		assertEquals(View.VISIBLE, vis(main, "风扇", R.id.offlineoverlay));
		assertFalse(ctx().getSharedPreferences("KSmartLoginInfo", 0).getBoolean("ISLOGIN", true));
	}

	@Test
	public void resumeRefreshesOnlineStatePluginsAndRemoteTiles() throws Exception {
		String a = "28-d9-8a-20-02-01", b = "28-d9-8a-20-02-02";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 }, new Object[] { b, "风扇", 2 });
		// b's shortcut is first marked online, so the overlay check below can only pass if the
		// resume refresh read b's offline state from the server.
		ShortCutModel s = ShortcutDao.getDeviceShortcut(ctx(), b);
		s.setIsOnline(1);
		ShortcutDao.updateShortcut(ctx(), s);
		// Locally a has three plugins; the server list is cut to two below, which leaves rt_module
		// stale.
		plugins(a, "ir_module", "tp_module", "rt_module");
		shortcut("tp_module", a, 0, "温湿度", "open");
		shortcut("rt_module", a, 0, "人体感应", "open");
		shortcut("airRemoteControl", a, remote(a, 3031), "空调", "off");
		// A TV remote on port 3035 for b, which has no rf_module.
		shortcut("tvRemoteControl", b, remote(b, 3035), "电视", "on");
		// 设备现在: a 只剩红外和温湿度插件, b 离线
		Devices.set(a, "plugins", "ir_module,tp_module");
		Devices.set(b, "online", "n");
		MainActivity main = open();
		// Traced: the two devices come first, then 温湿度 (tp_module is still on the server), then 空调
		// (ir_module is present); 人体感应 disappears with rt_module, and 电视 is not shown.
		assertEquals(Arrays.asList("插座", "风扇", "温湿度", "空调"), titles(main));
		assertEquals(View.VISIBLE, vis(main, "风扇", R.id.offlineoverlay));
		assertEquals(0, DeviceDao.getDeviceByMac(ctx(), b).getIsOnline());
		// The stale rt_module row is removed, leaving the two plugins the server still reports.
		assertEquals(2, FinalDb.create(ctx()).findAllByWhere(DevicePluginModel.class, "mac=?", a).size());
	}

	@Test
	public void pullToRefreshReloadsGridFromDb() throws Exception {
		AppRunner.seed(ctx(), new Object[] { "28-d9-8a-20-03-01", "插座", 2 });
		MainActivity main = open();
		// This device is added after opening, so the grid must not show it until a refresh reloads
		// from the database.
		AppRunner.seed(ctx(), new Object[] { "28-d9-8a-20-03-02", "新插座", 2 });
		assertEquals(Arrays.asList("插座"), titles(main));
		// 下拉手势松手后 SwipeRefreshLayout 回调页面的 onRefresh (动画结束时, Robolectric 不画动画)
		fragment(main).onRefresh();
		// Gives the refresh's reload time to reach the grid.
		AppRunner.step(2200);
		assertEquals(Arrays.asList("插座", "新插座"), titles(main));
	}

	@Test
	public void tapPlugChecksAuthThenOpensItsPage() throws Exception {
		String a = "28-d9-8a-20-04-01";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 });
		Devices.set(a, "state", "open");
		MainActivity main = open();
		AppRunner.tapTile(main, "插座");
		// follow is used as returning the opened activity, whose intent is then checked.
		Intent i = AppRunner.follow(main, 5000).getIntent();
		assertEquals(PovosDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(a, i.getStringExtra("mac"));
		assertEquals("open", i.getStringExtra("isOpen"));
		// The extra is read with a default of true, so it must be present and false.
		assertFalse(i.getBooleanExtra("isDirect", true));
		// The state from the auth reply is also stored on the shortcut.
		assertEquals("open", ShortcutDao.getDeviceShortcut(ctx(), a).getIsOn());
		assertEquals("old", DeviceDao.getDeviceByMac(ctx(), a).getFlag());
	}

	@Test
	public void tapOlderPlugChecksLanAndAsksForPassword() throws Exception {
		String g = "00:15:61:20:05:01";
		// Version 1 with a 00:15 mac makes this the older plug, reached through the LAN path with
		// a password.
		AppRunner.seed(ctx(), new Object[] { g, "老插座", 1 });
		Devices.set(g, "pwd", "1234");
		Devices.set(g, "state", "open");
		MainActivity main = open();
		AppRunner.tapTile(main, "老插座");
		// The wait is eight seconds because the password dialog only comes after the LAN check.
		final AlertDialog d = AppRunner.dialog(8000);
		assertEquals("请输入密码", shadowOf(d).getTitle().toString());
		((EditText) shadowOf(d).getView()).setText("1234");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent i = AppRunner.follow(main, 8000).getIntent();
		assertEquals(PovosDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1234", i.getStringExtra("pwd"));
		assertEquals("open", i.getStringExtra("isOpen"));
		// versionK carries the version as text.
		assertEquals("1", i.getStringExtra("versionK"));
		assertEquals("45398", i.getStringExtra("port"));
		assertEquals("1234", DeviceDao.getDeviceByMac(ctx(), g).getPassword());
	}

	@Test
	public void tapAirCleanerAndFootTubPollsThemFirst() throws Exception {
		String j = "28-d9-8a-20-06-01", z = "28-d9-8a-20-06-02";
		// For versions 55 and 56, Devices.status takes power from Frames rather than from the
		// state field.
		AppRunner.seed(ctx(), new Object[] { j, "净化器", 55 }, new Object[] { z, "足浴盆", 56 });
		MainActivity main = open();
		AppRunner.tapTile(main, "净化器");
		Intent i = AppRunner.follow(main, 6000).getIntent();
		assertEquals(AirCleanerActivity.class.getName(), i.getComponent().getClassName());
		// The page opens with the poll's reply in backMsg, and B001 is expected in the air
		// cleaner's reply.
		assertTrue(i.getStringExtra("backMsg").contains("B001"));
		assertEquals(j, i.getStringExtra("mac"));
		AppRunner.tapTile(main, "足浴盆");
		i = AppRunner.follow(main, 6000).getIntent();
		assertEquals(FootTubAcitivity.class.getName(), i.getComponent().getClassName());
		// Devices.join puts the reply kind last, and ACK maps trans_req to trans_rsp, so the foot
		// tub's backMsg ends with that kind.
		assertTrue(i.getStringExtra("backMsg").endsWith("trans_rsp"));
		assertTrue(i.getStringExtra("backMsg").contains("B002"));
	}

	@Test
	public void longPressTogglesDevice() throws Exception {
		final String a = "28-d9-8a-20-07-01", g = "00:15:61:20:07:02";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 }, new Object[] { g, "老插座", 1 });
		MainActivity main = open();
		longPress(main, "插座");
		// Waits up to 6000 ms for the local shortcut to read open; the extra step then lets the
		// remaining updates land before the three checks.
		untilTileOn(a);
		AppRunner.step(300);
		// Devices starts the plug closed, so "open" proves that the long press switched it on the
		// server.
		assertEquals("open", Devices.get(a, "state"));
		assertEquals("open", DeviceDao.getDeviceByMac(ctx(), a).getStatus());
		assertEquals(View.VISIBLE, vis(main, "插座", R.id.item_badge));
		// 一代插座: 局域网, 先要令牌再确认
		longPress(main, "老插座");
		// For the 00:15 plug, Devices first answers a switch request with a confirm token and only
		// switches after confirm#token, so the server state and the local status are polled
		// together for up to 8000 ms.
		waitFor("open", 8000, new java.util.concurrent.Callable<Object>() {
			public Object call() {
				return "open".equals(Devices.get(g, "state")) && "open".equals(DeviceDao.getDeviceByMac(ctx(), g).getStatus());
			}
		});
	}

	@Test
	public void dragReordersTilesAndKeepsOrderAfterRestart() throws Exception {
		AppRunner.seed(ctx(), new Object[] { "28-d9-8a-20-08-01", "一", 2 }, new Object[] { "28-d9-8a-20-08-02", "二", 2 },
				new Object[] { "28-d9-8a-20-08-03", "三", 2 });
		MainActivity main = open();
		// Enters move mode through the header menu's movetv item.
		menu(main, R.id.movetv);
		View from = tile(main, "一"), to = tile(main, "三");
		// The centres use integer division before widening to float: a left of 0 and a width of
		// 101 give x = 50.
		float x = from.getLeft() + from.getWidth() / 2, y = from.getTop() + from.getHeight() / 2;
		float x2 = to.getLeft() + to.getWidth() / 2, y2 = to.getTop() + to.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// A down, a move and an up, 100 ms apart and all sharing downTime t, drag 一 onto 三's
		// position.
		grid(main).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid(main).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
		grid(main).dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x2, y2, 0));
		// The header button is pressed again to end the drag session, and the order is checked
		// afterwards.
		main.findViewById(R.id.commonheaderrightbtn).performClick();
		AppRunner.step(200);
		// 一 is moved into 三's place, which shifts 二 and 三 forward.
		assertEquals(Arrays.asList("二", "三", "一"), titles(main));
		// After closing everything the grid is rebuilt from the database, so the new order must
		// have been stored.
		AppRunner.closeAll();
		assertEquals(Arrays.asList("二", "三", "一"), titles(open()));
	}

	@Test
	public void deleteModeRemovesSelectedTiles() throws Exception {
		String a = "28-d9-8a-20-09-01", b = "28-d9-8a-20-09-02";
		AppRunner.seed(ctx(), new Object[] { a, "一", 2 }, new Object[] { b, "二", 2 });
		plugins(a, "ir_module");
		int rc = remote(a, 3031);
		shortcut("airRemoteControl", a, rc, "空调", "on");
		MainActivity main = open();
		// In delete mode, taps select tiles instead of opening them.
		menu(main, R.id.deltv);
		AppRunner.tapTile(main, "二");
		AppRunner.tapTile(main, "空调");
		AppRunner.step(100);
		// Selection marks appear only on the chosen tiles.
		assertEquals(View.VISIBLE, vis(main, "二", R.id.selectimg));
		assertEquals(View.GONE, vis(main, "一", R.id.selectimg));
		// The header button now confirms deletion of the selected tiles.
		main.findViewById(R.id.commonheaderrightbtn).performClick();
		AppRunner.step(200);
		assertEquals(Arrays.asList("一"), titles(main));
		assertNull(ShortcutDao.getDeviceShortcut(ctx(), b));
		// Deleting the 二 tile removes only its shortcut, so the device record for b is kept, while
		// the remote control row behind 空调 is deleted by its id.
		assertNotNull(DeviceDao.getDeviceByMac(ctx(), b));
		assertNull(FinalDb.create(ctx()).findById(rc, RemoteControlModel.class));
	}

	@Test
	public void longPressWorksAfterDeleteModeIsCancelled() throws Exception {
		final String a = "28-d9-8a-20-10-01";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 });
		MainActivity main = open();
		menu(main, R.id.deltv);
		// 下拉刷新取消删除模式
		fragment(main).onRefresh();
		// The wait covers the refresh, which also leaves delete mode.
		AppRunner.step(2200);
		// A long press here must switch the plug, not select the tile.
		longPress(main, "插座");
		waitFor("open", 6000, new java.util.concurrent.Callable<Object>() {
			public Object call() {
				return "open".equals(Devices.get(a, "state"));
			}
		});
	}

	@Test
	public void moduleAndRemoteTilesOpenTheirScreens() throws Exception {
		String a = "28-d9-8a-20-11-01";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 });
		plugins(a, "tp_module", "ir_module", "vd_module");
		shortcut("tp_module", a, 0, "温湿度", "open");
		shortcut("ir_module", a, 0, "红外", "open");
		shortcut("vd_module", a, 0, "摄像头", "open");
		int rc = remote(a, 3031);
		shortcut("airRemoteControl", a, rc, "空调", "on");
		MainActivity main = open();
		// Each pair is a tile title and the activity class it must open.
		Object[][] expect = { { "温湿度", HumitureActivity.class }, { "红外", RemoteControlListActivity.class },
				{ "摄像头", VideoActivity.class }, { "空调", AirControlActivity.class } };
		for (Object[] e : expect) {
			AppRunner.tapTile(main, (String) e[0]);
			// The intent is read right after the tap with no waiting, so these screens open
			// without a server reply.
			Intent i = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) e[1]).getName(), i.getComponent().getClassName());
			if (e[1] == VideoActivity.class) {
				assertEquals(a, i.getStringExtra("devicemac"));
			} else if (e[1] == AirControlActivity.class) {
				assertEquals("" + rc, i.getStringExtra("controlId"));
			} else {
				assertEquals(a, i.getStringExtra("mac"));
				// Here isDirect is an int, read with a default of -1, so it must be present and 0;
				// the plug page in another test uses a boolean extra of the same name.
				assertEquals(0, i.getIntExtra("isDirect", -1));
			}
		}
	}

	@Test
	public void plcAnnouncementAsksForItsWifi() throws Exception {
		String p = "28-d9-8a-20-12-01";
		MainActivity main = open();
		// MainActivity 启动的局域网监听
		ServiceController<BaseUdpBroadcastService> sc = Robolectric.buildService(BaseUdpBroadcastService.class,
				shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		// The listener service is built from the intent MainActivity started, then created and
		// given one start command.
		try {
			Devices.put(p, 6, "");
			// The ssid is set after the announcement, so the prompt's prefilled ssid has to come
			// from a later ssid request, which Devices answers as the ssid followed by #connected.
			Devices.set(p, "ssid", "HomeNet");
			// Polls for a popup whose content has plc_ssid, which tells the wifi prompt apart from
			// other popups.
			final PopupWindow w = (PopupWindow) waitFor("wifi prompt", 8000, new java.util.concurrent.Callable<Object>() {
				public Object call() {
					PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
					return w != null && w.getContentView().findViewById(R.id.plc_ssid) != null ? w : null;
				}
			});
			View v = w.getContentView();
			assertEquals("HomeNet", ((EditText) v.findViewById(R.id.plc_ssid)).getText().toString());
			((EditText) v.findViewById(R.id.plc_ssid)).setText("Office");
			((EditText) v.findViewById(R.id.plc_pwd)).setText("short");
			// A five-character password is refused with a toast.
			v.findViewById(R.id.plc_ok_btn).performClick();
			assertEquals("密码不能少于八位", ShadowToast.getTextOfLatestToast());
			((EditText) v.findViewById(R.id.plc_pwd)).setText("secret_88");
			// secret_88 has nine characters, enough to pass the length check.
			v.findViewById(R.id.plc_ok_btn).performClick();
			AppRunner.step(1500);
			assertFalse(w.isShowing());
			// Devices keeps the part of the sk payload before '#', so the edited ssid must arrive,
			// not the announced one.
			assertEquals("Office", Devices.get(p, "ssid"));
			assertFalse(BaseUdpBroadcastService.hasPLC);
		} finally {
			// The service is destroyed in finally so that it does not outlive a failing test.
			sc.destroy();
		}
	}

	@Test
	public void ikairTileOpensIkairScreenOnlyWhenOnline() throws Exception {
		// An access token in ikairinfo is stored before opening, next to the Ikair shortcut added
		// below.
		ctx().getSharedPreferences("ikairinfo", 0).edit().putString("access_token", "tok").commit();
		ShortcutDao.addIkairShortcut(ctx(), "1201", "空气盒子");
		// Devices.ikair records the box's title, with y or n for online.
		Devices.ikair("1201", "空气盒子", true);
		MainActivity main = open();
		AppRunner.tapTile(main, "空气盒子");
		Intent i = AppRunner.follow(main, 5000).getIntent();
		assertEquals(IkairActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1201", i.getStringExtra("ikairid"));
		// The same id is now reported offline.
		Devices.ikair("1201", "空气盒子", false);
		AppRunner.tapTile(main, "空气盒子");
		AlertDialog d = AppRunner.dialog(5000);
		assertEquals("Ikair已经离线", shadowOf(d).getMessage().toString());
		// When offline, only the dialog appears and no screen is started.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	static PopupWindow offlinePopup() throws Exception {
		return (PopupWindow) waitFor("offline popup", 5000, new java.util.concurrent.Callable<Object>() {
			public Object call() {
				PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				// Requires a showing popup with dialog_list, so a dismissed or unrelated popup
				// keeps the wait going.
				return w != null && w.isShowing() && w.getContentView().findViewById(R.id.dialog_list) != null ? w : null;
			}
		});
	}

	@Test
	public void offlineTileShowsHelpPopupEveryTime() throws Exception {
		String a = "28-d9-8a-20-13-01";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 });
		Devices.set(a, "online", "n");
		final MainActivity main = open();
		// Two rounds, because the popup must reappear after the first one was dismissed without
		// its own button.
		for (int round = 0; round < 2; round++) {
			AppRunner.tapTile(main, "插座");
			PopupWindow w = offlinePopup();
			assertEquals(View.VISIBLE, vis(main, "插座", R.id.offlineoverlay));
			ListView list = (ListView) w.getContentView().findViewById(R.id.dialog_list);
			if (round == 0) {
				// Item 0 opens a web page named in its url extra.
				list.performItemClick(null, 0, 0);
				assertEquals("http://chuchang.plughub.example", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
				// 不经 "知道了" 关掉 (返回键、点外面)
				w.dismiss();
			} else {
				// Item 2 closes the popup itself.
				list.performItemClick(null, 2, 2);
				assertFalse(w.isShowing());
			}
		}
	}

	@Test
	public void offlineTileShowsHelpPopupAfterLongPresses() throws Exception {
		final String a = "28-d9-8a-20-15-01", b = "28-d9-8a-20-15-02";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 }, new Object[] { b, "风扇", 2 });
		Devices.set(a, "online", "n");
		MainActivity main = open();
		// 还没点过任何宫格就长按离线的第一个
		longPress(main, "插座");
		// A long press on an offline tile shows the same help popup as a tap.
		offlinePopup().dismiss();
		assertEquals(View.VISIBLE, vis(main, "插座", R.id.offlineoverlay));
		// 长按第二个 (开关它), 之后点离线的仍有提示
		longPress(main, "风扇");
		// Waits until b's shortcut reads open before tapping a.
		untilTileOn(b);
		AppRunner.tapTile(main, "插座");
		// Fails by timeout if no popup shows.
		offlinePopup();
	}

	@Test
	public void tapDeviceOfAnotherUserSaysControlIsLost() throws Exception {
		String a = "28-d9-8a-20-14-01";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 });
		// An auth list without the app's id makes Devices answer relay_auth_req with "noauth".
		Devices.set(a, "auth", "someone-else");
		MainActivity main = open();
		AppRunner.tapTile(main, "插座");
		AlertDialog d = AppRunner.dialog(5000);
		assertEquals("已失去对此设备的控制权限。", shadowOf(d).getMessage().toString());
		// That reply state is stored on the shortcut as it is.
		assertEquals("noauth", ShortcutDao.getDeviceShortcut(ctx(), a).getIsOn());
		// The positive button leads to a web page.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.step(100);
		assertEquals(WebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addButtonOpensAddNewDevice() throws Exception {
		MainActivity main = open();
		main.findViewById(R.id.commonheaderleftbtn).performClick();
		// follow returns the opened activity itself, so its class is checked with instanceof.
		assertTrue(AppRunner.follow(main, 2000) instanceof AddNewDeviceActivity);
	}
}
