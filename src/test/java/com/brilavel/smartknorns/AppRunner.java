package com.brilavel.smartknorns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;

import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;

import net.tsz.afinal.FinalDb;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import standin.Devices;
import standin.StandIn;

/**
 * 以应用自己的方式启动：从清单里的启动页开始，跟随每个 startActivity，直到到达 target。
 * Robolectric 的主线程时钟与真实时间一起前进，后台线程（网络、定时器）照常运行。
 */
public class AppRunner {

	public static Activity startFromLauncher(Class<? extends Activity> target, long timeoutMs) throws Exception {
		StandIn.start();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity current = open(intent);
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (target.isInstance(current)) {
				step(300);
				return current;
			}
			step(50);
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null) {
				current = open(next);
			}
		}
		throw new AssertionError("did not reach " + target.getSimpleName() + ", stayed on " + current.getClass().getSimpleName());
	}

	/**
	 * 用户的设备（输入数据）：每个 {mac, 名称, 型号} 存入应用数据库，在首页有一个快捷方式，
	 * 并在替身服务器登记为同一台设备，局域网地址为本机。
	 */
	public static void seed(Context ctx, Object[]... devices) {
		FinalDb db = FinalDb.create(ctx);
		int order = 0;
		for (Object[] d : devices) {
			DeviceModel dm = new DeviceModel();
			dm.setMac((String) d[0]);
			dm.setName((String) d[1]);
			dm.setVersion((Integer) d[2]);
			dm.setIp("127.0.0.1");
			db.save(dm);
			ShortCutModel sc = new ShortCutModel();
			sc.setTitle(dm.getName());
			sc.setIcon(DataUtil.getIcon(dm.getVersion()));
			sc.setShortcutType("device");
			sc.setRelatedid(dm.getId());
			sc.setDeviceMac(dm.getMac());
			sc.setDeviceTitle(dm.getName());
			sc.setOrderNo(order++);
			db.save(sc);
			Devices.put(dm.getMac(), dm.getVersion(), dm.getPassword());
		}
	}

	/** 真实时间与主线程时钟各前进 ms 毫秒 */
	public static void step(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
