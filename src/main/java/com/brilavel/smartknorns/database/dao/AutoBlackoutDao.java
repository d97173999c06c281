/*
 * Looks up the auto power-off setting for a device MAC, returning the first matching row or null
 * when none is stored.
 */
package com.brilavel.smartknorns.database.dao;

import java.util.List;

import net.tsz.afinal.FinalDb;

import android.content.Context;

import com.brilavel.smartknorns.database.model.AutoBlackoutModel;

/** 自动断电设置表 */
public class AutoBlackoutDao {

	/** null if none */
	public static AutoBlackoutModel getAutoBalckoutByMac(Context context, String mac) {
		List<AutoBlackoutModel> list = FinalDb.create(context).findAllByWhere(AutoBlackoutModel.class, "mac=?", mac);
		return list.isEmpty() ? null : list.get(0);
	}
}
