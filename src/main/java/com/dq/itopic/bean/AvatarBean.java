/*
 * Holds relative image paths for an original and a small picture; each find method prefixes a
 * fixed server base URL to one path, giving "null" after the prefix when that path is unset.
 */
package com.dq.itopic.bean;

import java.io.Serializable;

public class AvatarBean implements Serializable {

	private static final long serialVersionUID = -6693823233242834286L;
	private String original;
	private String small;

	public String getOriginal() {
		return original;
	}
	
	public String findOriginalUrl(){
		return "http://203.0.113.10/itopic/" + original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	public String getSmall() {
		return small;
	}
	
	public String findSmallUrl(){
		return "http://203.0.113.10/itopic/" + small;
	}

	public void setSmall(String small) {
		this.small = small;
	}
}
