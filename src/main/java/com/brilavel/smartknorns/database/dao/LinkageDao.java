/*
 * Reads the first linkage matching a where clause the caller builds as raw SQL text, or null if
 * none matches, and writes a changed linkage back.
 */
package com.brilavel.smartknorns.database.dao;

import java.util.List;

import net.tsz.afinal.FinalDb;

import android.content.Context;

import com.brilavel.smartknorns.database.model.LinkageModel;

/** 联动表 */
public class LinkageDao {

	/** 第一条符合条件的联动, 没有则 null */
	public static LinkageModel getLinkageBySearch(Context context, String strWhere) {
		List<LinkageModel> list = FinalDb.create(context).findAllByWhere(LinkageModel.class, strWhere);
		return list.isEmpty() ? null : list.get(0);
	}

	public static void updateLinkage(Context context, LinkageModel model) {
		FinalDb.create(context).update(model);
	}
}
