/*
 * Record of one entry with string fields, where two setters also fill derived values: setDayhour
 * formats a seconds count into duration and setAccu scales accu into cry, while setUpdated sets
 * normal to 100. setDayhourDirect stores dayhour without touching duration, and a later
 * setDuration or setCry overwrites the derived values.
 */
package com.dq.itopic.bean;

import java.io.Serializable;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class BabyBean implements Serializable {
	private static final String TAG = "UCS BabyBean";

	private static final long serialVersionUID = 240839000188852572L;
	private String id;
	private String dayhour;
	private String accu;
	private String created;
	private String updated;
	private String duration;
	private int cry = 0;// 哭的占比
	private int normal = 0;// 正常的比列

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getDayhour() {
		return dayhour;
	}

	public void setDayhour(String value) {
		this.dayhour = value;

		// Throws NumberFormatException for null or non-numeric text; e.g. "5400" gives 5,400,000
		// ms, shown as "1:30" when the default time zone is UTC, since the formatter uses that
		// zone.
		int dayhourInt = Integer.parseInt(dayhour);
		// 时间按秒计时
		SimpleDateFormat formatter = new SimpleDateFormat("H:mm");
		long time = dayhourInt * 1000L;
		Date curDate = new Date(time);
		this.duration = formatter.format(curDate);
	}
	
	public void setDayhourDirect(String value){
		this.dayhour = value;
	}

	public String getAccu() {
		return accu;
	}

	public void setAccu(String value) {
		this.accu = value;
		int accuInt = Integer.parseInt(value);
		// Integer arithmetic truncates; e.g. "3529" gives (3529 + 71) * 100 / 7200 = 50.
		this.cry = (accuInt + 71) * 100 / 7200;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String value) {
		this.created = value;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String value) {
		this.updated = value;
		this.normal = 100;
	}

	public void setDuration(String value) {
		this.duration = value;
	}

	public String getDuration() {
		return duration;
	}

	public void setCry(int value) {
		this.cry = value;
	}

	public int getCry() {
		return cry;
	}

	public void setNormal(int value) {
		this.normal = value;
	}

	public int getNormal() {
		return normal;
	}
}
