package com.belrivia.yazai.bean;

/**
 * One music cover: its type (1 to 5), song count text and description.
 */
public class MusicDevelopBean {
	private int type;
	private String count;
	private String desc;

	public MusicDevelopBean(int type, String count, String desc) {
		this.type = type;
		this.count = count;
		this.desc = desc;
	}

	public int getType() {
		return type;
	}

	public String getCount() {
		return count;
	}

	public String getDesc() {
		return desc;
	}
}
