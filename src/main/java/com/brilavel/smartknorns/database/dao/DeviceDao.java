/*
 * Static helpers over the device table, each opening FinalDb for the given context: lookups by id,
 * MAC or version, whole-row update, and delete by MAC. updateDeviceFlagByDeviceId reads the row by
 * id and writes it back, so an unknown id does nothing.
 */
package com.brilavel.smartknorns.database.dao;

import java.util.List;

import net.tsz.afinal.FinalDb;

import android.content.Context;

import com.brilavel.smartknorns.database.model.DeviceModel;

/** 设备表 */
public class DeviceDao {

	public static List<DeviceModel> getAllDevice(Context context) {
		return FinalDb.create(context).findAll(DeviceModel.class);
	}

	public static List<DeviceModel> getDeviceList(Context context) {
		return getAllDevice(context);
	}

	public static List<DeviceModel> getDeviceByVersion(Context context, int version) {
		// The version is turned into a string to serve as the where-clause argument.
		return FinalDb.create(context).findAllByWhere(DeviceModel.class, "version=?", "" + version);
	}

	/** null if unknown */
	public static DeviceModel getDeviceById(Context context, int id) {
		return FinalDb.create(context).findById(id, DeviceModel.class);
	}

	/** null if unknown */
	public static DeviceModel getDeviceByMac(Context context, String mac) {
		List<DeviceModel> list = FinalDb.create(context).findAllByWhere(DeviceModel.class, "mac=?", mac);
		return list.isEmpty() ? null : list.get(0);
	}

	public static void updateDevice(Context context, DeviceModel model) {
		FinalDb.create(context).update(model);
	}

	public static void updateDeviceFlagByDeviceId(Context context, int id, String flag) {
		DeviceModel model = getDeviceById(context, id);
		if (model != null) {
			model.setFlag(flag);
			updateDevice(context, model);
		}
	}

	public static void deleteDeviceByMac(Context context, String mac) {
		// Removes only device rows; shortcuts, plug-ins and remotes for the MAC are deleted
		// through their own DAOs.
		FinalDb.create(context).deleteByWhere(DeviceModel.class, "mac=?", mac);
	}
}
