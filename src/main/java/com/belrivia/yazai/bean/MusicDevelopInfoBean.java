/*
 * Holds a music entry's name, description, subtype, play state, drawable resource id and save
 * state as a plain value object. Every field except subtype has a setter, so subtype is fixed once
 * the object is built.
 */
package com.belrivia.yazai.bean;

public class MusicDevelopInfoBean {
	private String name;
	private String desc;
	private String subtype;
	private int playState;
	private int picId;
	private int saveState;

	/**
	 * Arguments are stored in the order given without checks, so null strings are kept as they
	 * are.
	 */
	public MusicDevelopInfoBean(String name, String desc, String subtype, int playState, int picId, int saveState) {
		this.name = name;
		this.desc = desc;
		this.subtype = subtype;
		this.playState = playState;
		this.picId = picId;
		this.saveState = saveState;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getPlayState() {
		return playState;
	}

	public void setPlayState(int playState) {
		this.playState = playState;
	}

	public int getPicId() {
		return picId;
	}

	public void setPicId(int picId) {
		this.picId = picId;
	}

	public int getSaveState() {
		return saveState;
	}

	public void setSaveState(int saveState) {
		this.saveState = saveState;
	}

	public String getSubtype(){
		return subtype;
	}

}
