/*
 * Gives fragments a broadcast receiver and an EventBus subscription that are active only between
 * onStart and onStop. Each intent is passed to doReceive, and each XmppConnectionEvent is passed
 * on the main thread to the abstract XmppConnectionEvent method. Registering in onStart and
 * unregistering in onStop keeps the two calls paired, so a stopped fragment receives nothing.
 */
package com.brilavel.smartknorns.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brilavel.smartknorns.commonutil.CommonMap;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;

import de.greenrobot.event.EventBus;

/**
 * Fragment 基类: 在 onStart 和 onStop 之间接收广播(msgBody)和 Xmpp 事件.
 */
public abstract class BaseFragment extends SuperBaseFragment {

	private BroadcastReceiver baseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doReceive(intent);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		getActivity().registerReceiver(baseReceiver, new IntentFilter(CommonMap.BASEBROADCASTNAME));
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		getActivity().unregisterReceiver(baseReceiver);
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/** EventBus 在主线程回调 */
	public void onEventMainThread(XmppConnectionEvent event) {
		XmppConnectionEvent(event);
	}

	public abstract void doReceive(Intent intent);

	/**
	 * Declared for subclasses; nothing in this class calls it.
	 */
	public abstract void showSwitch(DeviceModel dm);

	public abstract void XmppConnectionEvent(XmppConnectionEvent event);
}
