/*
 * A voice command name linked to another record through relationId, with a type string; SpeechDao
 * looks commands up by that relationId.
 */
package com.brilavel.smartknorns.database.model;

/** 语音命令 (a spoken name for a scene) */
public class SpeechModel {
	private int id;
	private String speechName;
	private String relationId;
	private String speechType;

	public String getSpeechName() {
		return speechName;
	}

	public void setSpeechName(String speechName) {
		this.speechName = speechName;
	}

	public void setRelationId(String relationId) {
		this.relationId = relationId;
	}

	public void setSpeechType(String speechType) {
		this.speechType = speechType;
	}
}
