/*
 * Lists scenes and keeps the device names stored in scene entries in step with the device table.
 */
package com.brilavel.smartknorns.database.dao;

import java.util.List;

import net.tsz.afinal.FinalDb;

import android.content.Context;

import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneModel;

/** 场景表 */
public class SceneDao {

	public static List<SceneModel> getAllScene(Context context) {
		return FinalDb.create(context).findAll(SceneModel.class);
	}

	/** 设备改名后, 场景中该设备的名称随设备表更新 */
	public static void updateSceneDetail(Context context, String mac) {
		DeviceModel device = DeviceDao.getDeviceByMac(context, mac);
		// An unknown MAC leaves the scene entries untouched; otherwise every entry with that MAC
		// gets the device's current name, one update per row.
		if (device == null) {
			return;
		}
		FinalDb db = FinalDb.create(context);
		for (SceneDetailModel detail : db.findAllByWhere(SceneDetailModel.class, "mac=?", mac)) {
			detail.setDeviceName(device.getName());
			db.update(detail);
		}
	}
}
