/*
 * Queries and deletes remote-control rows by id, by MAC, or by MAC together with the port that
 * marks the module kind.
 */
package com.brilavel.smartknorns.database.dao;

import java.util.List;

import net.tsz.afinal.FinalDb;

import android.content.Context;

import com.brilavel.smartknorns.database.model.RemoteControlModel;

/** 遥控器表 */
public class RemoteControlDao {

	public static List<RemoteControlModel> getAll(Context context) {
		return FinalDb.create(context).findAll(RemoteControlModel.class);
	}

	/** flag "ir_module" = port 3031, "rf_module" = port 3035 */
	public static List<RemoteControlModel> getListByMacAndFlag(Context context, String mac, String flag) {
		// Any flag other than "rf_module", including null or "ir_module", maps to 3031; so
		// "rf_module" queries port 3035 and "xx_module" queries 3031.
		String port = "rf_module".equals(flag) ? "3035" : "3031";
		return FinalDb.create(context).findAllByWhere(RemoteControlModel.class, "mac=? and port=?", mac, port);
	}

	/** null if unknown */
	public static RemoteControlModel getControlById(Context context, int id) {
		return FinalDb.create(context).findById(id, RemoteControlModel.class);
	}

	public static void deleteById(Context context, int id) {
		FinalDb.create(context).deleteById(RemoteControlModel.class, id);
	}

	public static void deleteByMac(Context context, String mac) {
		// Removes every remote learnt on that device, whatever its port.
		FinalDb.create(context).deleteByWhere(RemoteControlModel.class, "mac=?", mac);
	}
}
