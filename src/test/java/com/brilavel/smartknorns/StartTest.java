package com.brilavel.smartknorns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.brilavel.smartknorns.activity.LoginOrRegistActivity;
import com.brilavel.smartknorns.commonutil.DateUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.database.dao.UpdateAppDao;
import com.brilavel.smartknorns.database.model.DeviceModel;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.Devices;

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
		LocalInfoUtil.saveValue(ctx, "advertiseCount", DateUtil.getNowDate("yyyy-MM-dd"), 1);
		assertTrue(AppRunner.startFromLauncher(LoginOrRegistActivity.class, 20000) instanceof LoginOrRegistActivity);
	}

	@Test
	public void synchroFriendsCarriesPhoneMacAndStoredDevices() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		FinalDb db = FinalDb.create(ctx);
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
