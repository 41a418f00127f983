/*
 * Keeps the registered user in a private preferences file and mirrors it in an in-memory UserBean.
 * checkUserInfo reloads the bean from the file, storeUser writes the file and then reloads, and
 * clean wipes both. Until checkUserInfo or storeUser has run, the getters see no user and return
 * empty defaults.
 */
package com.dq.itopic.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.dq.itopic.bean.UserBean;
import com.renlavex.ucs.UCSApplication;

public class MyUserBeanManager {
	private static final String PREF_FILE = "itopic_user";

	private Context context;
	private UserBean instance;

	public MyUserBeanManager(Context context) {
		this.context = context;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	}

	public void checkUserInfo() {
		SharedPreferences sp = getPreferences(context);
		String userid = sp.getString("userid", "");
		// An empty stored userid means no registered user, and the cached bean is dropped.
		if (userid.equals("")) {
			instance = null;
			return;
		}
		instance = new UserBean();
		instance.setUserid(userid);
		instance.setAge(sp.getInt("age", 0));
		instance.setTimestamp(sp.getInt("timestamp", 0));
	}

	// 注册成功后保存用户
	public void storeUser(String userid, int ageMonths, int timestamp) {
		// commit writes synchronously, so the checkUserInfo that follows reads the new values.
		getPreferences(context).edit().putString("userid", userid).putInt("age", ageMonths)
				.putInt("timestamp", timestamp).commit();
		checkUserInfo();
	}

	public UserBean getInstance() {
		return instance;
	}

	public String getUserId() {
		return instance == null ? "" : instance.getUserid();
	}

	/**
	 * Reads the file directly, so it works without a manager instance or a loaded bean.
	 */
	public static String getMineUserID(Context context) {
		return getPreferences(context).getString("userid", "");
	}

	public int getTimestamp() {
		return instance == null ? 0 : instance.getTimestamp();
	}

	public int getAgeNum() {
		return instance == null ? 0 : instance.getAge();
	}

	public String getAge() {
		// Maps the app's target phase 2, 3 or 4 to the matching phase constant; any other value,
		// including 1 or 0, yields PHASE_ONE.
		switch (UCSApplication.instance().getTgtPhase()) {
		case 2:
			return UCSApplication.PHASE_TWO;
		case 3:
			return UCSApplication.PHASE_THREE;
		case 4:
			return UCSApplication.PHASE_FOUR;
		default:
			return UCSApplication.PHASE_ONE;
		}
	}

	public void clean() {
		getPreferences(context).edit().clear().commit();
		instance = null;
	}
}
