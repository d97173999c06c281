/*
 * Checks that each screen reaches resumed when opened directly with the extras its caller would
 * pass. Each table row holds a class followed by key/value pairs. The loop builds an intent from
 * each row, sets the screen up, waits 200 ms and checks the lifecycle stage. For the main screen
 * it also switches to the device tab. Each screen is destroyed before the next one opens.
 */
package com.brilavel.smartknorns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.activity.*;
import com.brilavel.smartknorns.activity.AirCleaner.AirCleanerActivity;
import com.brilavel.smartknorns.activity.AirCleaner.AirTimingActivity;
import com.brilavel.smartknorns.activity.footTub.FootTubAcitivity;
import com.brilavel.smartknorns.commonutil.CommonMap;
import com.brilavel.smartknorns.fragment.DeviceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandIn;

/** 每个页面用调用方给的 Intent 打开, 都到达 resumed */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void everyScreenOpensFromItsCallersIntent() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String k2 = "28-d9-8a-00-55-02", air = "28-d9-8a-00-55-55", tub = "28-d9-8a-00-55-56";
		String pwd = CommonMap.DEVICEDEFAULTPASSWORD;
		AppRunner.seed(ctx, new Object[] { k2, "K2", 2 }, new Object[] { air, "空气净化器", 55 },
				new Object[] { tub, "足浴盆", 56 });
		StandIn.start();
		// Rows list key/value pairs after the class, so the values sit at odd offsets and the keys
		// at even ones from 1.
		Object[][] screens = {
				{ MainActivity.class },
				{ SplashActivity.class },
				{ PovosDetailActivity.class, "mac", k2, "isOpen", "close", "isDirect", false, "pwd", pwd },
				{ AirCleanerActivity.class, "mac", air, "isOpen", "close", "isDirect", false, "pwd", pwd },
				{ AirTimingActivity.class, "mac", air, "pwd", pwd, "isTiming", false, "timingTime", 0, "isDirect", false },
				{ FootTubAcitivity.class, "mac", tub, "isOpen", "close", "isDirect", false, "pwd", pwd },
				{ BodyInductionActivity.class, "pwd", pwd, "isDirect", 0, "mac", k2, "controlId", "0" },
				{ DeviceDetailInfoActivity.class, "hardV", "HW1.0", "softV", "SW_VER6.0.1-20160101", "mac", k2, "pwd", pwd,
						"ddinfo_name", "K2", "isDirect", false },
				{ UpdateTitleActivity.class, "name", "K2", "title", k2, "type", "deviceInfo" },
				{ ConstantHumiditySettingActivity.class, "isEnable", true, "lastSetValue", 45, "deviceMac", k2, "devicePwd",
						pwd, "phoneMac", "02-00-00-00-00-01" },
				{ AddNewDeviceActivity.class },
				{ AddDeviceAuthActivity.class, "devicemac", k2 },
				{ ConfigHelpActivity.class, "devicetype", "mini" },
				{ ConfigHelp2Activity.class, "devicetype", "mini" },
				{ SpeechSetActivity.class },
				{ TestActivity.class },
				{ YgTestActivity.class, "mac", k2 } };
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) s[0];
			Intent intent = new Intent(ctx, cls);
			// The value's type picks the putExtra overload: String, Boolean, and otherwise
			// Integer. Any other type throws ClassCastException, and BodyInductionActivity gets
			// isDirect as the int 0 where the others get a boolean.
			for (int i = 1; i < s.length; i += 2) {
				Object v = s[i + 1];
				if (v instanceof String) {
					intent.putExtra((String) s[i], (String) v);
				} else if (v instanceof Boolean) {
					intent.putExtra((String) s[i], (Boolean) v);
				} else {
					intent.putExtra((String) s[i], (Integer) v);
				}
			}
			// setup takes the activity through create, start and resume in one call.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			// 200 ms lets the screen's posted startup work run before its stage is read.
			AppRunner.step(200);
			// The class name is the assertion message, so a failure names the screen.
			assertEquals(cls.getSimpleName(), Stage.RESUMED,
					ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(c.get()));
			if (c.get() instanceof MainActivity) {
				// 主界面: 首页之后点第二个标签
				c.get().findViewById(R.id.tab_device).performClick();
				// 300 ms lets the fragment transaction commit and the new tab resume.
				AppRunner.step(300);
				Fragment tab = ((MainActivity) c.get()).getSupportFragmentManager().findFragmentById(R.id.main_content);
				assertTrue(tab instanceof DeviceFragment && tab.isResumed());
			}
			// 关掉再开下一个, 它的回复不再送到别的页面
			c.pause().stop().destroy();
		}
	}
}
