/*
 * Shuts off the relay of one device when the phone's battery reaches full charge. Each start
 * intent sets the target device, its password, the phone's LAN address and the direct flag. The
 * first start also registers a battery receiver that calls powerOff once the static isProtect flag
 * is set and the level reaches the scale. powerOff sends a close-relay command once and stops the
 * service, and onDestroy unregisters the receiver.
 */
package com.brilavel.smartknorns.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;

/**
 * 充电保护：手机充满电时关闭设备 dev_mac 的电源（同一时间只保护一个设备）
 */
public class ProtectService extends Service {

	/**
	 * Checked on every battery broadcast. powerOff clears it, so one protection session sends at
	 * most one close command.
	 */
	public static boolean isProtect = false;
	/**
	 * Static and overwritten by each start intent, so only the most recently started device is
	 * protected.
	 */
	public static String dev_mac = "";
	/** 界面开启保护时置 true */
	public static boolean isFirst = false;

	private String pwd;
	private String userIp;
	private boolean direct;
	private BroadcastReceiver batteryReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent leaves the fields from the previous start unchanged.
		if (intent != null) {
			dev_mac = intent.getStringExtra("mac");
			pwd = intent.getStringExtra("pwd");
			userIp = intent.getStringExtra("userIp");
			direct = intent.getBooleanExtra("direct", false);
		}
		// The receiver is created once per service instance, so later starts only retarget the
		// device fields and never add a second receiver.
		if (batteryReceiver == null) {
			batteryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent i) {
					// With the extras missing, the defaults (level 0, scale 100) never count as
					// full. Level 100 of scale 100 powers off; 99 of 100 does nothing.
					int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					if (isProtect && level >= scale) {
						powerOff();
					}
				}
			};
			// ACTION_BATTERY_CHANGED is sticky, so the current battery state arrives right after
			// registering. A phone that is already full powers off at once if isProtect is set.
			registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		return START_NOT_STICKY;
	}

	/** 电已充满，关闭设备 */
	private void powerOff() {
		// With a network and not in direct mode, the command goes through Smart2Thread, addressed
		// by the phone's MAC and the device. Otherwise Smart1Thread sends it using the stored LAN
		// address and direct flag.
		if (NetUtil.isNetConnect() && !direct) {
			String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
			new Smart2Thread("wan_phone%" + phoneMac + "%" + pwd + "%close%relay", dev_mac + "@device-hub.example",
					this, phoneMac, null, null, "", null).start();
		} else {
			new Smart1Thread("wan_phone%" + dev_mac + "%" + pwd + "%close%relay", "", "", null, 45398, direct, this, userIp).start();
		}
		// The flag is cleared before stopSelf, so battery broadcasts that arrive before the
		// receiver is unregistered do nothing.
		isProtect = false;
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// The null check covers a destroy that comes without any onStartCommand having created the
		// receiver.
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}
		super.onDestroy();
	}
}
