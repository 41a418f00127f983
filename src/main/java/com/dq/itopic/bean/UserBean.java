/*
 * Serializable holder of the registered user that MyUserBeanManager rebuilds from preferences; its
 * fields have plain getters and setters with no checks.
 */
package com.dq.itopic.bean;

import java.io.Serializable;

public class UserBean implements Serializable {
	private static final long serialVersionUID = 3412999391658800003L;
	private String userid;
	private int age;// 注册时宝宝月龄
	private int timestamp;// 注册时间(秒)

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
}
