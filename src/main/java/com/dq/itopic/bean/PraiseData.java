/*
 * Holds a praise count and whether the praise is still in place, with plain getters and setters.
 */
package com.dq.itopic.bean;

public class PraiseData {
	private int praiseCnt;
	private boolean stillPraise;

	public int getPraiseCnt() {
		return praiseCnt;
	}

	public void setPraiseCnt(int praiseCnt) {
		this.praiseCnt = praiseCnt;
	}

	public boolean isStillPraise() {
		return stillPraise;
	}

	public void setStillPraise(boolean stillPraise) {
		this.stillPraise = stillPraise;
	}
}
