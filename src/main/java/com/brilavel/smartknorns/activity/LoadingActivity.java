/*
 * Adds one to today's counter in the advertiseCount preferences file, keyed by the yyyy-MM-dd
 * date, then opens MainActivity and finishes itself so Back skips this screen. Example: the first
 * launch on a day reads the default 0 and stores 1.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.commonutil.DateUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;

/**
 * 广告加载页：记下今天的展示次数 (SplashActivity 用它与 maxcount 比较)，进入主界面
 */
public class LoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String nowdate = DateUtil.getNowDate("yyyy-MM-dd");
		LocalInfoUtil.saveValue(this, "advertiseCount", nowdate,
				LocalInfoUtil.getIntValueFromSP(this, "advertiseCount", nowdate) + 1);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
