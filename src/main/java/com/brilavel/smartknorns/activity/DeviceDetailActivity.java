/*
 * An activity with no behavior of its own that serves as a process-wide holder: timeList starts as
 * an empty array and timeLength starts at zero.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;

/**
 * 设备详情: 保存最近一次查询到的定时列表, 供定时页面使用.
 */
public class DeviceDetailActivity extends Activity {
	public static String[] timeList = new String[0];
	public static int timeLength;
}
