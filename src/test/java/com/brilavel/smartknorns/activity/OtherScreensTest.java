/*
 * Covers several smaller screens, each test doing its own setup. Some start at the home screen and
 * walk from screen to screen with follow. Others build one activity directly with Robolectric, and
 * those that talk to a device seed Devices and start StandIn first. Results are checked in views,
 * toasts, dialogs, the local database and the device fields the screens wrote, and waitToast lets
 * asynchronous replies produce their toast.
 */
package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brilavel.smartknorns.AppRunner.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.AppRunner;
import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.database.dao.SpeechDao;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.SpeechModel;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

import standin.Devices;
import standin.StandIn;

/** 添加设备、设备分享、语音名称、两个测试页和行缓存, 对着替身服务器 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	/**
	 * Application context used for the database, stored preferences and system services.
	 */
	Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void addDeviceFromHomeHeaderThroughConfigHelp() throws Exception {
		MainActivity main = AppRunner.openMain();
		main.findViewById(R.id.commonheaderleftbtn).performClick();
		Activity add = AppRunner.follow(main, 2000);
		GridView grid = (GridView) add.findViewById(R.id.gridview);
		// The add grid holds six entries. Entry 4 is clicked as both position and id, and the help
		// screen it leads to names the air purifier.
		assertEquals(6, grid.getCount());
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		// Choosing an entry finishes the add screen before the help screen starts.
		assertTrue(add.isFinishing());
		Activity help = AppRunner.follow(add, 2000);
		assertEquals("确认空气净化器已接入电源", text(help, R.id.mini_config_title));
		// 图片闪烁: 先暗后亮
		AppRunner.step(200);
		assertEquals(R.drawable.config_help_55,
				shadowOf(help.findViewById(R.id.mini_config_light).getBackground()).getCreatedFromResId());
		AppRunner.step(1000);
		assertEquals(R.drawable.config_help_light_55,
				shadowOf(help.findViewById(R.id.mini_config_light).getBackground()).getCreatedFromResId());
		// 没有 Wi-Fi: 先到第二页, 再提示
		help.findViewById(R.id.mini_config_next).performClick();
		Activity help2 = AppRunner.follow(help, 2000);
		assertTrue(help2 instanceof ConfigHelp2Activity);
		// Without Wi-Fi, the second page opens but its button only toasts. After connected Wi-Fi
		// info is set, the same button opens configuration with devicetype air_device.
		help2.findViewById(R.id.alreadyConenction).performClick();
		assertEquals("没有连接WLAN", ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		help2.findViewById(R.id.alreadyConenction).performClick();
		Activity conf = AppRunner.follow(help2, 2000);
		assertTrue(conf instanceof DeviceConfigureNewActivity);
		assertEquals("air_device", conf.getIntent().getStringExtra("devicetype"));
	}

	@Test
	public void addDeviceAuthGrantsKnownUsersOnly() throws Exception {
		String mac = "28-d9-8a-00-66-01";
		// Seeds the device, stores 7 as the signed-in userid, and registers user 42 with a phone
		// number, so only that number can be granted.
		AppRunner.seed(ctx, new Object[] { mac, "K2", 2 });
		LocalInfoUtil.saveValue(ctx, "userinfo", "userid", "7");
		Devices.user("42", "13800000000");
		StandIn.start();
		AddDeviceAuthActivity auth = Robolectric.buildActivity(AddDeviceAuthActivity.class,
				new Intent(ctx, AddDeviceAuthActivity.class).putExtra("devicemac", mac)).setup().get();
		EditText name = (EditText) auth.findViewById(R.id.telephoneText);
		// An unknown name leaves the screen open and the device's auth field empty.
		name.setText("nobody");
		auth.commonheaderrightbtn.performClick();
		waitToast("用户不存在");
		assertFalse(auth.isFinishing());
		assertEquals("", Devices.get(mac, "auth"));
		// The surrounding spaces are kept on purpose; the grant succeeding shows the input is
		// trimmed before the lookup.
		name.setText(" 13800000000 ");
		auth.commonheaderrightbtn.performClick();
		waitToast("授权成功");
		assertTrue(auth.isFinishing());
		assertEquals("42", Devices.get(mac, "auth"));
	}

	@Test
	public void speechSetRenamesTheSpeechOfTheLongPressedScene() throws Exception {
		FinalDb db = FinalDb.create(ctx);
		SpeechModel other = new SpeechModel();
		other.setRelationId("99");
		other.setSpeechName("别的");
		db.save(other);
		SceneModel[] scenes = { new SceneModel(), new SceneModel() };
		scenes[0].setSceneName("回家");
		scenes[1].setSceneName("离家");
		db.save(scenes[0]);
		db.save(scenes[1]);
		Activity speech = Robolectric.buildActivity(SpeechSetActivity.class, new Intent(ctx, SpeechSetActivity.class))
				.setup().get();
		ListView list = (ListView) speech.findViewById(R.id.speech_list);
		// Before any rename, item 1 shows the second scene's name twice.
		assertEquals("离家(离家)", list.getAdapter().getItem(1));
		// Calls the long-press listener directly for position 1, the second scene.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("出门");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.step(50);
		assertEquals("出门(离家)", list.getAdapter().getItem(1));
		// The new name is stored against scene 1's id, while scene 0's speech keeps its scene
		// name.
		assertEquals("出门", SpeechDao.getSpeechByrelationId(ctx, "" + scenes[1].getId()).getSpeechName());
		assertEquals("回家", SpeechDao.getSpeechByrelationId(ctx, "" + scenes[0].getId()).getSpeechName());
	}

	@Test
	public void testScreenLearnsAnRfCode() throws Exception {
		StandIn.start();
		Devices.put("28-d9-8a-00-42-9d", 2, "");
		Devices.set("28-d9-8a-00-42-9d", "plugins", "rf_module");
		Activity test = Robolectric.buildActivity(TestActivity.class, new Intent(ctx, TestActivity.class)).setup().get();
		test.findViewById(R.id.open).performClick();
		PopupWindow wait = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Waits up to 200 steps of 50 for the waiting popup to close.
		for (int i = 0; i < 200 && wait.isShowing(); i++) {
			AppRunner.step(50);
		}
		// 学习 (operate) 之后查询 (check) 到 ok, 等待框关闭, 设备记下学到的码
		assertFalse(wait.isShowing());
		assertEquals(",3035#dsens#on", Devices.get("28-d9-8a-00-42-9d", "codes"));
	}

	@Test
	public void testScreenStopsWaitingWhenClosed() throws Exception {
		StandIn.start();
		Devices.put("28-d9-8a-00-42-9d", 2, "");
		Devices.set("28-d9-8a-00-42-9d", "online", "n");
		ActivityController<TestActivity> c = Robolectric.buildActivity(TestActivity.class,
				new Intent(ctx, TestActivity.class)).setup();
		c.get().findViewById(R.id.open).performClick();
		// Gives sending time to start before the screen is torn down.
		AppRunner.step(500);
		// 设备不回, 用户离开页面: 重发和等待文字的线程随之结束
		c.pause().stop().destroy();
		AppRunner.untilThreadsEnd(new Predicate<Thread>() {
			public boolean test(Thread t) {
				// Only the screen's two nested thread types are awaited.
				return t instanceof TestActivity.sendMessageThread || t instanceof TestActivity.waitTextThread;
			}
		});
	}

	@Test
	public void ygTestSwitchesTheBuzzerOnAndOff() throws Exception {
		String mac = "28-d9-8a-00-66-02";
		AppRunner.seed(ctx, new Object[] { mac, "K2", 2 });
		Devices.set(mac, "plugins", "yg_module");
		StandIn.start();
		Activity yg = Robolectric.buildActivity(YgTestActivity.class, new Intent(ctx, YgTestActivity.class).putExtra("mac", mac))
				.setup().get();
		yg.findViewById(R.id.testButton).performClick();
		// The label flips at once, but the device field changes only after the request arrives,
		// hence the polling.
		assertEquals("关闭测试", text(yg, R.id.testText));
		for (int i = 0; i < 100 && Devices.get(mac, "remind") == null; i++) {
			AppRunner.step(50);
		}
		// Starting the test sets remind to 10; stopping it removes the field, so get returns null.
		assertEquals("10", Devices.get(mac, "remind"));
		yg.findViewById(R.id.testButton).performClick();
		assertEquals("开启测试", text(yg, R.id.testText));
		for (int i = 0; i < 100 && Devices.get(mac, "remind") != null; i++) {
			AppRunner.step(50);
		}
		assertNull(Devices.get(mac, "remind"));
	}

	static void waitToast(String text) throws Exception {
		// Polls up to 100 steps of 50. The final assert then fails with both the expected and the
		// actual toast text if the wait ran out.
		for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			AppRunner.step(50);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}
}
