/*
 * Sends Wi-Fi setup to a toy as sound, using the ssid and passwd given in the launch extras. The
 * send button has Beluga write the network name, password and stored mobile number into a wave
 * stream file, then asks the user to confirm. Confirming starts a one-second countdown on a shared
 * Timer, and each tick is handed to the main thread. Once gotWaveFile has flagged the file as
 * ready, the next tick starts a WaveOutput thread to play it, and the button is restored when the
 * count runs out. A static instance exposes the running activity, and onDestroy stops the timer
 * and playback and deletes the generated file.
 */
package com.belrivia.yazai.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dq.itopic.activity.BaseActivity;
import com.renlavex.audio.WaveOutput;
import com.renlavex.audio.WaveOutputSound;
import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class TransWaveActivity extends BaseActivity {
	private static final String TAG = "UCS TransWave";
	/**
	 * Message code for one countdown tick, posted by the TimerTask and handled below.
	 */
	public static final int NETWORK_OTHER = 25;
	private static TransWaveActivity instance;
	public Handler mHandler = new Handler();
	/**
	 * Placeholder names; onCreate replaces all three with full paths under the app's files
	 * directory.
	 */
	private String ssidStr = "ssid.pcm";
	private String passwdStr = "passwd.pcm";
	private String mobileStr = "mobile.pcm";
	private boolean gotSsidFile = false;
	private boolean gotPasswdFile = false;
	private boolean gotMobileFile = false;
	private boolean gotPcmFile = false;
	private WaveOutput mWaveOutput;
	private WaveOutputSound mWaveOutputSound;
	private Thread waveOutputThread;
	private Thread waveOutputSoundThread;
	private String ssid;
	private String passwd;
	private Button sendBtn;
	/**
	 * Counted in one-second ticks; the "等待…秒" label set on confirm shows this number.
	 */
	private final int DELAYTIME = 11;
	private int CURRENTDELAYTIME;
	private Timer timer;
	private TimerTask task;

	/**
	 * The first tick fires at once, then every 1000 ms. The timer is created in onCreate and
	 * cancelled in onDestroy, so this only works in between.
	 */
	private void startTime() {
		CURRENTDELAYTIME = DELAYTIME;
		task = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(NETWORK_OTHER);
			}
		};
		timer.schedule(task, 0, 1000);
	}

	/**
	 * Cancels only the task, not the Timer, so the same Timer can run the next countdown after
	 * another confirm.
	 */
	private void cancelTime() {
		task.cancel();
		sendBtn.setClickable(true);
		sendBtn.setText(getResources().getString(R.string.do_provison));
	}

	/**
	 * The TimerTask runs on the Timer's thread, so each tick passes through this Handler, which is
	 * created with the activity on the main thread and so may update the button.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NETWORK_OTHER:
				// With DELAYTIME 11, the first tick shows 10 and the eleventh shows 0. The twelfth
				// finds 0 and restores the button, about 11 seconds after confirming.
				if (CURRENTDELAYTIME <= 0) {
					cancelTime();
				} else {
					CURRENTDELAYTIME--;
					sendBtn.setText("等待" + CURRENTDELAYTIME + "秒");
					// The flag is cleared before playback starts, so each file reported by
					// gotWaveFile is played once; cnt 1 is passed through to WaveOutput.
					if (gotSsidFile == true) {
						gotSsidFile = false;
						startPlayWaveThreads(ssidStr, passwdStr, mobileStr, 1);
					}
				}
				break;
			}
		}

	};

	public static final boolean isInstanciated() {
		return instance != null;
	}

	public static final TransWaveActivity instance() {
		// Callers should check isInstanciated first; this throws once onDestroy or a back key
		// release has cleared the field.
		if (null == instance) {
			throw new RuntimeException(
					"TransWaveActivity not instantiated yet");
		}
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Launch extras are required: without them getExtras returns null and reading ssid throws.
		Bundle bundle = getIntent().getExtras();
		ssid = bundle.getString("ssid");
		passwd = bundle.getString("passwd");
		setContentView(R.layout.activity_transwave);
		sendBtn = (Button) findViewById(R.id.provision_btn_done);
		initListener();
		timer = new Timer();
		instance = this;
		// The wave carries the Wi-Fi password, so it stays in the app's own storage.
		File toyDir = new File(getFilesDir()
				.getAbsoluteFile() + File.separator + "yazai");
		if (!toyDir.exists())
			toyDir.mkdir();
		ssidStr = getFilesDir().getAbsoluteFile()
				+ File.separator + "yazai" + File.separator + "ssid.pcm";
		passwdStr = getFilesDir()
				.getAbsoluteFile() + File.separator + "yazai" + File.separator
				+ "passwd.pcm";
		mobileStr = getFilesDir()
				.getAbsoluteFile() + File.separator + "yazai" + File.separator
				+ "mobile.pcm";

		UCSApplication.instance().addActivity(this);
	}

	private void initListener() {
		sendBtn.setOnClickListener(new View.OnClickListener() { // 询问框
					@Override
					public void onClick(final View view) {
						sendWaveInfo();
						AlertDialog.Builder builder = new AlertDialog.Builder(
								TransWaveActivity.this);
						builder.setTitle(
								getResources().getString(
										R.string.provison_confirm))
								.setMessage(
										getResources().getString(
												R.string.provison_confirm_msg))
								.setNegativeButton(
										getResources().getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// TODO 判定超时
												Log.d(TAG,"T.B.D USE TIMEOUT Ticking");
												sendBtn.setClickable(false);
												sendBtn.setText("等待" + DELAYTIME + "秒");
												startTime();

											}
										});
						Dialog alert = builder.create();
						alert.setCanceledOnTouchOutside(true);
						alert.show();
					}
				});
		findViewById(R.id.provision_abort).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TransWaveActivity.this.finish();
					}
				});
		findViewById(R.id.provision_done).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(TransWaveActivity.this,
								MainActivity.class);
						startActivity(i);
						TransWaveActivity.this.finish();
					}
				});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Clears the static instance as soon as back is released, ahead of onDestroy doing the
			// same.
			instance = null;
			break;
		}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		timer.cancel();
		if (task != null) {
			task.cancel();
			timer = null;
			task = null;
		}
		clearWaveThreads();
		clearWaveSoundThreads();
		new File(ssidStr).delete();
	}

	public void sendWaveInfo() {
		// Only KIND_JT devices get a stream; for any other device type this method does nothing.
		if (UCSApplication.devType == UCSApplication.KIND_JT) {
			Beluga.SetWaveStream(1);
			try {
				byte[] bytesConfig;
				// Joins ssid, password and mobile number with commas; for example home, abc and
				// 123 give the 12 bytes of home,abc,123. Every Java platform supports UTF-8, so
				// the catch only logs.
				bytesConfig = (ssid + "," + passwd + ","
						+ UCSApplication.instance().preferenceUtil
								.getMobileNumber()).getBytes("UTF-8");

				Beluga.GenWaveStream(bytesConfig, bytesConfig.length, ssidStr);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

	}


	public int gotWaveFile(String wavePcmFile) {
		// Only sets the flag; the next countdown tick on the main thread starts playback. The
		// return value is always 0.
		gotSsidFile = true;
		Log.d(TAG,"got wave file :" + wavePcmFile);
		return 0;
	}

	public void startPlayWaveThreads(String pcmFile_1, String pcmFile_2,
			String pcmFile_3, int cnt) {
		// Stops and drops any earlier output before creating a new one, so at most one WaveOutput
		// is held at a time.
		stopPlayWaveOutput();

		mWaveOutput = new WaveOutput(this, pcmFile_1, pcmFile_2, pcmFile_3, cnt);
		waveOutputThread = new Thread(mWaveOutput, "wave output"); // 音乐播放线程
		waveOutputThread.start(); // 启动线程
	}

	// 停止播放器输出
	public void stopPlayWaveOutput() {
		if (mWaveOutput != null) {
			mWaveOutput.stop();
			mWaveOutput = null;
		}
	}

	// 清除声音线程
	public void clearWaveThreads() {
		// Unlike stopPlayWaveOutput, this also interrupts the thread. It does nothing if output
		// was already stopped, since mWaveOutput is then null.
		if (mWaveOutput != null) {
			mWaveOutput.stop();
			waveOutputThread.interrupt();
			waveOutputThread = null;
			mWaveOutput = null;
		}
	}

	public void startPlayWaveSoundThreads(String wavFile) {
		stopPlayWaveOutputSound();

		mWaveOutputSound = new WaveOutputSound(this, wavFile);
		waveOutputSoundThread = new Thread(mWaveOutputSound, "wave sound output"); // 音乐播放线程
		waveOutputSoundThread.start(); // 启动线程
	}

	// 停止播放器输出
	public void stopPlayWaveOutputSound() {
		if (mWaveOutputSound != null) {
			mWaveOutputSound.stop();
			mWaveOutputSound = null;
		}
	}

	// 清除声音线程
	public void clearWaveSoundThreads() {
		if (mWaveOutputSound != null) {
			mWaveOutputSound.stop();
			waveOutputSoundThread.interrupt();
			waveOutputSoundThread = null;
			mWaveOutputSound = null;
		}
	}
}
