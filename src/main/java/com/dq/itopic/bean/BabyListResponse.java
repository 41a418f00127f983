/*
 * Response whose data is a PagerData page carrying a list of BabyBean items.
 */
package com.dq.itopic.bean;

import java.io.Serializable;
import java.util.List;

public class BabyListResponse extends BaseResponse implements Serializable {

	private static final long serialVersionUID = 5478787391658834399L;

	private BabyListData data;

	public BabyListData getData() {
		return data;
	}

	public void setData(BabyListData data) {
		this.data = data;
	}

	/**
	 * Non-static inner class, so each instance refers to its enclosing response and serializing it
	 * also serializes that response.
	 */
	public class BabyListData extends PagerData implements Serializable {
		private static final long serialVersionUID = -774581559999864477L;

		private List<BabyBean> items;

		public List<BabyBean> getItems() {
			return items;
		}

		public void setItems(List<BabyBean> items) {
			this.items = items;
		}
	}
}
