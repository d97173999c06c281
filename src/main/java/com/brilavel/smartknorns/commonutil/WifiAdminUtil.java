package com.brilavel.smartknorns.commonutil;

import android.content.Context;

/**
 * DataUtil 用来读当前 SSID (getSSID)，同 WifiAdmin
 */
public class WifiAdminUtil extends WifiAdmin {

	public WifiAdminUtil(Context context) {
		super(context);
	}
}
