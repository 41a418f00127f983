/*
 * Shows an about screen with the toy's firmware version and serial number, the app version, and a
 * link that opens a web page. onCreate builds the views, wires the listeners, registers the
 * activity with the application and then calls Beluga.SetBeacon with the application's target
 * phase. The toy fields are filled from Beluga when the view is built, so they are not refreshed
 * while the screen stays open.
 */
package com.belrivia.yazai.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.dq.itopic.activity.BaseActivity;
import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;

public class AboutActivity extends BaseActivity implements OnClickListener{
 
	private Button btn_back;
	private TextView firmwareVersion;
	private TextView appVersion;
	private TextView sn_tv;
	private TextView sn;
	private TextView website;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initView();
		initListener();
		UCSApplication.instance().addActivity(this);
		
		Beluga.SetBeacon(UCSApplication.instance().getTgtPhase());
	}

	protected void initView() {
		btn_back			= (Button)findViewById(R.id.call_btn_back);
		firmwareVersion		= (TextView)findViewById(R.id.firmware_version);
		appVersion			= (TextView)findViewById(R.id.app_version);
		sn					= (TextView)findViewById(R.id.sn);
		website				= (TextView)findViewById(R.id.website);
		
		// A firmware version of 0 is treated as no toy data, so both the version and the serial
		// number show the unknown label instead of the raw values.
		if(Beluga.GetToyVersion() == 0){
			firmwareVersion.setText("固件版本 : 未知");
			sn.setText("未知");
		} else {
			firmwareVersion.setText("固件版本 : " + Beluga.GetToyVersion());
			sn.setText(Beluga.GetToySN() + "");	
		}
		appVersion.setText("APP版本 : v" + UCSApplication.instance().getVersionManager().getVersionName());
		
	}

	protected void initListener() {
		btn_back.setOnClickListener(this);
		// The website link has its own anonymous listener, so onClick below handles only the back
		// button.
		website.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_VIEW hands the address to whichever installed app can show web pages.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
				startActivity(myIntent);	
			}
		});
	}

	public void onClick(View v) {
		if (R.id.call_btn_back == v.getId()) {
			this.finish();
		}
	}


}
