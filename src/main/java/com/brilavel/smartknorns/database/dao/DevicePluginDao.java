/*
 * Deletes every plug-in row recorded for a device MAC; ShortcutDao checks these rows to decide
 * whether a plug-in shortcut is stale.
 */
package com.brilavel.smartknorns.database.dao;

import net.tsz.afinal.FinalDb;

import android.content.Context;

import com.brilavel.smartknorns.database.model.DevicePluginModel;

/** 设备插件表 */
public class DevicePluginDao {

	/** 删除该设备的全部插件 */
	public static void deleteAllByMac(Context context, String mac) {
		FinalDb.create(context).deleteByWhere(DevicePluginModel.class, "mac=?", mac);
	}
}
