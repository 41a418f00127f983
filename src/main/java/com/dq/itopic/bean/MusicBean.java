/*
 * Holds one music entry as string fields plus counters and a play state, with plain getters and
 * setters except for createdAt, whose setter also derives the display text returned by
 * getTimeString. The phase getters and setters use camel-case names for the underscored fields.
 */
package com.dq.itopic.bean;

import com.dq.itopic.tools.ValueUtil;

import java.io.Serializable;

public class MusicBean implements Serializable {
	private static final long serialVersionUID = 2408390001461552572L;
	private String id;
	private String name;
	private String desc;
	private String category;
	private String subtype;
	private String phase_one;
	private String phase_two;
	private String phase_three;
	private String phase_four;
	private String enable;
	private String file;
	private String img;
	private String createdAt;
	private int lastvisit;// 播放次数
	private int favorite;// 是否收藏
	/**
	 * Starts at 0; the values 0, 1 and 2 follow the comment, and the setter stores any int as
	 * given.
	 */
	private int playState = 0;// 0:未播放 1：正在播放 2：播放暂停
	/**
	 * Has no setter of its own; it stays null until setCreatedAt runs.
	 */
	private String timeString;
	/**
	 * Defaults to 0 and is only changed through setPicId.
	 */
	private int picId = 0;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String value) {
		this.desc = value;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String value) {
		this.category = value;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String value) {
		this.subtype = value;
	}

	public String getPhaseOne() {
		return phase_one;
	}

	public void setPhaseOne(String value) {
		this.phase_one = value;
	}

	public String getPhaseTwo() {
		return phase_two;
	}

	public void setPhaseTwo(String value) {
		this.phase_two = value;
	}

	public String getPhaseThree() {
		return phase_three;
	}

	public void setPhaseThree(String value) {
		this.phase_three = value;
	}

	public String getPhaseFour() {
		return phase_four;
	}

	public void setPhaseFour(String value) {
		this.phase_four = value;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String value) {
		this.enable = value;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String value) {
		this.file = value;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String value) {
		this.img = value;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
		try {
			// Computed once, when createdAt is set, from ValueUtil's parse of the text;
			// getTimeString returns this stored text and does not recompute it.
			this.timeString = ValueUtil.getTimeStringFromNow(ValueUtil.getTimeLong(createdAt));
		} catch (Exception e) {
			this.timeString = "";
			e.printStackTrace();
		}
	}

	public String getTimeString() {
		return timeString;
	}

	public void setLastvisit(int value) {
		this.lastvisit = value;
	}

	public int getLastvisit() {
		return lastvisit;
	}

	public void setFavorite(int value) {
		this.favorite = value;
	}

	public int getFavorite() {
		return favorite;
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
}
