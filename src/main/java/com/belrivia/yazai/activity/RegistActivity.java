/*
 * Collects a phone number and a baby age in months, checks them on the UI thread and sends a
 * registration request from a background task. If the server's JSON reply holds a non-empty user
 * id, that id is stored together with the age and the current time in seconds, the mobile number
 * is saved to preferences, and the main screen replaces this one. Any failure shows an error toast
 * and leaves the form open.
 */
package com.belrivia.yazai.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.dq.itopic.activity.BaseActivity;
import com.dq.itopic.tools.HttpUtil;
import com.dq.itopic.views.AnimationYoYo;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;

import java.net.URLEncoder;

/**
 * Registers the phone number at the cloud server and keeps the user id and the baby's age in
 * months, then opens the main screen.
 */
public class RegistActivity extends BaseActivity {
	private static final String TAG = "UCS Regist";
	private EditText phone_et;
	private EditText age_et;
	private RegistTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		phone_et = (EditText) findViewById(R.id.regist_et_phone);
		age_et = (EditText) findViewById(R.id.regist_baby_et_age);
		findViewById(R.id.regist_btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = phone_et.getText().toString().trim();
				String age = age_et.getText().toString().trim();
				if (phone.equals("")) {
					AnimationYoYo.shakeView(phone_et);
					showErrorToast("请输入手机号码");
				} else if (!age.matches("\\d{1,3}")) {
					AnimationYoYo.shakeView(age_et);
					showErrorToast("请输入宝宝的月龄");
				} else {
					mTask = new RegistTask(phone, Integer.parseInt(age));
					mTask.execute();
				}
			}
		});
		UCSApplication.instance().addActivity(this);
	}

	private class RegistTask extends AsyncTask<Void, Integer, String> {
		private final String phone;
		private final int age;

		RegistTask(String phone, int age) {
			this.phone = phone;
			this.age = age;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// The phone is URL-encoded and ts is the current Unix time in seconds. Any
				// exception, including a null or malformed reply or a missing data object, is
				// logged and turned into null.
				String response = HttpUtil.getMsg("http://" + UCSApplication.CLOUD_SVR_IP
						+ "/itopic/api/user/regist?mobile=" + URLEncoder.encode(phone, "UTF-8")
						+ "&ts=" + (System.currentTimeMillis() / 1000));
				return JSON.parseObject(response).getJSONObject("data").getString("userid");
			} catch (Exception e) {
				Log.w(TAG, "regist failed " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String userId) {
			// Null covers network and parse failures; an empty id is treated the same way.
			if (userId == null || userId.equals("")) {
				showErrorToast();
				return;
			}
			// The registration time is stored as seconds cast to int.
			getUCSApplication().getMyUserBeanManager().storeUser(userId, age,
					(int) (System.currentTimeMillis() / 1000));
			getUCSApplication().preferenceUtil.setMobileNumber(phone);
			startActivity(new Intent(RegistActivity.this, MainActivity.class));
			finish();
		}
	}
}
