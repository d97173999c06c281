/*
 * Linkage row that pairs a scene id with a linkage number and a push setting, all stored as
 * strings; LinkageDao finds and updates these rows.
 */
package com.brilavel.smartknorns.database.model;

/** 联动 (a linkage that runs a scene) */
public class LinkageModel {
	private int id;
	private String sceneId;
	private String linkageNum;
	private String needPush;

	public void setSceneId(String sceneId) {
		this.sceneId = sceneId;
	}

	public String getLinkageNum() {
		return linkageNum;
	}

	public void setLinkageNum(String linkageNum) {
		this.linkageNum = linkageNum;
	}

	public String getNeedPush() {
		return needPush;
	}

	public void setNeedPush(String needPush) {
		this.needPush = needPush;
	}
}
