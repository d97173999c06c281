/*
 * Robolectric tests for the screens reached from a device's detail page: the constant-humidity
 * setting, the device-info page with its versions, USB or blue-light switch and firmware upgrade,
 * and the rename page. Each test opens a home tile with openTile and moves to the next activity
 * with AppRunner.follow. It then acts on views and checks both the UI and the state that Devices
 * holds for that MAC. The tests share the helpers deviceInfo, checked, message and confirmUpgrade,
 * and use PovosDetailActivityTest.Until to wait for a value read by actual(). close runs after
 * every test so that one test's activities do not carry into the next.
 */
package com.brilavel.smartknorns.activity;

import static com.brilavel.smartknorns.AppRunner.openTile;
import static com.brilavel.smartknorns.AppRunner.text;
import static com.brilavel.smartknorns.activity.PovosDetailActivityTest.MAC;
import static com.brilavel.smartknorns.activity.PovosDetailActivityTest.NAME;
import static com.brilavel.smartknorns.activity.PovosDetailActivityTest.more;
import static com.brilavel.smartknorns.activity.PovosDetailActivityTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.AppRunner;
import com.brilavel.smartknorns.commonutil.CommonMap;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.model.LinkageModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Devices;
import standin.StandIn;

/** 详情页打开的页面: 恒湿设置, 设备信息 (版本, USB/蓝灯, 固件升级), 改名 */
@RunWith(RobolectricTestRunner.class)
public class PovosScreensTest {

	/** 首页 -> 详情页 -> "更多" -> 设备信息 */
	static Activity deviceInfo(String mac, String name, int ver, String... kv) throws Exception {
		// openTile takes the device version and extra key/value pairs, such as "usb","open", which
		// set the state the info page later shows as its switch.
		Activity a = openTile(mac, name, ver, kv);
		// The update entry in the More menu leads to the device-info page, and 3000 is the wait
		// limit passed to follow.
		more(a).findViewById(R.id.scene_control_menu_update).performClick();
		return AppRunner.follow(a, 3000);
	}

	/**
	 * Wraps the switch state so that a test can wait for the device's reply to flip it, instead of
	 * reading it only once.
	 */
	static PovosDetailActivityTest.Until checked(final Activity d) {
		return new PovosDetailActivityTest.Until() {
			Object actual() {
				return ((SwitchButton) d.findViewById(R.id.ddinfo_set_btn)).getChecked();
			}
		};
	}

	/**
	 * Reads the message through the Robolectric shadow, and throws ClassCastException if the
	 * dialog is not an AlertDialog.
	 */
	static CharSequence message(Dialog d) {
		return shadowOf((AlertDialog) d).getMessage();
	}

	@After
	public void close() {
		AppRunner.closeAll();
	}

	@Test
	public void constantHumiditySettingSetsTheDevice() throws Exception {
		// Version 51 opens the humidifier page; the slider text reaching 40% shows that the status
		// reply has been applied.
		Activity a = openTile(MAC, NAME, 51);
		// 状态回复带来恒湿设置后才能进入
		showing(a, R.id.seekbar_txt).is("40%");
		a.findViewById(R.id.povos_constant_humidity).performClick();
		Activity c = AppRunner.follow(a, 3000);
		// The setting page starts at 50% with the switch off, before any change is made.
		assertEquals("50%", text(c, R.id.humidity_set_value));
		SwitchButton sw = (SwitchButton) c.findViewById(R.id.open_constant_humidity_switch);
		assertFalse(sw.getChecked());
		// Both the switch and the slider value of 65 go into the save, so the device must end with
		// chv 65 and ch open.
		sw.performClick();
		((SeekBar) c.findViewById(R.id.constant_humidity_seekbar)).setProgress(65);
		c.findViewById(R.id.commonheaderrightbtn).performClick();
		AppRunner.untilDevice(MAC, "chv", "65");
		assertEquals("open", Devices.get(MAC, "ch"));
		// Stepping lets the reply be handled, so that the success toast and the finish happen
		// before they are checked.
		AppRunner.step(300);
		assertEquals("恒湿设置成功", ShadowToast.getTextOfLatestToast());
		assertTrue(c.isFinishing());
	}

	@Test
	public void deviceInfoShowsVersionsAndSwitchesUsb() throws Exception {
		// This MAC differs from MAC so that version 2 gets a plug of its own, whose usb state
		// starts open.
		String plug = "28-d9-8a-00-00-02";
		Activity d = deviceInfo(plug, "插座", 2, "usb", "open");
		assertEquals("SW_VER6.0.1", text(d, R.id.ddinfo_softV));
		assertEquals("HW1.0", text(d, R.id.ddinfo_hardV));
		assertEquals(plug, text(d, R.id.ddinfo_mac));
		assertEquals("USB开关", text(d, R.id.ddinfo_set_text));
		checked(d).is(true);
		d.findViewById(R.id.ddinfo_set_btn).performClick();
		// The click shows a waiting dialog, and the loop steps 100 at a time, at most 50 times,
		// until the reply closes it.
		Dialog wait = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 50 && wait.isShowing(); i++) {
			AppRunner.step(100);
		}
		assertEquals("close", Devices.get(plug, "usb"));
		checked(d).is(false);
	}

	/** 断网时蓝灯经局域网切换, 设备的 blueack 回复关掉等待框 */
	@Test
	public void blueLightSwitchesOverTheLanWhenOffline() throws Exception {
		String plug = "28-d9-8a-00-00-04";
		Activity d = deviceInfo(plug, "蓝灯插座", 4, "blue", "open");
		assertEquals("蓝灯状态", text(d, R.id.ddinfo_set_text));
		checked(d).is(true);
		// With the active network set to null, the app sees no connection for the rest of this
		// test.
		shadowOf((ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		d.findViewById(R.id.ddinfo_set_btn).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 50 && wait.isShowing(); i++) {
			AppRunner.step(100);
		}
		assertFalse(wait.isShowing());
		assertEquals("close", Devices.get(plug, "blue"));
		assertFalse(((SwitchButton) d.findViewById(R.id.ddinfo_set_btn)).getChecked());
	}

	/** 检查更新, 等发现新版本 V1.6 的提示, 确认升级 */
	static void confirmUpgrade(Activity d) throws Exception {
		// Clicking update starts the check; the "" + concatenation turns a null message into
		// "null", so polling before the prompt appears does not throw.
		d.findViewById(R.id.update_yc).performClick();
		new PovosDetailActivityTest.Until() {
			Object actual() {
				return "" + message(ShadowDialog.getLatestDialog());
			}
		}.is("发现新版本V1.6，是否升级？");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void firmwareUpgradeFollowsItsProgress() throws Exception {
		// Registers V1.6 for humi8002 before the page opens, so the check finds a version newer
		// than the device's V1.5.
		Devices.firmware("humi8002", "V1.6");
		final Activity d = deviceInfo(MAC, NAME, 51, "soft", "V1.5-1");
		// The page shows soft V1.5-1 as V1.5 and hides the switch row for this device.
		assertEquals("V1.5", text(d, R.id.ddinfo_softV));
		assertEquals(View.GONE, d.findViewById(R.id.ddinfo_set_layout).getVisibility());
		// 版本号短于 6 个字符也能确认
		confirmUpgrade(d);
		AppRunner.step(100);
		// The latest dialog after the confirm is the progress dialog, and shown reads its message
		// so that both stages can be awaited in order.
		final Dialog progress = ShadowDialog.getLatestDialog();
		PovosDetailActivityTest.Until shown = new PovosDetailActivityTest.Until() {
			Object actual() {
				return "" + message(progress);
			}
		};
		shown.is("已完成50%");
		shown.is("设备重启中...");
		// After the restart the device holds V1.6-1: the new version with the same suffix.
		assertEquals("V1.6-1", Devices.get(MAC, "soft"));
		// 轮询已停, 之后到来的消息不再把它排进已取消的 Timer
		d.sendBroadcast(new Intent(CommonMap.BASEBROADCASTNAME).putExtra("msgBody",
				"wan_device%28-d9-8a-00-00-09%nopassword%open%rack"));
		AppRunner.step(1500);
		// After 1500 of stepping the message is still the restarting text, so the late broadcast
		// changed nothing.
		assertEquals("设备重启中...", "" + message(progress));
	}

	/** 4 型的升级也带上固件地址, 设备照着进度升到新版本 */
	@Test
	public void versionFourUpgradeSendsItsFirmwareAddress() throws Exception {
		// The firmware is registered under humi for the version 4 device and cleared at the end,
		// so other tests do not find a newer humi version.
		Devices.firmware("humi", "V1.6");
		Activity d = deviceInfo(MAC, NAME, 4, "soft", "V1.5-1");
		confirmUpgrade(d);
		AppRunner.untilDevice(MAC, "soft", "V1.6-1");
		Devices.firmware("humi", null);
	}

	/**
	 * Opens the rename activity directly with the type, id and title extras, types the name and
	 * clicks OK; callers use isFinishing to tell whether the save was accepted.
	 */
	static Activity rename(String type, int id, String title, String name) {
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putInt("id", id);
		b.putString("title", title);
		Activity u = Robolectric.buildActivity(UpdateTitleActivity.class, new Intent().putExtras(b)).setup().get();
		((EditText) u.findViewById(R.id.update_title_edit)).setText(name);
		u.findViewById(R.id.update_title_ok).performClick();
		return u;
	}

	/** 场景、遥控器、插件的改名页由其他页面打开, 这里用它们给的 intent */
	@Test
	public void updateTitleRenamesSceneRemoteAndPlugIn() throws Exception {
		// The server is started so that the confirmation the scene rename waits for can arrive.
		StandIn.start();
		FinalDb db = FinalDb.create(RuntimeEnvironment.getApplication());
		SceneModel scene = new SceneModel();
		scene.setSceneName("回家");
		db.save(scene);
		// This linkage, tied to the scene and with needPush y, is what makes the scene rename wait
		// for the server.
		LinkageModel link = new LinkageModel();
		link.setSceneId("" + scene.getId());
		link.setLinkageNum("7");
		link.setNeedPush("y");
		db.save(link);
		RemoteControlModel rc = new RemoteControlModel();
		rc.setName("电视");
		db.save(rc);
		// The tile points to the remote through relatedid, so renaming the remote must also change
		// this tile's title.
		ShortCutModel rcTile = new ShortCutModel();
		rcTile.setShortcutType("tvRemoteControl");
		rcTile.setRelatedid(rc.getId());
		db.save(rcTile);
		// The tp_module tile is found by the device MAC, which rename passes as the title extra
		// for tp_plugs.
		ShortCutModel tp = new ShortCutModel();
		tp.setShortcutType("tp_module");
		tp.setDeviceMac(MAC);
		db.save(tp);

		// 场景有联动推送: 等服务器确认后才关闭
		final Activity u = rename("sceneInfo", scene.getId(), null, "离家");
		// Straight after OK the page is still open, because it is waiting for the server's answer.
		assertFalse(u.isFinishing());
		new PovosDetailActivityTest.Until() {
			Object actual() {
				return u.isFinishing();
			}
		}.is(true);
		assertEquals("离家", db.findById(scene.getId(), SceneModel.class).getSceneName());

		assertTrue(rename("remoteControl", rc.getId(), null, "客厅电视").isFinishing());
		assertEquals("客厅电视", db.findById(rc.getId(), RemoteControlModel.class).getName());
		assertEquals("客厅电视", db.findById(rcTile.getId(), ShortCutModel.class).getTitle());

		// 名字超过 6 个字不保存
		assertFalse(rename("tp_plugs", 0, MAC, "卧室的环境监测器").isFinishing());
		assertEquals("请输入小于六个字", ShadowToast.getTextOfLatestToast());
		assertTrue(rename("tp_plugs", 0, MAC, "卧室").isFinishing());
		assertEquals("卧室", db.findById(tp.getId(), ShortCutModel.class).getTitle());
	}
}
