/*
 * Base class for activities: it registers a broadcast receiver and an EventBus subscription in
 * onCreate and releases both in onDestroy, so subclasses get doReceive and XmppConnectionEvent
 * calls for the whole lifetime, even while stopped. After the subclass's onCreate has set the
 * layout, onPostCreate shows an alternative header on devices whose Build.DEVICE starts with HM
 * and calls initHongMiHeader. initCommonHeader caches the shared header views.
 */
package com.brilavel.smartknorns.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.view.View;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.commonutil.CommonMap;
import com.brilavel.smartknorns.event.XmppConnectionEvent;

import de.greenrobot.event.EventBus;

/**
 * 所有页面的基类: 公共头部, 广播(msgBody)和 Xmpp 事件的分发.
 */
public abstract class SuperBaseActivity extends Activity {

	public TextView commonheadertitle;
	public Button commonheaderleftbtn;
	public Button commonheaderrightbtn;
	public View commen_top_bar;

	private BroadcastReceiver baseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doReceive(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(baseReceiver, new IntentFilter(CommonMap.BASEBROADCASTNAME));
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// 红米手机用自己的头部
		if (Build.DEVICE.startsWith("HM")) {
			// This runs in onPostCreate, after the subclass has called setContentView, so the
			// header view can be found; a layout without the view is tolerated, but
			// initHongMiHeader is still called.
			View hm = findViewById(R.id.hongmi_header);
			if (hm != null) {
				hm.setVisibility(View.VISIBLE);
			}
			initHongMiHeader();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(baseReceiver);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/** EventBus 在主线程回调 */
	public void onEventMainThread(XmppConnectionEvent event) {
		XmppConnectionEvent(event);
	}

	/** 在 setContentView 之后调用 */
	public void initCommonHeader() {
		commonheadertitle = (TextView) findViewById(R.id.commonheadertitle);
		commonheaderleftbtn = (Button) findViewById(R.id.commonheaderleftbtn);
		commonheaderrightbtn = (Button) findViewById(R.id.commonheaderrightbtn);
		commen_top_bar = findViewById(R.id.commen_top_bar);
	}

	public void initCommonHeader(String title) {
		initCommonHeader();
		// The layout must contain commonheadertitle, or the field is null at this point.
		commonheadertitle.setText(title);
	}

	/** initHeader 子类必须实现 */
	public abstract void initHongMiHeader();

	/** 广播监听器 子类必须实现 */
	public abstract void doReceive(Intent intent);

	/** Xmpp连接状态事件 子类必须实现 */
	public abstract void XmppConnectionEvent(XmppConnectionEvent event);
}
