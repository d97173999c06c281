package com.brilavel.smartknorns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brilavel.smartknorns.activity.LoadingActivity;
import com.brilavel.smartknorns.activity.LoginOrRegistActivity;
import com.brilavel.smartknorns.activity.SplashActivity;
import com.brilavel.smartknorns.commonutil.DateUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.database.dao.UpdateAppDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.UpdateAppModel;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.Devices;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void close() {
		AppRunner.closeAll();
	}

	@Test
	public void launcherReachesMainAndStoresTheAdReply() throws Exception {
		Activity main = AppRunner.startFromLauncher(MainActivity.class, 20000);
		assertTrue(main instanceof MainActivity);
		// 替身广告服务的 maxcount 是请求里 macs 的个数
		assertEquals("1", UpdateAppDao.getUpdateAppModel(main).getMaxcount());
		// 广告页记下今天的一次展示
		assertEquals(1, LocalInfoUtil.getIntValueFromSP(main, "advertiseCount", DateUtil.getNowDate("yyyy-MM-dd")));
	}

	@Test
	public void launcherGoesToLoginOnceTodaysAdsAreShown() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// A count of 1 for today means the day's ads have already been shown, so the launcher ends
		// on login.
		LocalInfoUtil.saveValue(ctx, "advertiseCount", DateUtil.getNowDate("yyyy-MM-dd"), 1);
		assertTrue(AppRunner.startFromLauncher(LoginOrRegistActivity.class, 20000) instanceof LoginOrRegistActivity);
	}

	/**
	 * 广告回复迟到: 替身的 HTTP 服务一次只答一个请求, 先用一个没发完的请求占住它, 关掉才放行.
	 * 启动页打开后立即走过 2 秒的检查, 真实时间 2.1 秒时计时器到点.
	 */
	static Activity splashWithAdReplyHeld(Socket held) throws Exception {
		held.getOutputStream().write("POST /AdvertiseServer/ HTTP/1.1\r\n".getBytes());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Moves only the looper clock by 2000 ms, with no real time passing, so the 2-second check
		// runs before any ad reply exists.
		shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
		AppRunner.step(500);
		return splash;
	}

	@Test
	public void adReplyAfterTheCheckStillOpensTheAdPage() throws Exception {
		StandIn.start();
		try (Socket held = new Socket("127.0.0.1", 8081)) {
			Activity splash = splashWithAdReplyHeld(held);
			// 第一次启动, 检查时还没有广告配置; 回复在计时器到点前到达
			held.close();
			AppRunner.step(2500);
			Intent next = shadowOf(splash).getNextStartedActivity();
			// A null intent is compared as null, so the failure shows what opened instead of
			// throwing NullPointerException.
			assertEquals(LoadingActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
		}
	}

	@Test
	public void todaysAdsShownBeforeTheAdReplyOpensOnlyLogin() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		UpdateAppModel m = new UpdateAppModel();
		m.setMaxcount("1");
		// Saves a stored ad config (maxcount 1) and today's count of 1 before the splash opens, so
		// the check already knows today's ads were shown.
		UpdateAppDao.saveUpdateAppModel(ctx, m);
		LocalInfoUtil.saveValue(ctx, "advertiseCount", DateUtil.getNowDate("yyyy-MM-dd"), 1);
		StandIn.start();
		try (Socket held = new Socket("127.0.0.1", 8081)) {
			Activity splash = splashWithAdReplyHeld(held);
			AppRunner.step(2500);
			Intent next = shadowOf(splash).getNextStartedActivity();
			// getNextStartedActivity consumes the started intents in order, so a null on the
			// second call proves exactly one screen was started.
			assertNull("a second screen opened", shadowOf(splash).getNextStartedActivity());
			assertEquals(LoginOrRegistActivity.class.getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void synchroFriendsCarriesPhoneMacAndStoredDevices() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		FinalDb db = FinalDb.create(ctx);
		// Three devices in two mac formats. The colon-separated one is the first-generation device
		// that the sync leaves out.
		for (String mac : new String[] { "28-d9-8a-00-00-01", "00:15:61:00:00:02", "28-d9-8a-00-00-03" }) {
			DeviceModel d = new DeviceModel();
			d.setMac(mac);
			db.save(d);
		}
		AppRunner.startFromLauncher(MainActivity.class, 20000);
		String phone = NetUtil.getMacAddress(ctx).replaceAll(":", "-");
		// 00:15 开头的一代设备不同步
		assertEquals(Arrays.asList("28-d9-8a-00-00-01", "28-d9-8a-00-00-03"), Devices.friendsOf(phone));
	}
}
