package com.brilavel.smartknorns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;

import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;

import de.greenrobot.event.EventBus;

import net.tsz.afinal.FinalDb;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.Devices;
import standin.StandIn;

/**
 * 以应用自己的方式启动：从清单里的启动页开始，跟随每个 startActivity，直到到达 target。
 * Robolectric 的主线程时钟与真实时间一起前进，后台线程（网络、定时器）照常运行。
 */
public class AppRunner {

	/**
	 * Follows only the activity opened last. If that screen starts nothing, the loop keeps polling
	 * until the timeout and then fails, naming the screen it got stuck on.
	 */
	public static Activity startFromLauncher(Class<? extends Activity> target, long timeoutMs) throws Exception {
		StandIn.start();
		closeAll();
		// Takes the launcher intent from the manifest, so the walk begins on the same screen the
		// app starts from.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity current = open(intent);
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (target.isInstance(current)) {
				// An extra 300 ms lets the target finish the work it posts right after setup
				// before the caller inspects it.
				step(300);
				return current;
			}
			// Each 50 ms poll gives the current screen time to call startActivity. The shadow then
			// hands back the intents it started, one at a time.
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
		// Each device is an {mac, name, version} array, and the version must be an Integer or the
		// cast throws. Shortcut orderNo counts 0, 1, 2..., so tiles appear in argument order.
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
			// The device id is read only after db.save, so it is the stored row's id that links
			// the shortcut.
			sc.setRelatedid(dm.getId());
			sc.setDeviceMac(dm.getMac());
			sc.setDeviceTitle(dm.getName());
			sc.setOrderNo(order++);
			db.save(sc);
			Devices.put(dm.getMac(), dm.getVersion(), dm.getPassword());
		}
	}

	/** 用户的设备 {mac, 名称, 型号}; 替身设备的状态按 kv 设好后, 从首页宫格点开它 */
	public static Activity openTile(String mac, String name, int ver, String... kv) throws Exception {
		// kv holds key/value pairs that are applied before the main screen opens. For example,
		// {"SS","21","WM","32"} sets SS=21 and WM=32, so the first status reply already shows
		// them. An odd-length kv throws ArrayIndexOutOfBoundsException.
		seed(RuntimeEnvironment.getApplication(), new Object[] { mac, name, ver });
		for (int i = 0; i < kv.length; i += 2) {
			Devices.set(mac, kv[i], kv[i + 1]);
		}
		MainActivity main = openMain();
		tapTile(main, name);
		return follow(main, 15000);
	}

	/** 直接打开主界面（已登录的用户再次进入时的样子） */
	public static MainActivity openMain() throws Exception {
		StandIn.start();
		closeAll();
		// keep() records the controller so closeAll destroys this activity later.
		MainActivity main = keep(Robolectric.buildActivity(MainActivity.class)).setup().get();
		step(300);
		return main;
	}

	/** 在首页宫格里点击标题为 title 的快捷方式 */
	public static void tapTile(Activity main, String title) {
		GridView grid = (GridView) main.findViewById(R.id.indexgridview);
		// Searches only the tiles currently laid out as grid children, so a tile outside the
		// visible rows gives "no tile".
		for (int i = 0; i < grid.getChildCount(); i++) {
			View tile = grid.getChildAt(i);
			if (title.equals(((TextView) tile.findViewById(R.id.item_text)).getText().toString())) {
				grid.performItemClick(tile, i, grid.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no tile " + title);
	}

	/** 等待 from 打开下一个页面，并以同一个 Intent 打开它 */
	public static Activity follow(Activity from, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			step(50);
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null) {
				return open(next);
			}
		}
		throw new AssertionError(from.getClass().getSimpleName() + " opened nothing");
	}

	/** 一步步前进 (每步 100 毫秒), 直到 done 成立; 8 秒内不成立则失败 */
	public static void until(Callable<Boolean> done) throws Exception {
		// done is checked before the first step, so a condition that already holds returns at
		// once. The 8 s limit is real time, counted in 100 ms steps.
		long end = System.currentTimeMillis() + 8000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			step(100);
		}
	}

	/** 等到 running 认出的线程都已结束 (页面关掉后, 它开的线程应随之停下) */
	public static void untilThreadsEnd(final Predicate<Thread> running) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Scans every live thread in the JVM, so running must pick out only the threads of
				// the page under test.
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (running.test(t)) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** 等替身设备 mac 的 key 变成 value */
	public static void untilDevice(final String mac, final String key, final String value) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(Devices.get(mac, key));
			}
		});
	}

	/** 等 a 上 id 的图标变成 res */
	public static void untilIcon(final Activity a, final int id, final int res) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return icon(a, id) == res;
			}
		});
	}

	/** 等一个提示框出现 */
	public static AlertDialog dialog(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			step(100);
			if (ShadowAlertDialog.getLatestAlertDialog() != null) {
				return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		throw new AssertionError("no dialog");
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 文字上方图标的资源 id */
	public static int icon(Activity a, int id) {
		// getCompoundDrawables returns left, top, right and bottom, so index 1 is the icon above
		// the text. The shadow reports the resource id it was created from.
		return shadowOf(((TextView) a.findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId();
	}

	/** 真实时间与主线程时钟各前进 ms 毫秒 */
	public static void step(long ms) throws InterruptedException {
		// Sleeping lets network and timer threads run in real time. Idling the paused main looper
		// for the same span then fires posts whose delay has passed.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		// Needs an explicit component in the intent, because the class is loaded from its name.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return keep(Robolectric.buildActivity(cls, intent)).setup().get();
	}

	/**
	 * Holds controllers in the order they were opened, so closeAll can destroy them newest first.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	private static <T extends Activity> ActivityController<T> keep(ActivityController<T> c) {
		opened.add(c);
		return c;
	}

	/**
	 * 关掉打开过的页面 (后开的先关), 它们的定时器、轮询和监听随之停止; 在 @After 里调用.
	 * 打开主界面前也会调用: 以前的测试留下的页面走不完生命周期, 至少不再收 Xmpp 事件.
	 */
	public static void closeAll() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			try {
				// One controller whose lifecycle throws does not stop the others, because the
				// catch handles each item.
				opened.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				Activity a = opened.get(i).get();
				// Fallback for a page whose lifecycle cannot finish. Unregistering it and its
				// support fragments from EventBus stops them from handling later events.
				EventBus.getDefault().unregister(a);
				if (a instanceof FragmentActivity) {
					for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
						EventBus.getDefault().unregister(f);
					}
				}
			}
		}
		opened.clear();
	}

	/** 用户离开 a 又回来 (例如打开下一页后返回): a 先 pause 再 resume */
	public static void comeBack(Activity a) {
		for (ActivityController<?> c : opened) {
			if (c.get() == a) {
				// Runs pause and then resume on every controller holding a, so resume-time code
				// such as polling restarts.
				c.pause().resume();
			}
		}
	}
}
