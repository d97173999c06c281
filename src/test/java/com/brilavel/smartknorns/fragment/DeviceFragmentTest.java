/*
 * Robolectric tests for the device-list tab of MainActivity, run against the standin.Devices
 * server model; they check both the rows shown and what ends up in the local database. Each test
 * seeds devices through AppRunner and sets their server-side state with Devices.set. It then opens
 * the main screen, switches to the device tab with devices(), and acts on rows found by mac. The
 * static helpers read the ListView adapter's items as maps keyed by "mac" and map a mac to its
 * position and its child view, so row lookups assume all rows are on screen. Started activities
 * are only recorded by Robolectric and caught from the shadow's queue in next(), and close() hands
 * cleanup to AppRunner.closeAll after every test.
 */
package com.brilavel.smartknorns.fragment;

import static org.junit.Assert.*;
import static com.brilavel.smartknorns.fragment.HomeDeviceFragmentTest.ctx;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.AppRunner;
import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.activity.PlcMainActivity;
import com.brilavel.smartknorns.activity.PovosDetailActivity;
import com.brilavel.smartknorns.activity.footTub.FootTubAcitivity;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;

import de.greenrobot.event.EventBus;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.Devices;

/** 设备列表 (MainActivity 第二个标签) 的各项工作, 对着替身服务器和设备 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {

	/**
	 * Runs after every test, including failed ones, so each test starts without what AppRunner
	 * opened for the previous one.
	 */
	@After
	public void close() {
		AppRunner.closeAll();
	}

	/** 打开主界面, 切到设备标签 */
	static MainActivity devices() throws Exception {
		MainActivity main = AppRunner.openMain();
		// The tab is reached by clicking its button as a user would, and the step afterwards gives
		// the list time to fill before callers read it.
		main.findViewById(R.id.tab_device).performClick();
		AppRunner.step(1200);
		return main;
	}

	static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.devicelist);
	}

	/**
	 * Positions in the returned list match adapter positions, and a missing "mac" key shows up as
	 * the text "null" because of the string concatenation.
	 */
	static List<String> macs(MainActivity main) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list(main).getCount(); i++) {
			l.add("" + ((Map<?, ?>) list(main).getItemAtPosition(i)).get("mac"));
		}
		return l;
	}

	static View row(MainActivity main, String mac) {
		// The adapter position is used as a child index, which holds only while the list starts at
		// position 0; an unknown mac gives -1, and getChildAt then returns null.
		return list(main).getChildAt(macs(main).indexOf(mac));
	}

	static String text(MainActivity main, String mac, int id) {
		return "" + ((TextView) row(main, mac).findViewById(id)).getText();
	}

	static void tap(MainActivity main, String mac) {
		int i = macs(main).indexOf(mac);
		// The id passed is the position itself, so a listener that reads the id sees the same
		// number as the position.
		list(main).performItemClick(row(main, mac), i, i);
	}

	/** 等 main 发出下一个 Intent (不打开它) */
	static Intent next(MainActivity main, long ms) throws Exception {
		// The deadline is wall-clock time while each pass advances the app through AppRunner.step,
		// so a slow machine gets fewer passes within ms.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			AppRunner.step(100);
			// getNextStartedActivity removes the intent it returns, so two calls in a row yield
			// two successive launches, which the foot tub check relies on.
			Intent i = shadowOf(main).getNextStartedActivity();
			if (i != null) {
				return i;
			}
		}
		throw new AssertionError("nothing opened");
	}

	@Test
	public void listIsSortedByVersionTextThenName() throws Exception {
		// Each entry gives mac, name and a numeric version; the versions 2, 6, 56 and 50 are
		// chosen so that text order and numeric order differ.
		AppRunner.seed(ctx(), new Object[] { "28-d9-8a-30-01-01", "B插座", 2 }, new Object[] { "28-d9-8a-30-01-02", "A插座", 2 },
				new Object[] { "28-d9-8a-30-01-03", "电力猫", 6 }, new Object[] { "28-d9-8a-30-01-04", "足浴盆", 56 },
				new Object[] { "28-d9-8a-30-01-05", "加湿器", 50 });
		// Traced: the version texts sort "2" < "50" < "56" < "6", so both plugs come first (A插座
		// before B插座 by name), then 加湿器 (50), then 足浴盆 (56), and 电力猫 (6) comes last where numeric
		// order would put it third.
		MainActivity main = devices();
		// 型号按文字比较: "6" 排在 "56" 之后
		assertEquals(Arrays.asList("28-d9-8a-30-01-02", "28-d9-8a-30-01-01", "28-d9-8a-30-01-05", "28-d9-8a-30-01-04",
				"28-d9-8a-30-01-03"), macs(main));
		// A freshly seeded row carries the " (新)" suffix in its title; the first row is checked
		// here.
		assertEquals("A插座 (新)", text(main, "28-d9-8a-30-01-02", R.id.devicelist_title));
	}

	@Test
	public void resumeRefreshesOnlineStateAndPlugins() throws Exception {
		String a = "28-d9-8a-30-02-01", b = "28-d9-8a-30-02-02";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 }, new Object[] { b, "风扇", 2 });
		// Devices answers the friend request with each mac, its state or "offline", its share flag
		// and its plugins joined by '&'; the list is expected to show the plugins separated by
		// spaces.
		Devices.set(a, "plugins", "tp_module,ir_module");
		// Only the server holds this share flag, so the DeviceDao check below proves that the
		// refresh wrote it back locally.
		Devices.set(a, "share", "1");
		// Devices.on treats any value other than "y" as offline.
		Devices.set(b, "online", "n");
		MainActivity main = devices();
		assertEquals("在线", text(main, a, R.id.devicelist_status));
		assertEquals("tp_module ir_module", text(main, a, R.id.devicelist_plugins));
		assertEquals("离线", text(main, b, R.id.devicelist_status));
		assertEquals("1", DeviceDao.getDeviceByMac(ctx(), a).getShareFlag());
		// The same refresh also updates the home shortcut of the device.
		assertEquals(1, ShortcutDao.getDeviceShortcut(ctx(), a).getIsOnline());
	}

	@Test
	public void tapRowChecksAuthAndOpensDevicePage() throws Exception {
		String a = "28-d9-8a-30-03-01", z = "28-d9-8a-30-03-02";
		AppRunner.seed(ctx(), new Object[] { z, "足浴盆", 56 });
		// 还没有首页快捷方式的设备
		DeviceModel dm = new DeviceModel();
		// This device is saved straight through FinalDb, so it has a list row but no home
		// shortcut; the shortcut assertion further down shows that tapping creates one.
		dm.setMac(a);
		dm.setName("插座");
		dm.setVersion(2);
		FinalDb.create(ctx()).save(dm);
		// Gives Devices the password the local record holds (empty if null), so pwdOk in Devices
		// accepts the app's requests.
		Devices.put(a, 2, dm.getPassword());
		// relay_auth_req in Devices replies with this state, which reaches the page as the isOpen
		// extra.
		Devices.set(a, "state", "open");
		MainActivity main = devices();
		tap(main, a);
		Intent i = next(main, 5000);
		assertEquals(PovosDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(a, i.getStringExtra("mac"));
		assertEquals("open", i.getStringExtra("isOpen"));
		assertEquals("2", i.getStringExtra("versionK"));
		assertEquals("45398", i.getStringExtra("port"));
		assertEquals("插座", ShortcutDao.getDeviceShortcut(ctx(), a).getTitle());
		assertEquals("old", DeviceDao.getDeviceByMac(ctx(), a).getFlag());
		// 足浴盆: 先打开, 透传回复到了再带着 backMsg 打开
		tap(main, z);
		// The first launch comes before any reply, so only its target screen is checked.
		assertEquals(FootTubAcitivity.class.getName(), next(main, 5000).getComponent().getClassName());
		i = next(main, 5000);
		assertEquals(FootTubAcitivity.class.getName(), i.getComponent().getClassName());
		// The second launch carries the device's reply text in backMsg.
		assertTrue(i.getStringExtra("backMsg").contains("B002"));
		assertEquals(z, i.getStringExtra("mac"));
	}

	@Test
	public void firmwareAckEventLeavesListWorking() throws Exception {
		String a = "28-d9-8a-30-09-01";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 });
		MainActivity main = devices();
		// The body splits on '%' into wan_device, the mac, an empty password, check#42 and fwack,
		// the reply kind Devices maps from a firmware request; it arrives with no upgrade under
		// way.
		EventBus.getDefault().post(new XmppConnectionEvent("wan_device%" + a + "%%check#42%fwack"));
		AppRunner.step(300);
		// The event neither clears nor duplicates the row.
		assertEquals(Arrays.asList(a), macs(main));
	}

	@Test
	public void longPressRowDeletesDevice() throws Exception {
		final String a = "28-d9-8a-30-04-01", b = "28-d9-8a-30-04-02";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 }, new Object[] { b, "风扇", 2 });
		MainActivity main = devices();
		int i = macs(main).indexOf(a);
		// The listener is called directly rather than through a touch, and it must return true,
		// meaning the long press was consumed.
		assertTrue(list(main).getOnItemLongClickListener().onItemLongClick(list(main), row(main, a), i, i));
		AlertDialog d = AppRunner.dialog(1000);
		assertEquals("删除选中设备？", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.step(1000);
		assertEquals(Arrays.asList(b), macs(main));
		assertNull(DeviceDao.getDeviceByMac(ctx(), a));
		// Deletion removes both the device record and its home shortcut.
		assertNull(ShortcutDao.getDeviceShortcut(ctx(), a));
		// Builds the phone key in the lower-case, '-' form the test expects as the phone part of
		// the app's friend requests; Devices does not normalise this key itself.
		final String phone = NetUtil.getMacAddress(ctx()).replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
		// deleteFriends 不等回复, 到达替身服务器的时间不定
		AppRunner.until(new Callable<Boolean>() {
			public Boolean call() {
				return !Devices.friendsOf(phone).contains(a);
			}
		});
		// Only the chosen device is dropped; b stays on the server list.
		assertTrue(Devices.friendsOf(phone).contains(b));
	}

	@Test
	public void offlineRowShowsHelpPopup() throws Exception {
		String a = "28-d9-8a-30-05-01";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 });
		Devices.set(a, "online", "n");
		MainActivity main = devices();
		tap(main, a);
		AppRunner.step(1500);
		// The popup is found through the application shadow, which keeps the latest PopupWindow
		// shown.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView help = (ListView) w.getContentView().findViewById(R.id.dialog_list);
		// Help items are clicked by position with no view; item 1 is expected to open a web page
		// named in its url extra.
		help.performItemClick(null, 1, 1);
		assertEquals("http://offline-guide.example", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
		// 返回键关掉后再点, 又有提示
		w.dismiss();
		// Once the popup has been dismissed without its own buttons, a second tap must show it
		// again.
		tap(main, a);
		AppRunner.step(1500);
		w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		help = (ListView) w.getContentView().findViewById(R.id.dialog_list);
		// Item 2 closes the popup itself.
		help.performItemClick(null, 2, 2);
		assertFalse(w.isShowing());
		// After both popups the row still reads offline.
		assertEquals("离线", text(main, a, R.id.devicelist_status));
	}

	@Test
	public void plcRowOpensPlcScreenAndStaysOnline() throws Exception {
		String p = "28-d9-8a-30-07-01";
		AppRunner.seed(ctx(), new Object[] { p, "电力猫", 6 });
		MainActivity main = devices();
		tap(main, p);
		// The PLC screen must open within 1000 ms, well before the 5-second spinner timeout
		// checked below.
		Intent i = next(main, 1000);
		assertEquals(PlcMainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(p, i.getStringExtra("mac"));
		// 转圈的 5 秒超时过后, 电力猫和它的快捷方式仍在线
		AppRunner.step(5500);
		assertEquals(1, DeviceDao.getDeviceByMac(ctx(), p).getIsOnline());
		assertEquals(1, ShortcutDao.getDeviceShortcut(ctx(), p).getIsOnline());
	}

	@Test
	public void rowOfForeignDeviceSaysControlLostAndOlderPlugAsksPassword() throws Exception {
		// g uses the colon form with the 00:15 prefix, which Devices.answer treats as a
		// first-generation device; key() still stores it under the lower-case '-' form.
		String a = "28-d9-8a-30-06-01", g = "00:15:61:30:06:02";
		AppRunner.seed(ctx(), new Object[] { a, "插座", 2 }, new Object[] { g, "老插座", 1 });
		// A non-empty auth list that lacks the app's id makes relay_auth_req answer "noauth".
		Devices.set(a, "auth", "someone-else");
		// With a real password set, pwdOk rejects requests until the user types 4321.
		Devices.set(g, "pwd", "4321");
		MainActivity main = devices();
		tap(main, a);
		AlertDialog d = AppRunner.dialog(5000);
		assertEquals("已失去对此设备的控制权限。", shadowOf(d).getMessage().toString());
		// The lost authorisation is stored on the device record as "n".
		assertEquals("n", DeviceDao.getDeviceByMac(ctx(), a).getIsAuth());
		d.dismiss();
		// 一代插座走局域网, 密码不对时要密码
		tap(main, g);
		// A fixed step is used here, because this dialog is read with
		// ShadowAlertDialog.getLatestAlertDialog rather than waited for.
		AppRunner.step(1500);
		d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请输入密码", shadowOf(d).getTitle().toString());
		((EditText) shadowOf(d).getView()).setText("4321");
		// Confirming sends the typed password, which Devices now accepts.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent i = next(main, 5000);
		assertEquals(PovosDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("4321", i.getStringExtra("pwd"));
		// The state stays "close" because put starts plugs other than version 7 closed and nothing
		// switched this one.
		assertEquals("close", i.getStringExtra("isOpen"));
		// The accepted password is saved to the local record.
		assertEquals("4321", DeviceDao.getDeviceByMac(ctx(), g).getPassword());
	}
}
