/*
 * Keeps the ad settings as a single row, and getUpdateAppModel returns that first row or null.
 */
package com.brilavel.smartknorns.database.dao;

import java.util.List;

import net.tsz.afinal.FinalDb;

import android.content.Context;

import com.brilavel.smartknorns.database.model.UpdateAppModel;

/** 广告设置, 只保存一条 */
public class UpdateAppDao {

	/** null if none */
	public static UpdateAppModel getUpdateAppModel(Context context) {
		List<UpdateAppModel> list = FinalDb.create(context).findAll(UpdateAppModel.class);
		return list.isEmpty() ? null : list.get(0);
	}

	/** replaces the stored row */
	public static void saveUpdateAppModel(Context context, UpdateAppModel model) {
		FinalDb db = FinalDb.create(context);
		// Deleting all rows before saving is what keeps the table to one row; the model's id is
		// then reset to 0 before it is saved.
		db.deleteByWhere(UpdateAppModel.class, null);
		model.setId(0);
		db.save(model);
	}
}
