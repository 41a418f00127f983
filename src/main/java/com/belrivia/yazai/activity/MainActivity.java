/*
 * Hosts the app's main screen as an ActivityGroup. A tab bar switches child activities that are
 * embedded in the body layout, and registration opens as a separate activity. When both the stored
 * mobile number and the user id are non-empty, onCreate waits 300 ms, sets the beacon, downloads
 * the music list if the database holds none, and restores the last view. Otherwise it opens
 * registration after 3 s. A static instance lets other code reach the shared MediaPlayer and
 * toPlaySong/toPauseSong, which run in order on one background thread.
 */
package com.belrivia.yazai.activity;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dq.itopic.bean.MusicBean;
import com.dq.itopic.bean.MusicListResponse;
import com.dq.itopic.data.DBReq;
import com.dq.itopic.manager.MyUserBeanManager;
import com.dq.itopic.manager.SongPlayManager;
import com.dq.itopic.manager.VolumeManager;
import com.dq.itopic.tools.HttpUtil;
import com.dq.itopic.tools.JsonParser;
import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MainActivity extends ActivityGroup implements View.OnClickListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnBufferingUpdateListener {
	/**
	 * Shared by every log call here, including those in the inner task classes.
	 */
	private static String TAG = "UCS Main";
	private LinearLayout ll_music;
	private LinearLayout ll_test;
	private LinearLayout ll_setting;
	private LinearLayout tabbar;
	public Handler mHandler = new Handler();
	/**
	 * Only the most recent fetch task is held; each new fetch replaces the reference.
	 */
	private FetchMusicAllTask mTask;
	private LocalActivityManager activityManager;
	private LinearLayout bodyView;
	/**
	 * Set in onCreate and read through instance(), including by the play and pause tasks on their
	 * worker thread.
	 */
	private static MainActivity instance;
	private PlayHttpSongTask mPlayTask;
	private PauseHttpSongTask mPauseTask;
	/**
	 * Created at the end of onCreate and released in onDestroy; both player tasks reach it through
	 * instance() rather than through this field directly.
	 */
	public MediaPlayer mediaPlayer ;
	public AudioManager audioManager ;
	public VolumeManager volumeManager = new VolumeManager();
	
	/**
	 * Lets callers test for the instance first, because instance() throws instead of returning
	 * null.
	 */
	public static final boolean isInstanciated() {
		return instance != null;
	}

	public static final MainActivity instance() {
		if (instance == null) {
			throw new RuntimeException("UcsSingleActivity not instantiated yet");
		}
		return instance;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must be set before any showView call, since updateBodyView starts child activities
		// through it.
		activityManager = this.getLocalActivityManager();
		bodyView = (LinearLayout) findViewById(R.id.main_body);
		ll_music = (LinearLayout) findViewById(R.id.main_ll_music);
		ll_test = (LinearLayout) findViewById(R.id.main_ll_test);
		ll_setting = (LinearLayout) findViewById(R.id.main_ll_setting);
		tabbar = (LinearLayout) findViewById(R.id.tabbar);
		// Hidden until the first showView call, which makes it visible for every flag.
		tabbar.setVisibility(View.GONE);
		
		ll_music.setOnClickListener(this);
		ll_test.setOnClickListener(this);
		ll_setting.setOnClickListener(this);
		// Until this line runs, instance() throws.
		MainActivity.instance = this;
		UCSApplication.instance().addActivity(this);
		Log.w(TAG, "onCreated");

		// Both setup calls run synchronously, before either delayed runnable below can call
		// SetBeacon.
		UCSApplication.instance().checkInit();

		// initial beluga sdk
		UCSApplication.instance().initBeluga();

		// Registered only when both values are non-empty; onNewIntent checks the user id alone.
		if (!UCSApplication.instance().preferenceUtil.getMobileNumber().equals("") &&
				!UCSApplication.instance().getMyUserBeanManager().getUserId().equals("")	) {
			// The runnable runs on this thread after onCreate returns, so the receiver and
			// mediaPlayer created below already exist.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					UCSApplication.instance().firstCall();

					// call API to set beacon
					Beluga.SetBeacon(UCSApplication.instance().getTgtPhase());

					// A download starts only when the count is zero, so a filled database is not
					// fetched again.
					int totalMusicCnt = DBReq
							.getInstance(UCSApplication.instance()).getTotalMusicsCount();
					Log.d(TAG, "total musics : " + totalMusicCnt);
					if (totalMusicCnt == 0) {
						Log.d(TAG,
								"no music yet. download meta data from Cloud Server");
						mTask = new FetchMusicAllTask();
						mTask.execute("first load music");
					}
					// The fetch runs in the background, so this view can appear before any music
					// is stored; the task's "song.refresh" broadcast follows later.
					showView(UCSApplication.lastViewFlag);
				}
			}, 300);
		}else{
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showView(UCSApplication.FLAG_REGISTER);
					// This must come after showView(FLAG_REGISTER), which stores it. Resetting it makes
					// the next restore open the music tab rather than registration again.
					UCSApplication.lastViewFlag = UCSApplication.FLAG_MUSIC_INFO;
				}
			}, 3000);
		}
		// Paired with unregisterReceiver in onDestroy.
		registerMessageReceiver();
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent calls return this intent rather than the one that created the
		// activity.
		setIntent(intent);
		Log.w(TAG, "onNewIntent");
		if (!UCSApplication.instance().getMyUserBeanManager().getUserId().equals("")) {

			// call API to set beacon
			Beluga.SetBeacon(UCSApplication.instance().getTgtPhase());
			// Unlike onCreate, the view is shown before the music count is checked.
			showView(UCSApplication.lastViewFlag);

			int totalMusicCnt = DBReq
					.getInstance(UCSApplication.instance()).getTotalMusicsCount();
			Log.d(TAG, "total musics : " + totalMusicCnt);
			if (totalMusicCnt == 0) {
				Log.d(TAG,
						"no music yet. download meta data from Cloud Server");
				mTask = new FetchMusicAllTask();
				mTask.execute("first load music");
			}
		}else{
			Log.w(TAG,"need register");
			showView(UCSApplication.FLAG_REGISTER);
			UCSApplication.lastViewFlag = UCSApplication.FLAG_MUSIC_INFO;
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is always registered by then, because onCreate registers it without a
		// condition.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
		mediaPlayer.release();
	}

	private MessageReceiver mMessageReceiver;
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("phone.refresh");
		registerReceiver(mMessageReceiver, filter);
	}
	
	@Override
	public void onClick(View v) {
		// The setting check is a separate if, but the three ids differ, so at most one branch runs
		// per click.
		if (R.id.main_ll_music == v.getId()) {
			showView(UCSApplication.FLAG_MUSIC_INFO);
		}else if (R.id.main_ll_test == v.getId()) {
			showView(UCSApplication.FLAG_MUSIC_MOOD);
		}
		if (R.id.main_ll_setting == v.getId()) {
			showView(UCSApplication.FLAG_MUSIC_SETTING);
		}
	}
	
	/**
	 * The flags are UCSApplication's FLAG_MUSIC_INFO (music), FLAG_MUSIC_MOOD (comm),
	 * FLAG_MUSIC_SETTING (settings) and FLAG_REGISTER (registration). Any flag, even an unknown
	 * one, shows the tab bar and is stored as lastViewFlag.
	 */
	public void showView(int flag) {
		tabbar.setVisibility(View.VISIBLE);
		UCSApplication.lastViewFlag = flag;
		Log.d(TAG, "last view flag " + UCSApplication.lastViewFlag);
		// Registration is started as a normal activity, not embedded, so the body and tab colours
		// stay as they were.
		if (flag == UCSApplication.FLAG_REGISTER){
			Intent i = new Intent(this,RegistActivity.class);
			startActivity(i);
		} else if (flag == UCSApplication.FLAG_MUSIC_INFO) {
			updateBodyView(MusicDevelopInfoActivity.class);
			changeView(flag);
		}else if (flag == UCSApplication.FLAG_MUSIC_MOOD) {
			updateBodyView(CommActivity.class);
			changeView(flag);
		} else if (flag == UCSApplication.FLAG_MUSIC_SETTING) {
			updateBodyView(SettingActivity.class);
			changeView(flag);
		}
	}
	
	/**
	 * Gives the selected tab the pressed colour and resets the other two to plain blue.
	 */
	private void changeView(int flag) {
		switch (flag) {
		// FLAG_MUSIC_OVERALL is highlighted like the music tab. Other values leave the colours as
		// they are.
		case UCSApplication.FLAG_MUSIC_OVERALL:
		case UCSApplication.FLAG_MUSIC_INFO:
			ll_music.setBackgroundColor(getResources().getColor(R.color.blue_press));
			ll_test.setBackgroundColor(getResources().getColor(R.color.blue));
			ll_setting.setBackgroundColor(getResources().getColor(R.color.blue));
			break;
		case UCSApplication.FLAG_MUSIC_MOOD:
			ll_music.setBackgroundColor(getResources().getColor(R.color.blue));
			ll_test.setBackgroundColor(getResources().getColor(R.color.blue_press));
			ll_setting.setBackgroundColor(getResources().getColor(R.color.blue));
			break;
		case UCSApplication.FLAG_MUSIC_SETTING:
			ll_music.setBackgroundColor(getResources().getColor(R.color.blue));
			ll_test.setBackgroundColor(getResources().getColor(R.color.blue));
			ll_setting.setBackgroundColor(getResources().getColor(R.color.blue_press));
			break;
		}
	}
	
	public void updateBodyView(Class activityClass){
		// Clears the previous child's view so that only one child's decor view is in the body.
		bodyView.removeAllViews();
		Intent intent = new Intent(this,activityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The class name is the id, so each tab class has a single child record in the
		// LocalActivityManager.
		Window window = this.activityManager.startActivity(activityClass.getName(), intent);
		bodyView.addView(window.getDecorView());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True only when VolumeManager reports the key as handled; any other key, a false result
		// or a thrown exception falls through to super.onKeyDown.
		boolean retCode = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				Log.w(TAG,"key volume up");
				try {
					retCode = this.volumeManager.volumeUp();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				Log.w(TAG,"key volume down");
				try {
					retCode = this.volumeManager.volumeDown();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
		Log.w(TAG, "retCode " + retCode);
		return retCode ? retCode : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Sends the user to the home screen instead of finishing, so this activity and its
		// embedded children keep their state.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
		Log.d(TAG, "back press");
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is consumed on key up and routed to onBackPressed; other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Fetch music all task
	 */
	private class FetchMusicAllTask extends AsyncTask<String, Integer, String> {
		/**
		 * Written on the worker thread, read in onPostExecute; it becomes true only after every
		 * item has been added.
		 */
		boolean gotRsp = false;

		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute() called");
		}

		@Override
		protected String doInBackground(String... params) {
			Log.i(TAG, "doInBackground(Params... params) called");
			try{
				// Task1 get musiclist msg
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("userid", MyUserBeanManager.getMineUserID(UCSApplication.instance()));
				// ts is the current time in whole seconds, e.g. 12345678 ms gives ts=12345.
				MusicListResponse response = JsonParser.getMusicListResponse(HttpUtil.getMsg("http://" + UCSApplication.CLOUD_SVR_IP + "/itopic/api/music/getlist?max=0&ts="
						+ (System.currentTimeMillis() / 1000)));
				// A null response leaves gotRsp false; an exception partway through the loop also
				// leaves it false, even though earlier items are already stored.
				if (response != null ) {
					List<MusicBean> items = response.getData().getItems();
					int size = items.size();
					for (int j = 0; j < size; j++) {
						MusicBean item = items.get(j);
						DBReq.getInstance(UCSApplication.instance()).addMusic(item);
					}
					gotRsp = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progresses) {
			Log.i(TAG, "onProgressUpdate(Progress... progresses) called");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "onPostExecute(Result result) called");
			// Without a response the user gets an error toast and no refresh is broadcast.
			if(!gotRsp) {
				Toast.makeText(getApplicationContext(), "无法获取音乐内容，请检查网络", Toast.LENGTH_SHORT).show();
			} else {
				// On success the beacon is set again, and "song.refresh" tells listeners that the
				// music data changed.
				Beluga.SetBeacon(UCSApplication.instance().getTgtPhase());
				// broadcast song.refresh
				Intent mIntent = new Intent("song.refresh");  
	    	    sendBroadcast(mIntent);
			}
		}

		protected void onCancelled() {
			Log.i(TAG, "onCancelled() called");
		}
	}

	public class MessageReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("phone.refresh")) {

			}
		}
	}

	private class PlayHttpSongTask extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute() called");
		}

		@Override
		protected String doInBackground(String... params) {
			Log.i(TAG, "doInBackground(Params... params) called");
			try{
				// Only when changedSong is true does the task load SongPlayManager's current file;
				// otherwise it just resumes the prepared song.
				if	(changedSong) {
					MainActivity.instance().mediaPlayer.stop();
					MainActivity.instance().mediaPlayer.reset();
					MainActivity.instance().mediaPlayer.setDataSource(SongPlayManager.instance().curSongFile);
					// prepare() blocks until the source is ready, which is why it runs in
					// doInBackground.
					MainActivity.instance().mediaPlayer.prepare();
					// The duration is stored in SongPlayManager for code that reads the song
					// length, and pauseSongFile is marked "N/A".
					SongPlayManager.instance().mediaFileLengthInMilliseconds = MainActivity.instance().mediaPlayer.getDuration();
					SongPlayManager.instance().pauseSongFile = "N/A";
					// Cleared only after a successful prepare, so a failed load is attempted again
					// on the next play.
					changedSong = false;
				}
				// A song that failed to load is not started.
				MainActivity.instance().mediaPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}

			return null;
		}

		protected void onProgressUpdate(Integer... progresses) {
			Log.i(TAG, "onProgressUpdate(Progress... progresses) called");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "onPostExecute(Result result) called");
		}

		protected void onCancelled() {
			Log.i(TAG, "onCancelled() called");
		}
	}

	private class PauseHttpSongTask extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute() called");
		}

		@Override
		protected String doInBackground(String... params) {
			Log.i(TAG, "doInBackground(Params... params) called");
			// Because the executor is single-threaded, a pause requested after a play runs only
			// after that play's prepare and start have finished.
			MainActivity.instance().mediaPlayer.pause();
			return null;
		}

		protected void onProgressUpdate(Integer... progresses) {
			Log.i(TAG, "onProgressUpdate(Progress... progresses) called");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "onPostExecute(Result result) called");
		}

		protected void onCancelled() {
			Log.i(TAG, "onCancelled() called");
		}
	}

	/** The MediaPlayer is not thread safe, so its play and pause tasks run on this one thread. */
	private static final Executor PLAYER_EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * Starts true, so the first play loads a file.
	 */
	public boolean changedSong = true;

	public void onCompletion(MediaPlayer mp) {}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {}

	/**
	 * A new task is made on each call, because an AsyncTask instance can only be executed once.
	 */
	public void toPlaySong(){
		mPlayTask = new PlayHttpSongTask();
		// The player's own executor keeps play and pause from waiting behind a running fetch on the
		// default serial executor, and runs them one at a time, in order.
		mPlayTask.executeOnExecutor(PLAYER_EXECUTOR);
	}

	public void toPauseSong(){
		mPauseTask = new PauseHttpSongTask();
		mPauseTask.executeOnExecutor(PLAYER_EXECUTOR);
	}
}
