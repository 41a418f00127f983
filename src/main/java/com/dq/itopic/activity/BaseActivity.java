/*
 * Base Android activity for the app's screens: on create it asks the UCSApplication to run its
 * init check and gets the notification service, and resume and pause set and clear a static
 * visibility flag. The back key sends the app to the home screen, checkLogined opens
 * RegistActivity when the user id from the application's user bean manager is empty, and helpers
 * cover progress dialogs, tip toasts and the soft keyboard.
 */
package com.dq.itopic.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dq.itopic.bean.UserBean;
import com.dq.itopic.views.TipsToast;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;
import com.belrivia.yazai.activity.RegistActivity;
import com.belrivia.yazai.layout.MProgressDialog;

public class BaseActivity extends Activity{

	private static final String TAG = "UCS Base";
	private static final int notifiId = 0x0b;
	
	public static final int NETWORK_SUCCESS_DATA_RIGHT = 1;
	public static final int NETWORK_SUCCESS_PAGER_RIGHT = 2;
	public static final int NETWORK_FAIL = 5;
	public static final int NETWORK_SUCCESS_DATA_ERROR = 6;
	public static final int NETWORK_OTHER = 25;
	
	/**
	 * Static, so one flag is shared by every activity that extends this class; the last resume or
	 * pause among them decides its value.
	 */
	public static boolean isVisible = false;
	public  MProgressDialog progress;
	protected NotificationManager notificationManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the notification manager is fetched, so the application's check happens
		// first on every create.
		checkInit();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	/**
	 * 判断是否登录，若没登录则跳转到登录界面
	 * 
	 * @param none
	 * @return boolean
	 */
	public boolean checkLogined() {
		// Order matters: "".equals(null) is false, so a null id reaches the null test without an
		// exception.
		if ("".equals(getUserID()) || getUserID() == null) {
			Intent intent = new Intent(BaseActivity.this, RegistActivity.class);
			startActivity(intent);
			return false;
		} else {
			return true;
		}
	}
	
	private void checkInit() {
		UCSApplication app = getUCSApplication();
		app.checkInit();
	}
	
	@Override
	public void onBackPressed() {
		// Starts the home screen in a new task, so back moves the app to the background without
		// finishing this activity.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
		Log.d(TAG, "back press");
	}
	
	/*
	 * 返回键控制
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		// Back is handled on key up and always reported as consumed; other keys fall through to
		// the default handling.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			flag = true;
			break;
		default:
			flag = super.onKeyUp(keyCode, event);
			break;
		}
		return flag;
	}


	@Override
	protected void onResume() {
		super.onResume();
		setVisible(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		setVisible(false);
	}

	/**
	 * 初始化进度条消除方法
	 */
	public void initProgressDialog() {
		initProgressDialog(true, null);
	}

	/**
	 * 初始化进度条消除方法
	 * 
	 * @param cancelable
	 *            定义进度条出现后能否被消除
	 */
	public void initProgressDialog(boolean cancelable, String msg) {
		initProgressDialog(this, cancelable, msg);
	}

	/**
	 * 初始化进度条消除方法
	 * 
	 * @param mContext
	 *            上下文对象
	 * @param cancelable
	 *            定义进度条出现后能否被消除
	 */
	public void initProgressDialog(Context mContext, boolean cancelable, String msg) {
		// Replaces any earlier dialog in progress; until one of these overloads runs, progress is
		// null.
		progress = new MProgressDialog(mContext, cancelable);
	}

	/**
	 * 显示错误Toast
	 * 
	 * @param none
	 * @return void
	 */
	public void showErrorToast() {
		showFailTips("无法连接到网络\n请稍后再试");
	}
	
	// 显示Toast提示框
	public void showFailTips(String text) {
		// Built from the application's base context rather than the activity, with the default tip
		// look; showSuccessTips adds the success icon.
		TipsToast toast = TipsToast.makeText_2(getApplication().getBaseContext(), text, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public void showSuccessTips(String text){
		TipsToast toast = TipsToast.makeText_2(getApplication().getBaseContext(), text, Toast.LENGTH_SHORT);
		toast.setIcon(R.drawable.tips_success);
		toast.show();
	}

	/**
	 * 显示错误Toast
	 * 
	 * @param err
	 *            错误信息
	 * @return void
	 */
	public void showErrorToast(String err) {
		Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Title设置方法，需要被覆盖
	 * 
	 * @param titleName
	 *            标题名
	 * @return void
	 */
	public void setTitleName(String titleName) {
	}

	/**
	 * 返回按钮的监听回调
	 * 
	 * @param none
	 * @return void
	 */
	public void BackButtonListener() {
	}

	/*
	 * 获取上下文对象
	 */
	public UCSApplication getUCSApplication() {
		return (UCSApplication) getApplication();
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param v
	 *            封装点击事件的view
	 * @return void
	 */
	public void hideKeyboard(View v) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param none
	 * @return void
	 */
	public void hideKeyboard() {
		hideKeyboard(this.getWindow().getDecorView());
	}

	/**
	 * 显示键盘
	 * 
	 * @param et
	 *            输入框
	 * @return void
	 */
	public void showKeyboard(EditText et) {

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}

	public String getUserID() {
		UserBean bean = getUCSApplication().getMyUserBeanManager().getInstance();
		// Returns "" when the manager has no current bean, which checkLogined treats as not logged
		// in.
		return bean == null ? "" : bean.getUserid();
	}

	@Override
	public void setVisible(boolean value) {
		isVisible = value;
	}

	public boolean isVisible() {
		return isVisible;
	}

}
