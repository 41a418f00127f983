/*
 * Binds a toy to this phone over Wi-Fi and shows the toy's number, version, power and serial.
 * After a Wi-Fi check and a confirm dialog, it asks the native Beluga layer to refresh and sends a
 * beacon. A Timer then ticks once a second into the handler, which counts CURRENTDELAYTIME down
 * and re-sends the beacon on each tick. At zero the handler stops the task and, if the toy reports
 * a nonzero host mobile, stores that number and the toy id, fills the views and disables the
 * button. initView must run before any scan because it creates the Timer and the progress dialog.
 */
package com.belrivia.yazai.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dq.itopic.activity.BaseActivity;
import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.CheckConnectivity;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;

import java.util.Timer;
import java.util.TimerTask;

public class ScanSettingActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "UCS Scan";
	private Button scanBtn;
	private TextView version_tv;
	private TextView power_tv;
	private TextView mobile_tv;
	private TextView sn_tv;
	private LinearLayout software_version;
	/**
	 * Number of one-second ticks in each scan; startTime copies it into CURRENTDELAYTIME.
	 */
	private final int DELAYTIME = 3;
	private int CURRENTDELAYTIME;
	/**
	 * Taps on the version row; it is never reset, so from the sixth tap on, every tap shows the
	 * IP.
	 */
	private int cnt = 0;
	private Timer timer;
	private TimerTask task;
	/**
	 * The only message code handleMessage acts on; any other what is ignored.
	 */
	public static final int NETWORK_OTHER = 25;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		initView();
		initListener();
		UCSApplication.instance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
	// Counts down once per second while scanning; when the countdown ends, binds the found toy
	private Handler handler = new Handler() {
		// TimerTask.run executes on the Timer's thread and only posts a message, so all view
		// updates here happen on the handler's thread.
		public void handleMessage(Message msg) {
            switch (msg.what) {
	            case NETWORK_OTHER:
	            	// With DELAYTIME 3, the ticks at 0, 1 and 2 s show 2, 1 and 0 seconds, and the
	            	// tick at 3 s finds 0 and reads the toy.
	            	if(CURRENTDELAYTIME<=0){
	            		// Cancels only the task, so no later tick repeats the bind, and the Timer
	            		// stays usable for the next scan.
	            		cancelTime();
	            			long mobile = Beluga.GetToyHostMobile();
	            		// A zero host mobile counts as no toy found: the views stay as they were,
	            		// and cancelTime has already restored the button.
	            		if (mobile != 0) {
	            			mobile_tv.setText(Long.toString(mobile));
	            			UCSApplication.instance().preferenceUtil.setHostMobileNumber(Long.toString(mobile));	
            				// JoinFamily runs before GetToyId is read, so the stored id is the one
            				// the native layer reports after joining.
            				Beluga.JoinFamily();
            				UCSApplication.instance().preferenceUtil.setToyId(Beluga.GetToyId());
	            			version_tv.setText(""+Beluga.GetToyVersion());
	            			if (Beluga.GetToyPower()>0){
	            				power_tv.setText("正常");
	            			}else{
	            				power_tv.setText("待充电");
	            			}
	            			
	            			sn_tv.setText(Beluga.GetToySN());
	            			scanBtn.setClickable(true);
	            			Toast.makeText(ScanSettingActivity.this, "成功绑定", Toast.LENGTH_SHORT).show();
	            			scanBtn.setText("成功绑定");
	            			// Disabling after the text change keeps the success label shown and
	            			// blocks further scans, even though setClickable(true) ran above.
	            			scanBtn.setEnabled(false);
	            			Beluga.SetSong(UCSApplication.SONG_CMD_CONNECT_OK,0,0,0,0,0,"N/A");
	            		}	
	            		// Runs in both outcomes, matching the show() in the confirm handler.
	            		progress.dismiss();
	            		
	            	}else{
	            		CURRENTDELAYTIME--;
	            		scanBtn.setText("等待"+CURRENTDELAYTIME+"秒");
	            		// The beacon is re-sent on every counting tick, not just once at the
	            		// start.
	            		Beluga.SetBeacon(UCSApplication.instance().getTgtPhase());
	            	}
	                break;
	            default:
	            	break;
            }
		};
    };
    private void startTime(){
    	// Resets the countdown so each scan gets the full DELAYTIME ticks.
    	CURRENTDELAYTIME = DELAYTIME;
    	task = new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(NETWORK_OTHER);
			}
		};
		// The first tick runs at once, with no delay, and then one runs every 1000 ms.
		timer.schedule(task, 0, 1000);   
    }
    private void cancelTime(){
    	task.cancel();
    	// Undoes the setClickable(false) from the confirm handler and restores the button's normal
    	// label.
    	scanBtn.setClickable(true);
		scanBtn.setText(getResources().getString(R.string.setting_scan));
    }
	protected void initView(){
		scanBtn = (Button) findViewById(R.id.scan_btn);
		version_tv = (TextView) findViewById(R.id.version_tv);
		power_tv = (TextView) findViewById(R.id.power_tv);
		mobile_tv = (TextView) findViewById(R.id.mobile_tv);
		sn_tv = (TextView) findViewById(R.id.sn_tv);
		// The stored host number appears only as a hint; the real text is set only after a
		// successful scan.
		if(!UCSApplication.instance().preferenceUtil.getHostMobileNumber().equals("")){
			mobile_tv.setHint(UCSApplication.instance().preferenceUtil.getHostMobileNumber());
		}
		// A version of 0 is taken to mean no toy data is available yet, so every field shows an
		// unknown hint.
		if(Beluga.GetToyVersion()==0){
			sn_tv.setHint("未知");
			power_tv.setHint("未知");
			version_tv.setHint("未知");
		}else{
			sn_tv.setHint(Beluga.GetToySN());
			if (Beluga.GetToyPower()>0){
				power_tv.setHint("正常");
			}else{
				power_tv.setHint("待充电");
			}	
			version_tv.setHint(""+Beluga.GetToyVersion());
		}
		
		software_version = (LinearLayout) findViewById(R.id.version_ll);
		software_version.setOnClickListener(this);
		timer = new Timer();
		// Creates the progress dialog that the confirm handler shows and the handler dismisses.
		initProgressDialog(false,null);
	}
	

	
	protected void initListener(){
		scanBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without Wi-Fi, only an information dialog appears and no scan starts.
				if (!CheckConnectivity.isConnectedWifi(UCSApplication.instance())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ScanSettingActivity.this);
					builder.setTitle(ScanSettingActivity.this.getResources().getString(R.string.no_wifi_available))
				           .setNegativeButton(ScanSettingActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				               }
				           });
					Dialog alert = builder.create();
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(ScanSettingActivity.this);
					builder.setTitle(ScanSettingActivity.this.getResources().getString(R.string.scan_tips))
						   .setMessage(ScanSettingActivity.this.getResources().getString(R.string.scan_messages))
				           .setPositiveButton(ScanSettingActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   // The order is refresh, beacon, lock the button, start the
				            	   // countdown, then show progress; cancelling the dialog does
				            	   // none of these.
				            	   Beluga.SetRefreshToy();
				            	   Beluga.SetBeacon(UCSApplication.instance().getTgtPhase());
				            	   scanBtn.setClickable(false);
				            	   startTime();
				            	   progress.show();
				               }
				           })
				           .setNegativeButton(ScanSettingActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				               }
				           });
					Dialog alert = builder.create();
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
			}			
		});
		findViewById(R.id.call_btn_back).setOnClickListener(this);
	}
	
	
	public void onClick(View v) {
		if (R.id.call_btn_back == v.getId()) {
			finish();
		}else if(R.id.version_ll == v.getId()){
			cnt++;
			if (cnt>5){
				// The IP is shown only when a toy reports a nonzero host mobile, meaning it is
				// bound.
				if (0 != Beluga.GetToyHostMobile()) {
					int tmpAddr = Beluga.GetToyIp();
					// The unsigned shift keeps the top byte in the range 0..255 instead of making
					// it negative.
					int firstValue = tmpAddr>>>24;
					int secondValue = (tmpAddr&0x00ff0000)>>16;
					int thirdValue = (tmpAddr&0x0000ff00)>>8;
					int fourthValue = (tmpAddr&0x000000ff);
					String tmpAddrString;

					tmpAddrString = Integer.toString(fourthValue)+"."+Integer.toString(thirdValue)+"."+Integer.toString(secondValue)+"."+Integer.toString(firstValue);	
					
					Toast.makeText(this, "芽儿听听 IPAddress "+tmpAddrString, Toast.LENGTH_SHORT).show();
				}		
			}
		}
	}
}
