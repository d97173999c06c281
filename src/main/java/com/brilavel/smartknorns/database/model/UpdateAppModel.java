package com.brilavel.smartknorns.database.model;

/** 广告/启动页设置 (filled by Gson from the ad reply; one row) */
public class UpdateAppModel {
	private int id;
	private String maxcount;

	public void setId(int id) {
		this.id = id;
	}

	public String getMaxcount() {
		return maxcount;
	}

	public void setMaxcount(String maxcount) {
		this.maxcount = maxcount;
	}
}
