/*
 * Shape of the latest-version reply: fastjson maps the JSON's data object into the nested
 * VersionBean through its setters. VersionManager compares versionCode with the installed
 * package's code and passes url to the download manager.
 */
package com.dq.itopic.bean;

import java.io.Serializable;

public class VersionResponse extends BaseResponse implements Serializable {
	private static final long serialVersionUID = 3412999391658800004L;

	private VersionBean data;

	public VersionBean getData() {
		return data;
	}

	public void setData(VersionBean data) {
		this.data = data;
	}

	/**
	 * Being static, it can be built without an outer VersionResponse. A missing data field leaves
	 * getData null, which VersionManager reports as a network failure.
	 */
	public static class VersionBean implements Serializable {
		private static final long serialVersionUID = 3412999391658800005L;
		private int versionCode;
		private String versionName;
		private String url;
		private String desc;

		public int getVersionCode() {
			return versionCode;
		}

		public void setVersionCode(int versionCode) {
			this.versionCode = versionCode;
		}

		public String getVersionName() {
			return versionName;
		}

		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}
	}
}
