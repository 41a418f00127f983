/*
 * Shows the toy settings screen: a back button closes it, two rows open the color and duration
 * screens, and a switch turns baby detection on or off. When the screen is built, the stored
 * baby-detect value is pushed to both the switch and the native Beluga layer. Each toggle sends
 * the new value to Beluga and then saves it, so the device and the preference stay in step.
 * Creation also passes the app's target phase to Beluga.SetBeacon.
 */
package com.belrivia.yazai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;
import com.belrivia.yazai.view.SwitchButton;

public class ToySettingActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = "UCS ToySetting";
	private Button btn_back;
	private SwitchButton babySwitchBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_toy_entry_setting);

		initView();
		initListener();

		Beluga.SetBeacon(UCSApplication.instance().getTgtPhase());
	}

	protected void initView() {
		btn_back = (Button) findViewById(R.id.toy_btn_back);

		babySwitchBtn = (SwitchButton) findViewById(R.id.slideSwitch);
		// The change listener saves 0 or 1 here; on every entry the same value sets the switch and
		// is resent to Beluga, so the device matches the saved setting.
		int state = UCSApplication.instance().preferenceUtil.getBabyDetect();
		babySwitchBtn.setState(state);
		Beluga.SetSong(
				UCSApplication.SONG_CMD_BABY_DETECT,
				0,
				0,
				0,
				0,
				state,
				"N/A");
	}

	protected void initListener() {
		btn_back.setOnClickListener(this);

		findViewById(R.id.setting_color).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(ToySettingActivity.this,
								ToyColorSettingActivity.class);
						startActivity(i);
					}
				});
		findViewById(R.id.setting_duration).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(ToySettingActivity.this,
								ToyDurSettingActivity.class);
						startActivity(i);
					}
				});

		babySwitchBtn.setOnChangeListener(new SwitchButton.OnChangeListener() {
            @Override public void onChange(SwitchButton sb, boolean state) {
                // Converts the switch state to the 0/1 form that Beluga and the preferences use:
                // on gives 1, off gives 0.
                int state_i = (!state) ? 0 : 1;

                Log.d(TAG, state ? "开" : "关");
                Toast.makeText(ToySettingActivity.this, state ? "开" : "关" ,
                               Toast.LENGTH_SHORT).show();

				Beluga.SetSong(UCSApplication.SONG_CMD_BABY_DETECT,
					           0,
							   0,
							   0,
							   0,
							   state_i,
							   "N/A");
				UCSApplication.instance().preferenceUtil.setBabyDetect(state_i);
			}
        });
	}

	@Override
	public void onClick(View v) {
		// Only the back button uses this listener; the other rows and the switch have their own.
		switch (v.getId()) {
		case R.id.toy_btn_back: {
			finish();
			break;
		}
		
		}
	}

}
