/*
 * Response whose data is a PagerData page carrying a list of MusicBean items.
 */
package com.dq.itopic.bean;

import java.io.Serializable;
import java.util.List;

public class MusicListResponse extends BaseResponse implements Serializable {

	private static final long serialVersionUID = 5412999391658834399L;

	private MusicListData data;

	public MusicListData getData() {
		return data;
	}

	public void setData(MusicListData data) {
		this.data = data;
	}
	
	/**
	 * Non-static inner class, so each instance refers to its enclosing response and serializing it
	 * also serializes that response.
	 */
	public class MusicListData extends PagerData implements Serializable{
		private static final long serialVersionUID = -774576876652864477L;
		
		private List<MusicBean> items;

		public List<MusicBean> getItems() {
			return items;
		}

		public void setItems(List<MusicBean> items) {
			this.items = items;
		}
	}
}
