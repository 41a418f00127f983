package com.belrivia.yazai.bean;

/**
 * One row of the left menu: its title and whether it is the checked one.
 */
public class MusicDevelopMenuItemBean {
	private String title;
	private boolean checked;

	public MusicDevelopMenuItemBean(String title, boolean checked) {
		this.title = title;
		this.checked = checked;
	}

	public String getTitle() {
		return title;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
