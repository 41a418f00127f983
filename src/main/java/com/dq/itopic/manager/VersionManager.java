/*
 * Asks the server for the latest app version on a background thread and reports to every
 * registered LastVersion listener on the main thread. The reply is parsed as a VersionResponse. A
 * missing reply or data block becomes versionNetworkFail, a server versionCode above the installed
 * one becomes notLastVersion, and anything else becomes isLastVersion. downLoadNewVersion hands
 * the bean's url to the system download manager.
 */
package com.dq.itopic.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.dq.itopic.bean.VersionResponse;
import com.dq.itopic.tools.HttpUtil;
import com.renlavex.ucs.UCSApplication;

import java.util.ArrayList;

public class VersionManager {

	public interface LastVersion {
		void isLastVersion();

		void versionNetworkFail(String message);

		void notLastVersion(VersionResponse.VersionBean bean);
	}

	private Context context;
	private ArrayList<LastVersion> listeners = new ArrayList<LastVersion>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public VersionManager(Context context) {
		this.context = context;
	}

	/**
	 * Adding the same listener twice is ignored, so each listener hears each check once.
	 */
	public void setOnLastVersion(LastVersion listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(LastVersion listener) {
		listeners.remove(listener);
	}

	private PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getVersionName() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : info.versionName;
	}

	public void checkNewVersion() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				VersionResponse response = null;
				try {
					// The ts parameter carries the current time in seconds; a failed request or
					// unparsable text leaves response null.
					response = JSON.parseObject(HttpUtil.getMsg("http://" + UCSApplication.CLOUD_SVR_IP
							+ "/itopic/api/version/latest?ts=" + (System.currentTimeMillis() / 1000)),
							VersionResponse.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final VersionResponse.VersionBean bean = response == null ? null : response.getData();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Iterating over a copy lets a listener remove itself while it is being
						// notified. Example: server code 12 with installed 11 gives
						// notLastVersion, and equal codes give isLastVersion.
						for (LastVersion listener : new ArrayList<LastVersion>(listeners)) {
							if (bean == null) {
								listener.versionNetworkFail("无法获取版本信息，请检查网络");
							} else if (bean.getVersionCode() > getPackageInfo().versionCode) {
								listener.notLastVersion(bean);
							} else {
								listener.isLastVersion();
							}
						}
					}
				});
			}
		}).start();
	}

	public void downLoadNewVersion(VersionResponse.VersionBean bean, Context context) {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The request carries only the url, so the download manager's default destination and
		// notification apply.
		manager.enqueue(new DownloadManager.Request(Uri.parse(bean.getUrl())));
	}
}
