/*
 * Miscellaneous settings screen that registers itself as the version manager's listener in
 * initListener and removes itself in onDestroy. The check-version row calls checkNewVersion, and
 * the result comes back through one of three callbacks: an up-to-date toast, an error toast, or
 * the start of a download. The exit row clears stored preferences and user data, then calls the
 * application's onTerminate.
 */
package com.belrivia.yazai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dq.itopic.activity.BaseActivity;
import com.dq.itopic.bean.VersionResponse;
import com.dq.itopic.manager.VersionManager;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;

public class SystemSettingActivity extends BaseActivity implements View.OnClickListener, VersionManager.LastVersion {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_misc_setting);
		initView();
		initListener();
		UCSApplication.instance().addActivity(this);
	}
	protected void initView() {
	}
	protected void initListener() {
		// This registration is paired with removeListener in onDestroy, so version results stop
		// reaching this screen once it is destroyed.
		getUCSApplication().getVersionManager().setOnLastVersion(this);
		findViewById(R.id.setting_check_version).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				getUCSApplication().getVersionManager().checkNewVersion();
			}
		});
		findViewById(R.id.setting_about_us).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(SystemSettingActivity.this,AboutActivity.class); 
				startActivity(i);		
			}
		});
		findViewById(R.id.call_btn_back).setOnClickListener(this);
		findViewById(R.id.exit_btn).setOnClickListener(this);
	}
	@Override
	protected void onDestroy() {
		getUCSApplication().getVersionManager().removeListener(this);
		super.onDestroy();
	}
	public void onClick(View v) {
		if (R.id.call_btn_back == v.getId()) {
			finish();
		}
		else if(R.id.exit_btn == v.getId()){
			// Preferences are cleared before the user bean, and both are cleared before
			// onTerminate is called.
			UCSApplication.instance().preferenceUtil.clearAll();
			UCSApplication.instance().getMyUserBeanManager().clean();
			UCSApplication.instance().onTerminate();
		}
	}
	@Override
	public void isLastVersion() {
		showErrorToast("已经是最新版本了");
	}
	@Override
	public void versionNetworkFail(String message) {
		showErrorToast();
	}
	@Override
	public void notLastVersion(VersionResponse.VersionBean versionBean) {
		// Passes this activity to the version manager for the download of the newer version.
		getUCSApplication().getVersionManager().downLoadNewVersion(versionBean,this);
	}
}
