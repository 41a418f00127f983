/*
 * Settings hub whose four rows each open another screen. The personal row first re-sends a beacon,
 * then opens its screen only if checkBindToy finds a stored host mobile number. A beacon is also
 * sent when the screen is created. Pressing back sends the user to the home screen instead of
 * closing this screen.
 */
package com.belrivia.yazai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;

public class SettingActivity extends Activity {
	private static final String TAG = "UCS Setting";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
		initListener();
		UCSApplication.instance().addActivity(this);
		Beluga.SetBeacon(UCSApplication.instance().getTgtPhase());
		
	}

	protected void initView(){
		
	}
	
	protected void initListener(){
		findViewById(R.id.setting_provison).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(SettingActivity.this,ProvisionActivity.class); 
				startActivity(i);		
			}
		});
		findViewById(R.id.setting_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(SettingActivity.this,ScanSettingActivity.class); 
				startActivity(i);		
			}
		});
		findViewById(R.id.setting_personal).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The beacon is sent before the bind check, so it goes out even when the check
				// fails.
				Beluga.SetBeacon(UCSApplication.instance().getTgtPhase());
				if (checkBindToy()){
					Intent i = new Intent(SettingActivity.this,ToySettingActivity.class); 
					startActivity(i);
				}				
			}
		});
		findViewById(R.id.setting_misc).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(SettingActivity.this,SystemSettingActivity.class); 
				startActivity(i);		
			}
		});
	}
	
	/**
	 * Returns true when a host mobile number is stored. If none is stored, it shows a dialog and
	 * returns false at once, without waiting for the user. The dialog's OK opens the scan screen,
	 * but closing it by touching outside opens nothing.
	 */
	private boolean checkBindToy(){
		boolean flag=true;
		if (!(UCSApplication.instance().preferenceUtil.getHostMobileNumber().equals(""))) {
	        flag=true;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请先绑定家庭的芽儿听听")
		           .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   Intent i = new Intent(SettingActivity.this,ScanSettingActivity.class); 
		            	   startActivity(i);	
		               }
		           });
			Dialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
			flag=false;
		}
		return flag;
	}
	
	/**
	 * super is not called, so the activity is never finished here; a home intent just moves the
	 * user to the launcher, and this screen stays in its task.
	 */
	public void onBackPressed() {
	    Log.d(TAG, "on back pressed");
		Intent i = new Intent(Intent.ACTION_MAIN);    
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
		i.addCategory(Intent.CATEGORY_HOME);    
		startActivity(i);
	}
}
