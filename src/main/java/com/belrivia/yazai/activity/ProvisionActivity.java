/*
 * Collects the home wifi SSID and password, pre-filling the SSID from the currently connected
 * wifi. On "done" it rejects blank fields, shaking the field and showing a toast. Valid input
 * starts TransWaveActivity with the extras "ssid" and "passwd". Abort just finishes the activity.
 */
package com.belrivia.yazai.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.dq.itopic.activity.BaseActivity;
import com.dq.itopic.views.AnimationYoYo;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;

/**
 * Asks for the home wifi ssid and password and passes them on to
 * TransWaveActivity.
 */
public class ProvisionActivity extends BaseActivity {
	private static final String TAG = "UCS Provision";
	private EditText ssid_et;
	private EditText check_pw_et;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provision);
		this.ssid_et = (EditText) findViewById(R.id.provision_et_ssid);
		this.check_pw_et = (EditText) findViewById(R.id.provision_et_passwd);
		// getCurrentSsid returns null when no SSID is available.
		this.ssid_et.setText(getCurrentSsid(this));
		initListener();

		UCSApplication.instance().addActivity(this);
	}

	private void initListener() {
		
		findViewById(R.id.provision_btn_done).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Input that is blank after trimming is rejected. The trimmed SSID and the
						// password as typed are what get passed on.
						if (ssid_et.getText().toString().trim()
								.equals("")) {
							// return keeps the user on this screen to correct the field.
							AnimationYoYo.shakeView(findViewById(R.id.provision_et_ssid));
							showErrorToast("请输入家庭Wifi名称");
							return;
						} else if (check_pw_et.getText().toString().trim()
								.equals("")) {
							AnimationYoYo.shakeView(findViewById(R.id.provision_et_passwd));
							showErrorToast("请输入连接密码");
							return;
						} else {
							// This activity is not finished, so going back from TransWaveActivity
							// returns here with the fields kept.
							Intent i = new Intent(ProvisionActivity.this,TransWaveActivity.class);
							i.putExtra("ssid", ssid_et.getText().toString().trim());
							i.putExtra("passwd", check_pw_et.getText().toString());
							startActivity(i);
						}
					}
				});
		findViewById(R.id.provision_abort)
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ProvisionActivity.this.finish();
			}
		});
	}

	/**
	 * Returns null unless wifi is connected and getConnectionInfo gives a non-empty SSID.
	 */
	public static String getCurrentSsid(Context context) {
		String ssid = null;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo.isConnected()) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo != null
					&& !"".equals(connectionInfo.getSSID())) {
				// Strips every double quote, e.g. "\"HomeNet\"" becomes HomeNet; quotes inside the
				// name are removed too.
				ssid = connectionInfo.getSSID().replace("\"", "");
				Log.d(TAG, "ssid " + ssid);
			}
		}
		return ssid;
	}
}
