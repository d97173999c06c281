/*
 * Drives the foot tub screen end to end under Robolectric. Each test seeds device fields, opens
 * the screen from its home tile through open, then presses controls and checks both the views and
 * the device fields those presses wrote. The helpers work as a chain. open checks the screen class
 * and draws one frame. command clicks a control, takes the progress dialog it must open, waits for
 * the device field and then for that dialog to close, so the assertion after it sees the page
 * already updated by the reply. The shared MAC ties every helper to one device record, and close
 * tears down after each test.
 */
package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.brilavel.smartknorns.AppRunner.icon;
import static com.brilavel.smartknorns.AppRunner.openTile;
import static com.brilavel.smartknorns.AppRunner.text;
import static com.brilavel.smartknorns.AppRunner.untilIcon;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.AppRunner;
import com.brilavel.smartknorns.activity.footTub.FootTubAcitivity;
import com.brilavel.smartknorns.activity.footTub.view.Bubble;
import com.brilavel.smartknorns.activity.footTub.view.BubbleView;
import com.brilavel.smartknorns.commonutil.CommonMap;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import standin.Devices;

/** 泡脚桶: 从首页宫格点开, 对着替身设备 */
@RunWith(RobolectricTestRunner.class)
public class FootTubAcitivityTest {
	/**
	 * Device address used by every helper and test; open, command and the device waits all pass
	 * it, so seeded state and command results refer to the same record.
	 */
	static final String MAC = "28-d9-8a-00-00-56";

	/**
	 * Shared teardown, so a test that leaves screens, popups or polling running needs no cleanup
	 * of its own.
	 */
	@After
	public void close() throws Exception {
		AppRunner.closeAll();
		// 还在路上的回复到了也没人收, 不会落到下一个测试
		AppRunner.step(500);
	}

	/** 设备状态 (PP 电源, FF 功能, ST 设定温度, MT 水温, HH/MM 定时, WW 缺水) 先设好, 再从首页点开 */
	static Activity open(String... state) throws Exception {
		// State arrives as alternating key/value strings such as "PP", "01". The 56 matches the
		// number seeded in commandsWaitForTheFirstStatus and the flag extra the share screen
		// receives.
		Activity a = openTile(MAC, "泡脚桶", 56, state);
		// Fails before any view lookup if the tile opened some other screen.
		assertTrue(a instanceof FootTubAcitivity);
		// Draws once up front because, per frame's note, bubble size is fixed on the first frame;
		// later frames in the bubble test then work on a sized view.
		frame(a);
		return a;
	}

	/**
	 * Returns VISIBLE, INVISIBLE or GONE; an id missing from the layout makes findViewById return
	 * null and this throws NullPointerException.
	 */
	static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * Used for changes that only arrive with a later status poll, where an immediate assertion
	 * would run too early.
	 */
	static void untilShown(final Activity a, final int id, final int visibility) throws Exception {
		AppRunner.until(new Callable<Boolean>() {
			public Boolean call() {
				return shown(a, id) == visibility;
			}
		});
	}

	/**
	 * Overload that looks the control up by id in the screen.
	 */
	static void command(Activity a, int id, String key, String value) throws Exception {
		command(a.findViewById(id), key, value);
	}

	/** 按一个命令键 (或设置弹窗的确定键), 等设备的 key 变成 value, 再等页面收到那条回复 (转圈关掉) */
	static void command(View button, String key, String value) throws Exception {
		button.performClick();
		// The click must open a SuperProgressDialog at once. Keeping this handle lets the final
		// wait watch that exact dialog even if later dialogs appear.
		final Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof SuperProgressDialog);
		// The device wait proves the command reached the device. The dialog wait after it proves
		// the screen handled the reply, so callers can assert on views straight away.
		AppRunner.untilDevice(MAC, key, value);
		AppRunner.until(new Callable<Boolean>() {
			public Boolean call() {
				return !d.isShowing();
			}
		});
	}

	/**
	 * Clicks the header button each time, so every call opens a fresh menu and looks the item up
	 * in the newest popup.
	 */
	static View popupItem(Activity a, int id) {
		a.findViewById(R.id.commonheaderrightbtn).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void statusIsShownAndPolledEvery3s() throws Exception {
		// 开机, 冲浪+气泡+按摩, 设定 30 度, 水温已到 30 度, 没有定时
		Activity a = open("PP", "01", "FF", "0D", "ST", "1E", "MT", "30", "MM", "FF");
		assertEquals(R.drawable.switch_on, icon(a, R.id.deviceBtn));
		assertEquals(View.VISIBLE, shown(a, R.id.normal_layout));
		assertEquals("30℃", text(a, R.id.current_temp));
		assertEquals("30℃", text(a, R.id.setting_temp));
		// 1E in hexadecimal is 30, the value both temperature texts show. With ST seeded
		// explicitly, the default marker stays hidden.
		assertEquals(View.GONE, shown(a, R.id.default_temp));
		assertEquals(R.drawable.surfing_on, icon(a, R.id.surfingBtn));
		assertEquals("冲浪", text(a, R.id.surfingBtn));
		assertEquals(R.drawable.infrared_massage_on, icon(a, R.id.massageBtn));
		assertEquals("气泡", text(a, R.id.ozoneBtn));
		assertEquals(View.GONE, shown(a, R.id.time_remaining_view));

		// 缺水: 下一次轮询显示
		Devices.set(MAC, "WW", "01");
		// The water warning replaces the normal layout, and only after the next poll, hence the
		// wait instead of an assertion.
		untilShown(a, R.id.hydropenia_layout, View.VISIBLE);
		assertEquals(View.GONE, shown(a, R.id.normal_layout));

		// 关机
		Devices.set(MAC, "PP", "00");
		untilShown(a, R.id.device_close, View.VISIBLE);
		assertEquals(R.drawable.switch_off, icon(a, R.id.deviceBtn));
		// Once the device is off, the function buttons stop being clickable and the water warning
		// is hidden even though WW is still 01.
		assertFalse(a.findViewById(R.id.surfingBtn).isClickable());
		assertEquals(View.GONE, shown(a, R.id.hydropenia_layout));

		// 本设备的一条不足四段的广播消息被忽略
		a.sendBroadcast(new Intent(CommonMap.BASEBROADCASTNAME).putExtra("msgBody", "wan_device%" + MAC + "%offline"));
		AppRunner.step(200);
		assertEquals(View.VISIBLE, shown(a, R.id.device_close));
	}

	@Test
	public void powerFunctionTemperatureAndTimerCommands() throws Exception {
		// Nothing is seeded, so the device starts off and the closed view shows.
		Activity a = open();
		assertEquals(View.VISIBLE, shown(a, R.id.device_close));

		// 开机: 冲浪, 35 度, 90 分钟 (默认)
		command(a, R.id.deviceBtn, "PP", "01");
		// Power-on also writes defaults. Concatenating FF, ST, HH and MM gives 08, 23, 01 and 1E.
		// 23 hex is 35 degrees, and 01 hour plus 1E (30) minutes is the 90 minutes shown.
		assertEquals("0823011E", Devices.get(MAC, "FF") + Devices.get(MAC, "ST") + Devices.get(MAC, "HH") + Devices.get(MAC, "MM"));
		assertEquals(R.drawable.switch_on, icon(a, R.id.deviceBtn));
		assertEquals("35℃", text(a, R.id.setting_temp));
		assertEquals(View.VISIBLE, shown(a, R.id.default_temp));
		assertEquals("90分钟", text(a, R.id.setting_time));
		assertEquals(View.VISIBLE, shown(a, R.id.default_time));

		// Each press sends a new FF value that depends on the functions already active, so these
		// presses must stay in this order.
		command(a, R.id.surfingBtn, "FF", "00");
		assertEquals(R.drawable.surfing_off, icon(a, R.id.surfingBtn));
		command(a, R.id.massageBtn, "FF", "01");
		assertEquals(R.drawable.infrared_massage_on, icon(a, R.id.massageBtn));
		// 气泡/臭氧键轮换: 关 -> 气泡 -> 气泡+臭氧
		command(a, R.id.ozoneBtn, "FF", "05");
		assertEquals("气泡", text(a, R.id.ozoneBtn));
		command(a, R.id.ozoneBtn, "FF", "07");
		assertEquals("气泡+臭氧", text(a, R.id.ozoneBtn));

		a.findViewById(R.id.setting_temp_layout).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((NumberPicker) pop.getContentView().findViewById(R.id.temp_tpPicker)).setValue(42);
		// The picker's 42 is sent as ST 2A, its hexadecimal form.
		command(pop.getContentView().findViewById(R.id.set_ok), "ST", "2A");
		assertEquals("42℃", text(a, R.id.setting_temp));
		assertEquals(View.GONE, shown(a, R.id.default_temp));

		// 定时 40 分钟: 页面显示剩余时间
		a.findViewById(R.id.setting_time_layout).performClick();
		((NumberPicker) pop.getContentView().findViewById(R.id.time_tpPicker)).setValue(2);
		// MM 28 is hexadecimal 40, the minutes shown both as the setting and as time remaining.
		command(pop.getContentView().findViewById(R.id.set_ok), "MM", "28");
		assertEquals("40分钟", text(a, R.id.setting_time));
		assertEquals("剩余时间：40分钟", text(a, R.id.time_remaining_view));

		// 没有网络时经局域网发送, 设备回复即关掉转圈
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// With no active network the screen sends over the LAN. Resetting toasts first lets the
		// count prove that path raised no toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowToast.reset();
		command(a, R.id.deviceBtn, "PP", "00");
		// The off icon is awaited instead of asserted, so the check does not depend on when the
		// icon changes relative to the dialog closing.
		untilIcon(a, R.id.deviceBtn, R.drawable.switch_off);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void commandsWaitForTheFirstStatus() throws Exception {
		// 像设备列表那样只带 mac 打开: 第一条状态 (3 秒后轮询) 到之前点电源, 只提示稍候
		AppRunner.seed(RuntimeEnvironment.getApplication(), new Object[] { MAC, "泡脚桶", 56 });
		Activity main = AppRunner.openMain();
		main.startActivity(new Intent(main, FootTubAcitivity.class).putExtra("mac", MAC));
		Activity a = AppRunner.follow(main, 3000);
		// This click comes before that first status arrives.
		a.findViewById(R.id.deviceBtn).performClick();
		// Instead of the progress dialog, only an alert with the wait message appears.
		assertEquals(a.getString(R.string.ddinfo_get_wait),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void menuRenamesSharesAndShowsDeviceInfo() throws Exception {
		Activity a = open("PP", "01");
		assertEquals("泡脚桶", text(a, R.id.commonheadertitle));

		popupItem(a, R.id.scene_control_menu_update).performClick();
		PopupWindow rename = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(rename.isShowing());
		EditText name = (EditText) rename.getContentView().findViewById(R.id.name_edit);
		assertEquals("泡脚桶", name.getHint().toString());
		// Seven characters are rejected with a toast and the popup stays open. The four-character
		// name below is accepted.
		name.setText("一二三四五六七");
		rename.getContentView().findViewById(R.id.save).performClick();
		assertEquals("请输入小于六个字", ShadowToast.getTextOfLatestToast());
		assertTrue(rename.isShowing());
		name.setText("卧室泡脚");
		rename.getContentView().findViewById(R.id.save).performClick();
		assertFalse(rename.isShowing());
		assertEquals("卧室泡脚", text(a, R.id.commonheadertitle));
		// Checks that the window alpha is back to 1 once the rename popup has closed.
		assertEquals(1f, a.getWindow().getAttributes().alpha, 0);
		// The new name is stored both in the device record and in the home shortcut tied to its
		// id.
		DeviceModel dm = DeviceDao.getDeviceByMac(a, MAC);
		assertEquals("卧室泡脚", dm.getName());
		assertEquals("卧室泡脚", ShortcutDao.getShortcutByDeviceid(a, dm.getId()).getTitle());

		popupItem(a, R.id.device_share).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		// Share sends the MAC and the number 56 as a string flag.
		assertEquals(AuthDeviceListActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(MAC, share.getStringExtra("devicemac"));
		assertEquals("56", share.getStringExtra("flag"));

		// 别的页面改了名字, 回到本页时标题随之更新
		dm.setName("客厅泡脚");
		// Writing straight to the database and then returning to the screen checks that the title
		// is reloaded on return, not only when the screen is created.
		DeviceDao.updateDevice(a, dm);
		AppRunner.comeBack(a);
		AppRunner.step(100);
		assertEquals("客厅泡脚", text(a, R.id.commonheadertitle));

		// 设备信息: 第一次先问版本并提示稍候, 版本到了再打开信息页
		popupItem(a, R.id.device_auto).performClick();
		assertEquals(a.getString(R.string.ddinfo_get_wait),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The anonymous Callable needs effectively final references, hence ft and the one-element
		// array that carries the intent out.
		final Activity ft = a;
		final Intent[] info = new Intent[1];
		AppRunner.until(new Callable<Boolean>() {
			public Boolean call() {
				// Each attempt reopens the menu and presses info. Early presses only show the wait
				// alert; once the version has arrived, a press starts the info screen.
				popupItem(ft, R.id.device_auto).performClick();
				info[0] = shadowOf(ft).getNextStartedActivity();
				return info[0] != null;
			}
		});
		assertEquals(DeviceDetailInfoActivity.class.getName(), info[0].getComponent().getClassName());
		assertEquals("1.0.2", info[0].getStringExtra("softV"));
		assertEquals("2.1", info[0].getStringExtra("hardV"));
		// The name extra carries the name written through the database above, not the earlier
		// rename.
		assertEquals("客厅泡脚", info[0].getStringExtra("ddinfo_name"));
	}

	@SuppressWarnings("unchecked")
	static List<Bubble> bubbleList(BubbleView v) throws Exception {
		// Reads the private listBubble by reflection. Field.get returns the view's own list
		// object, not a copy, so callers lock it while reading.
		java.lang.reflect.Field f = BubbleView.class.getDeclaredField("listBubble");
		f.setAccessible(true);
		return (List<Bubble>) f.get(v);
	}

	static int bubbles(BubbleView v) throws Exception {
		List<Bubble> list = bubbleList(v);
		// Holds the list's monitor while reading its size.
		synchronized (list) {
			return list.size();
		}
	}

	/** 屏幕画一帧 (Robolectric 不自己画); 气泡的大小在第一帧时定下 */
	static void frame(Activity a) {
		View v = a.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw IllegalArgumentException.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void bubblesRiseWhileTheTubIsOn() throws Exception {
		final Activity a = open();
		final BubbleView bubble = (BubbleView) a.findViewById(R.id.bubble_view);
		// The ring is hidden while the device is off.
		assertEquals(View.GONE, shown(a, R.id.outer_ring_view));

		command(a, R.id.deviceBtn, "PP", "01");
		assertEquals(View.VISIBLE, shown(a, R.id.outer_ring_view));
		assertTrue(a.findViewById(R.id.outer_ring_view).getAnimation() != null);
		assertTrue(bubble.getStart());
		// Each poll draws a frame so the view can add bubbles; at least three must exist before
		// their radii are checked.
		AppRunner.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				frame(a);
				return bubbles(bubble) >= 3;
			}
		});
		// 气泡半径不超过最大半径
		java.lang.reflect.Field max = BubbleView.class.getDeclaredField("maxRadius");
		max.setAccessible(true);
		List<Bubble> list = bubbleList(bubble);
		synchronized (list) {
			for (Bubble b : list) {
				assertTrue(b.getRadius() < max.getFloat(bubble));
			}
		}

		// 关机: 不再冒新气泡, 外环减速后隐藏
		command(a, R.id.deviceBtn, "PP", "00");
		// getStart turns false at once, but the ring is hidden only later, so that part is
		// awaited.
		assertFalse(bubble.getStart());
		untilShown(a, R.id.outer_ring_view, View.GONE);

		// 关掉页面: 刷新气泡的线程也结束
		AppRunner.closeAll();
		// Waits for every thread whose stack includes a FootTubAcitivity nested or anonymous class
		// (a $ after the class name) to finish after closing.
		AppRunner.untilThreadsEnd(new Predicate<Thread>() {
			public boolean test(Thread t) {
				for (StackTraceElement e : t.getStackTrace()) {
					if (e.getClassName().startsWith(FootTubAcitivity.class.getName() + "$")) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
