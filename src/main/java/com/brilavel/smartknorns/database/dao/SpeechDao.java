/*
 * Reads the first voice command tied to a relation id, or null when none is stored, and saves or
 * writes back a command; the caller picks save for a new row and update for an existing one.
 */
package com.brilavel.smartknorns.database.dao;

import java.util.List;

import net.tsz.afinal.FinalDb;

import android.content.Context;

import com.brilavel.smartknorns.database.model.SpeechModel;

/** 语音命令表 */
public class SpeechDao {

	/** null if none */
	public static SpeechModel getSpeechByrelationId(Context context, String relationId) {
		List<SpeechModel> list = FinalDb.create(context).findAllByWhere(SpeechModel.class, "relationId=?", relationId);
		return list.isEmpty() ? null : list.get(0);
	}

	public static void saveSpeech(Context context, SpeechModel model) {
		FinalDb.create(context).save(model);
	}

	public static void updateSpeech(Context context, SpeechModel model) {
		FinalDb.create(context).update(model);
	}
}
