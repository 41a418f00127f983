/*
 * Splash screen that initializes the app and Beluga, then opens the next screen and finishes. If
 * MainActivity already exists, it goes there at once. Otherwise it waits 3000 ms and opens
 * MainActivity when a mobile number and a user id are both stored, or RegistActivity if either is
 * empty.
 */
package com.belrivia.yazai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;

public class WelcomeActivity extends Activity {
	private static final String url = "http://www.sample-host.example/json/Image/1.jpg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		if (MainActivity.isInstanciated() == true) {
			UCSApplication.instance().checkInit();
			UCSApplication.instance().initBeluga();
			Intent i = new Intent(WelcomeActivity.this,MainActivity.class);
			startActivity(i);
			finish();
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					UCSApplication.instance().checkInit();
					UCSApplication.instance().initBeluga();
					// Both values must be non-empty; for example, a saved mobile number with an
					// empty user id still leads to registration.
					if (!UCSApplication.instance().preferenceUtil
							.getMobileNumber().equals("")
							&& !UCSApplication.instance()
									.getMyUserBeanManager().getUserId()
									.equals("")) {
						Intent i = new Intent(WelcomeActivity.this,
								MainActivity.class);
						startActivity(i);
					} else {
						Intent i = new Intent(WelcomeActivity.this,
								RegistActivity.class);
						startActivity(i);
					}
					WelcomeActivity.this.finish();
				}
			}, 3000);

		}
	}

}
