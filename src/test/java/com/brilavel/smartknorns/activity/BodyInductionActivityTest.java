package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.AppRunner;
import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.component.AutoListView;
import com.brilavel.smartknorns.component.SuperBarChatView;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.model.DevicePluginModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.Devices;

/** 人体感应: 从首页的插件快捷方式打开, 对着替身服务器 */
@RunWith(RobolectricTestRunner.class)
public class BodyInductionActivityTest {

	static final String MAC = "28-d9-8a-00-77-01";

	@Test
	public void tileOpensRecordsPushTimerChartAndLinkage() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		AppRunner.seed(ctx, new Object[] { MAC, "K2", 2 });
		// 插件在设备上 (替身的好友清单) 和首页 (插件快捷方式)
		Devices.set(MAC, "plugins", "rt_module");
		Devices.set(MAC, "push", "open");
		// Start#end#weekdays: "0800#2200#1111100" is shown as 08:00-22:00, and its repeat field
		// 1111100 is passed on to the linkage screen.
		Devices.set(MAC, "pushTimer", "0800#2200#1111100");
		// The literal "09:" fixes the hour, so i from 10 to 21 gives 12 events, 09:10:00 through
		// 09:21:00.
		String hour = new SimpleDateFormat("yyyy-MM-dd 09:").format(new Date());
		for (int i = 10; i < 22; i++) {
			Devices.event(MAC, hour + i + ":00");
		}
		FinalDb db = FinalDb.create(ctx);
		DevicePluginModel plugin = new DevicePluginModel();
		plugin.setMac(MAC);
		plugin.setPluginName("rt_module");
		db.save(plugin);
		ShortCutModel sc = new ShortCutModel();
		sc.setTitle("门厅感应");
		sc.setShortcutType("rt_module");
		sc.setDeviceMac(MAC);
		// Order 1 puts the plugin shortcut after the device tile, which seed placed at order 0.
		sc.setOrderNo(1);
		db.save(sc);

		MainActivity main = AppRunner.openMain();
		AppRunner.tapTile(main, "门厅感应");
		BodyInductionActivity body = (BodyInductionActivity) AppRunner.follow(main, 3000);
		AutoListView lstv = (AutoListView) body.findViewById(R.id.lstv);
		SwitchButton push = (SwitchButton) body.findViewById(R.id.body_push_en);
		TextView timer = (TextView) body.findViewById(R.id.body_timer);
		waitFor(lstv, 10);
		AppRunner.step(500);
		assertEquals("门厅感应", AppRunner.text(body, R.id.commonheadertitle));
		// 第一页 10 条, 新的在前
		assertEquals(hour + "21:00", lstv.getAdapter().getItem(1));
		assertTrue(push.getChecked());
		assertEquals("08:00-22:00", timer.getText().toString());
		// 图: 09 点一根柱 (12 次), 08 点没有
		SuperBarChatView bar = (SuperBarChatView) body.findViewById(R.id.body_bar);
		Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
		bar.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// One rect per hour of the day, so rect index = hour. Hour 9 holds all 12 events and hour
		// 8 has zero height.
		assertEquals(24, drawn.getRectPaintHistoryCount());
		assertTrue(drawn.getDrawnRect(9).bottom - drawn.getDrawnRect(9).top > 100);
		assertEquals(drawn.getDrawnRect(8).bottom, drawn.getDrawnRect(8).top, 0);

		// 翻页: 滚到底部加载后 2 条
		for (int i = 0; i < 20 && lstv.getLastVisiblePosition() < lstv.getCount() - 1; i++) {
			lstv.scrollListBy(lstv.getHeight() / 2);
		}
		// An idle scroll state at the bottom triggers loading of the next page.
		lstv.onScrollStateChanged(lstv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(lstv, 12);
		// With the header at position 0, positions 1 to 12 hold all twelve events, and the oldest
		// (09:10:00) is last.
		assertEquals(hour + "10:00", lstv.getAdapter().getItem(12));

		// 下拉刷新: 重新取第一页, 含新记录
		Devices.event(MAC, hour + "59:00");
		for (int i = 0; i < 20 && lstv.getFirstVisiblePosition() > 0; i++) {
			lstv.scrollListBy(-lstv.getHeight() / 2);
		}
		long t = SystemClock.uptimeMillis();
		lstv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The drag from y=10 to y=600 pulls the list down far enough to trigger a refresh.
		lstv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
		lstv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
		AppRunner.step(800);
		waitFor(lstv, 10);
		assertEquals(hour + "59:00", lstv.getAdapter().getItem(1));

		// 推送开关: 关掉
		push.performClick();
		for (int i = 0; i < 60 && !"close".equals(Devices.get(MAC, "push")); i++) {
			AppRunner.step(50);
		}
		AppRunner.step(300);
		assertEquals("close", Devices.get(MAC, "push"));
		assertFalse(push.getChecked());

		// 推送时段 -> 联动设置
		body.findViewById(R.id.body_timer_layout).performClick();
		// The linkage screen gets the type, the formatted period and the weekday string from the
		// stored push period.
		Intent next = shadowOf(body).getNextStartedActivity();
		assertEquals(SceneLinkageSetActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("body", next.getStringExtra("type"));
		assertEquals("08:00-22:00", next.getStringExtra("bodyTimer"));
		assertEquals("1111100", next.getStringExtra("repeat"));
	}

	/** 等列表 (不计头尾) 有 n 条 */
	static void waitFor(AutoListView lstv, int n) throws Exception {
		// Polls up to 100 × 50 ms = 5 s. The final assertion reports the actual count if the
		// target is never reached.
		for (int i = 0; i < 100 && lstv.getAdapter().getCount() - 2 != n; i++) {
			AppRunner.step(50);
		}
		assertEquals(n, lstv.getAdapter().getCount() - 2);
	}
}
