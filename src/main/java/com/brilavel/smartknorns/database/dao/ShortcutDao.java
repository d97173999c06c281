/*
 * Manages the home-screen shortcut table, where shortcutType decides what relatedid and deviceMac
 * point to. Queries combine three where fragments (device, remote, plug-in) with a MAC or id
 * argument and go through find or first, which return all matches, or the first match or null.
 * Updates load rows, change isOn or isOnline in memory and write each row back one at a time.
 * deleteErrShortcut cross-checks every shortcut against the device, remote and plug-in tables and
 * removes those whose target is gone.
 */
package com.brilavel.smartknorns.database.dao;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import android.content.Context;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.database.model.DevicePluginModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;

/**
 * 首页快捷方式表. shortcutType: "device" (relatedid = DeviceModel id), "xxRemoteControl"
 * (relatedid = RemoteControlModel id), a plug-in name "xx_module" (deviceMac = its device), "ikair", "plc".
 */
public class ShortcutDao {

	private static final String DEVICE = "shortcutType='device'";
	/**
	 * A suffix match through LIKE, covering every type that ends in RemoteControl.
	 */
	private static final String REMOTE = "shortcutType like '%RemoteControl'";
	/**
	 * The underscore is escaped because LIKE treats a bare _ as any single character; without the
	 * escape a type such as "irXmodule" would also match, and with it only types ending in the
	 * literal text "_module" do.
	 */
	private static final String PLUGIN = "shortcutType like '%\\_module' escape '\\'";

	private static List<ShortCutModel> find(Context context, String where, String... args) {
		return FinalDb.create(context).findAllByWhere(ShortCutModel.class, where, args);
	}

	/**
	 * Returns null when nothing matches, and the first row as the database gives it when several
	 * match.
	 */
	private static ShortCutModel first(Context context, String where, String... args) {
		List<ShortCutModel> list = find(context, where, args);
		return list.isEmpty() ? null : list.get(0);
	}

	/** 按 orderNo 排序 */
	public static List<ShortCutModel> getAllShortcut(Context context) {
		return FinalDb.create(context).findAll(ShortCutModel.class, "orderNo");
	}

	public static int getShortcutCount(Context context) {
		// Counts by loading every row; addIkairShortcut uses this count as the next orderNo.
		return FinalDb.create(context).findAll(ShortCutModel.class).size();
	}

	public static ShortCutModel getShortcutModelById(Context context, int id) {
		return FinalDb.create(context).findById(id, ShortCutModel.class);
	}

	public static void updateShortcut(Context context, ShortCutModel model) {
		FinalDb.create(context).update(model);
	}

	public static void deleteShortcut(Context context, int id) {
		FinalDb.create(context).deleteById(ShortCutModel.class, id);
	}

	/** 设备的快捷方式, 没有则 null */
	public static ShortCutModel getDeviceShortcut(Context context, String mac) {
		return first(context, DEVICE + " and deviceMac=?", mac);
	}

	public static ShortCutModel getShortcutByDeviceid(Context context, int deviceId) {
		return first(context, DEVICE + " and relatedid=?", "" + deviceId);
	}

	public static int getShortcutCountByDeviceid(Context context, int deviceId) {
		return find(context, DEVICE + " and relatedid=?", "" + deviceId).size();
	}

	public static List<ShortCutModel> getDeviceAll(Context context) {
		return find(context, DEVICE);
	}

	public static List<ShortCutModel> getShortDeviceList(Context context) {
		return getDeviceAll(context);
	}

	/** the device's state on its shortcut */
	public static void updateShortcutByDeviceMac(Context context, String mac, String state, int isOnline) {
		// Only the first device shortcut with this MAC is updated; when there is none, the call
		// does nothing.
		ShortCutModel model = getDeviceShortcut(context, mac);
		if (model != null) {
			model.setIsOn(state);
			model.setIsOnline(isOnline);
			updateShortcut(context, model);
		}
	}

	public static void deleteShortcutByDevicemac(Context context, String mac) {
		// Matches on deviceMac alone, so the device, plug-in and remote shortcuts of that device
		// are all removed.
		FinalDb.create(context).deleteByWhere(ShortCutModel.class, "deviceMac=?", mac);
	}

	/** 删除该设备的插件快捷方式 */
	public static void deletePluginByDeviceMac(Context context, String mac) {
		FinalDb.create(context).deleteByWhere(ShortCutModel.class, PLUGIN + " and deviceMac=?", mac);
	}

	public static void deleteShortCutPluginAll(Context context, String mac) {
		deletePluginByDeviceMac(context, mac);
	}

	public static void deleteShortcutByPluginName(Context context, String mac, String pluginName) {
		FinalDb.create(context).deleteByWhere(ShortCutModel.class, "deviceMac=? and shortcutType=?", mac, pluginName);
	}

	/** 插件快捷方式, 没有则 null */
	public static ShortCutModel getShortcutModelByMacAndPluginType(Context context, String mac, String pluginType) {
		return first(context, "deviceMac=? and shortcutType=?", mac, pluginType);
	}

	/** 遥控器的快捷方式, 没有则 null */
	public static ShortCutModel getShortCutModelByControlId(Context context, int controlId) {
		return first(context, REMOTE + " and relatedid=?", "" + controlId);
	}

	/** 该设备的设备和插件快捷方式 (可修改的列表) */
	public static List<ShortCutModel> getDevicetitleByDevicemac(Context context, String mac) {
		// Rows with a null shortcutType fall out too, since NOT LIKE against NULL is not true in
		// SQL.
		return find(context, "deviceMac=? and shortcutType not like '%RemoteControl'", mac);
	}

	public static List<ShortCutModel> getRemoteListByDevicemac(Context context, String mac) {
		return find(context, REMOTE + " and deviceMac=?", mac);
	}

	public static void hideRemoteControlAll(Context context) {
		setRemoteIsOn(context, find(context, REMOTE), "off");
	}

	/** ids: 遥控器 id, 以逗号结尾 ("3,7,") */
	public static void hideRemoteControl(Context context, String ids) {
		setRemoteIsOn(context, remotes(context, ids), "off");
	}

	public static void showRemoteControl(Context context, String ids) {
		setRemoteIsOn(context, remotes(context, ids), "on");
	}

	private static List<ShortCutModel> remotes(Context context, String ids) {
		List<ShortCutModel> list = new ArrayList<ShortCutModel>();
		// For "3,7," the split drops the trailing empty piece and yields "3" and "7"; an empty
		// piece in the middle, as in "3,,7", is skipped by the check below.
		for (String id : ids.split(",")) {
			if (!id.trim().equals("")) {
				list.addAll(find(context, REMOTE + " and relatedid=?", id.trim()));
			}
		}
		return list;
	}

	private static void setRemoteIsOn(Context context, List<ShortCutModel> list, String isOn) {
		for (ShortCutModel model : list) {
			model.setIsOn(isOn);
			updateShortcut(context, model);
		}
	}

	/** 删除设备、遥控器或插件已不存在的快捷方式 */
	public static void deleteErrShortcut(Context context) {
		FinalDb db = FinalDb.create(context);
		for (ShortCutModel model : db.findAll(ShortCutModel.class)) {
			// Prefixing "" turns a null type into "null", which matches no branch, so such rows
			// are kept instead of raising an exception.
			String type = "" + model.getShortcutType();
			boolean gone = false;
			if (type.equals("device")) {
				gone = DeviceDao.getDeviceById(context, model.getRelatedid()) == null;
			} else if (type.endsWith("RemoteControl")) {
				gone = RemoteControlDao.getControlById(context, model.getRelatedid()) == null;
			} else if (type.endsWith("_module")) {
				// A plug-in shortcut is stale when it has no MAC, when its device row is missing,
				// or when the device has no plug-in row whose pluginName equals the shortcut type.
				// Types such as "ikair" or "plc" reach no branch and are never removed here.
				gone = model.getDeviceMac() == null || DeviceDao.getDeviceByMac(context, model.getDeviceMac()) == null
						|| db.findAllByWhere(DevicePluginModel.class, "mac=? and pluginName=?", model.getDeviceMac(), type).isEmpty();
			}
			if (gone) {
				db.delete(model);
			}
		}
	}

	/** Ikair 快捷方式; its id is the Ikair device id, which the tile shows */
	public static void addIkairShortcut(Context context, String deviceId, String title) {
		// A non-numeric deviceId throws NumberFormatException here, before anything is saved.
		int id = Integer.parseInt(deviceId);
		// The Ikair id doubles as the shortcut's primary key, so an existing shortcut of any type
		// with that id makes this call a no-op.
		if (getShortcutModelById(context, id) != null) {
			return;
		}
		ShortCutModel model = new ShortCutModel();
		model.setId(id);
		model.setRelatedid(id);
		model.setShortcutType("ikair");
		model.setTitle(title);
		model.setIcon(R.drawable.home_air);
		model.setIsOn("open");
		model.setIsOnline(1);
		// Appends at the end: with five shortcuts numbered 0 to 4, the new one gets orderNo 5.
		model.setOrderNo(getShortcutCount(context));
		FinalDb.create(context).save(model);
	}
}
