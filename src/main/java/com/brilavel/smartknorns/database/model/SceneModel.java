/*
 * Scene row of id and name; SceneDao.getAllScene returns all of them.
 */
package com.brilavel.smartknorns.database.model;

/** 场景 */
public class SceneModel {
	private int id;
	private String sceneName;

	public int getId() {
		return id;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}
}
