/*
 * A music browser screen that plays songs either on the phone's media player, through
 * MainActivity, or on a toy, through Beluga.SetSong; the songTgt preference chooses which, and 2
 * means the toy. A top cover list shows five categories with song counts from DBReq. A left menu
 * switches the right side between a grid of subtype tiles and a list of songs, and tapping a tile
 * loads its songs into that list. SongPlayManager's singleton fields (playState, songId, subtype,
 * curSongFile) are the playback state shared by the play, next and progress code. onCreate starts
 * a 100 ms progress poller and a "song.refresh" receiver, and onDestroy stops both.
 */
package com.belrivia.yazai.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dq.itopic.activity.BaseActivity;
import com.dq.itopic.bean.MusicBean;
import com.dq.itopic.data.DBReq;
import com.dq.itopic.manager.SongPlayManager;
import com.dq.itopic.manager.VolumeManager;
import com.dq.itopic.view.gallery.CircleProgressView;
import com.dq.itopic.view.gallery.VolumCircleBar;
import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.UCSApplication;
import com.belrivia.yazai.R;
import com.belrivia.yazai.adapter.MusciCoverListAdapter;
import com.belrivia.yazai.adapter.MusciDevelopInfoDiyListAdapter;
import com.belrivia.yazai.adapter.MusciDevelopInfoListAdapter;
import com.belrivia.yazai.adapter.MusciDevelopMenuListAdapter;
import com.belrivia.yazai.adapter.MusicDetailListAdapter;
import com.belrivia.yazai.bean.MusicDevelopBean;
import com.belrivia.yazai.bean.MusicDevelopInfoBean;
import com.belrivia.yazai.bean.MusicDevelopMenuItemBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements click, item-click, VolumeManager and MediaPlayer completion callbacks, so this one
 * instance handles every button, list tap, volume key and end-of-track event on the screen.
 */
public class MusicDevelopInfoActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, VolumeManager.Listener, MediaPlayer.OnCompletionListener {

	private static final String TAG="UCS MusicInfo";
	/**
	 * Static and true only between onResume and onPause; the volume handlers pop up the big volume
	 * dial only while it is set.
	 */
	private static boolean isSelfActivityVisible=false;
	
	// 成长音乐、日常音乐、能力开发、情感音乐的菜单列表
	private List<MusicDevelopMenuItemBean> menuItemBeansList;
	private MusciDevelopMenuListAdapter menuListAdapter;
	// 阶段列表
	private List<MusicDevelopInfoBean> infoBeansList;
	private MusciDevelopInfoListAdapter infoListAdapter;
	// 子项列表
	private List<MusicBean> infoItemBeansList;
	private MusicDetailListAdapter itemDetailListAdapter;
	// 自定义列表
	private List<MusicDevelopInfoBean> diyItemBeansList;
	private MusciDevelopInfoDiyListAdapter diyListAdapter;

	// 顶部各音乐类型列表
	private List<MusicDevelopBean> list;
	private MusciCoverListAdapter listAdapter;

	private Context mContext;
	private ListView mListView;
	private ListView leftListView;
	private ListView rightListView;
	private GridView mGridView;
	private Button btn_back;
	private TextView tv_title;
	private TextView tv_subtype;
	private RelativeLayout rel_bootom;
	private TextView tv_playname;
	private ImageView iv_play;
	private ImageView iv_next;
	private VolumCircleBar iv_spk;
	private ImageView songTgtSwitch;
	
	private ProgressBar progressBar;

	private CircleProgressView bigVolumeSpk;

	/**
	 * Last category index handed to setTitleAndMenuByType or updateInfoData; starts from the
	 * "type" intent extra, which defaults to 1.
	 */
	private int type;
	/**
	 * Records whether the bottom play zone was showing when back was pressed, so the next cover
	 * tap can restore it once and then clear the flag.
	 */
	private boolean shouldShowPlayZone = false;
	/**
	 * Number of consecutive polls in which the toy reported the same progress, capped at 150; the
	 * poller uses it to detect a finished toy song.
	 */
	private int sameCnt=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_develop_info);
		mContext = this;
		type = getIntent().getIntExtra("type", 1);
		initView();
		// The stored speaker volume is a 0..100 percentage; the small dial takes a 0..1 fraction
		// (e.g. 40 becomes 0.4) while the big dial takes the raw percentage.
		double tmpProgress = UCSApplication.instance().preferenceUtil.getSpkVolume() / 100.0;
		iv_spk.setProgress(tmpProgress);
		progressBar = (ProgressBar) findViewById(R.id.music_develop_info_progress);
		bigVolumeSpk = (CircleProgressView) findViewById(R.id.bigCircleSpk);
		bigVolumeSpk.setmTxtHint1("音乐音量");
		bigVolumeSpk.setProgress(UCSApplication.instance().preferenceUtil.getSpkVolume());

		// Must follow initView, because it attaches listeners to the views that initView looks up.
		initListener();
		leftListView.setOnItemClickListener(this);
		mGridView.setOnItemClickListener(this);
		// mListView is looked up here rather than in initView, and it has to exist before
		// getCoverData sets its adapter.
		mListView = (ListView) findViewById(R.id.music_develop_listview);
		mListView.setOnItemClickListener(this);
		listAdapter = new MusciCoverListAdapter(this);
		list = new ArrayList<MusicDevelopBean>();
		// Needs listAdapter and list, which are created just above.
		getCoverData();
		btn_back.setVisibility(View.GONE);
		// These three calls create the menu, grid and song lists and their adapters;
		// updateInfoData, onItemClick and playBtnClicked all read them, so they must run before
		// any tap can arrive.
		setMenuData();
		initInfoData();
		initInfoItemData();
		tv_title.setText(R.string.main_music);
		
		// The first progress poll runs after one second, and the runnable then reposts itself
		// every 100 ms until onDestroy removes it.
		handler.postDelayed(runnable, 1000);
		registerMessageReceiver();
		
		UCSApplication.instance().addActivity(this);
		// When the phone player finishes a track, onCompletion is called and flips the shown play
		// state to paused.
		MainActivity.instance().mediaPlayer.setOnCompletionListener(this);
	}

	@Override
	protected void onResume() {
		isSelfActivityVisible=true;
		MainActivity.instance().volumeManager.registerListener(this);
		// With no host mobile number the target switch is hidden, and the stored target is left as
		// it is.
		if (UCSApplication.instance().preferenceUtil.getHostMobileNumber().equals("")) {
			songTgtSwitch.setVisibility(View.INVISIBLE);
		}
		else {
			int selectPhone=UCSApplication.instance().preferenceUtil.getSongTgt();
			// Target values 0 and 1 show the phone icon; any other value shows the toy icon.
			if ((selectPhone!=0)&&(1!=selectPhone)) {
				songTgtSwitch.setImageResource(R.drawable.select_toy);
			}
			else {
				songTgtSwitch.setImageResource(R.drawable.select_phone);
			}
			songTgtSwitch.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		isSelfActivityVisible=false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(runnable);
		handler.removeCallbacks(volumeRunnable);
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onVolumeUp() {
		// Both branches return true, so the volume key is always consumed here and the system
		// never applies its own change on top.
		boolean ret = false;
		Log.w(TAG, "key volume up");
		int selectToy = UCSApplication.instance().preferenceUtil.getSongTgt();
		// toy not selected: adjust the phone's music volume and consume the event, so the system
		// doesn't adjust it again
		if (selectToy!=2) {
			Log.w(TAG, "select toy "+selectToy+", return true");
			MainActivity.instance().audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			ret = true;
		}
		else {
			// The toy volume moves in steps of 0.01 on a 0..1 scale and is clamped, e.g. 0.995 +
			// 0.01 clamps to 1.0 and is stored as 100. The stored value is the rounded
			// percentage, 0..100.
			double value = iv_spk.getProgress() + 0.01f;
			if (value > 1.0f)
				value = 1.0f;
			int tmpValue=(int) Math.round(value * 100);
			iv_spk.setProgress(value);
			bigVolumeSpk.setProgress(tmpValue);
			// The toy receives the new absolute percentage, not a step.
			Beluga.SetSong(UCSApplication.SONG_CMD_VOLUME, 0, 0, 0, 0, tmpValue, "N/A");
			// Removing the pending hide before reposting it keeps the big dial up until two
			// seconds after the last key press.
			if (true==isSelfActivityVisible) {
				bigVolumeSpk.setVisibility(View.VISIBLE);
				handler.removeCallbacks(volumeRunnable);
				handler.postDelayed(volumeRunnable, 2000);
			}
			// Persisted so that onCreate and the play commands, which resend getSpkVolume before
			// playing on the toy, pick up the new level.
			UCSApplication.instance().preferenceUtil.setSpkVolume(tmpValue);
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean onVolumeDown() {
		boolean ret = false;
		Log.w(TAG, "key volume down");
		int selectToy = UCSApplication.instance().preferenceUtil.getSongTgt();
		// toy not selected: adjust the phone's music volume and consume the event, so the system
		// doesn't adjust it again
		if (selectToy!=2) {
			MainActivity.instance().audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			Log.w(TAG, "select toy "+selectToy+", return true");
			ret = true;
		}
		else {
			// Mirror of onVolumeUp: e.g. 0.004 − 0.01 clamps to 0.0 and is stored as 0; rounding
			// absorbs the small error of the 0.01f float step.
			double value = iv_spk.getProgress() - 0.01f;
			if (value < 0.0f)
				value = 0.0f;
			int tmpValue=(int) Math.round(value * 100);
			iv_spk.setProgress(value);
			bigVolumeSpk.setProgress(tmpValue);
			Beluga.SetSong(UCSApplication.SONG_CMD_VOLUME, 0, 0, 0, 0, tmpValue, "N/A");
			if (true==isSelfActivityVisible) {
				bigVolumeSpk.setVisibility(View.VISIBLE);
				handler.removeCallbacks(volumeRunnable);
				handler.postDelayed(volumeRunnable, 2000);
			}
			UCSApplication.instance().preferenceUtil.setSpkVolume(tmpValue);
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retCode;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				retCode = onVolumeUp();
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				retCode = onVolumeDown();
				break;
			default:
				retCode = super.onKeyDown(keyCode, event);
				break;
		}
		return retCode;
	}

	private void initView() {
		btn_back = (Button) findViewById(R.id.music_develop_info_btn_back);
		tv_title = (TextView) findViewById(R.id.music_develop_info_tv_title);
		tv_subtype = (TextView) findViewById(R.id.music_develop_info_subtype);
		tv_playname=(TextView) findViewById(R.id.music_develop_info_playname);
		leftListView = (ListView) findViewById(R.id.music_develop_info_left_listview);
		rightListView = (ListView) findViewById(R.id.music_develop_info_right_listview);
		mGridView = (GridView) findViewById(R.id.music_develop_info_right_gridview);
		rel_bootom = (RelativeLayout) findViewById(R.id.music_develop_info_bootom_rel);
		iv_play = (ImageView) findViewById(R.id.music_develop_info_play);
		iv_next = (ImageView) findViewById(R.id.music_develop_info_next);
		iv_spk = (VolumCircleBar) findViewById(R.id.circleSpk);
		songTgtSwitch = (ImageView)findViewById(R.id.song_tgt_switch);
		
	}

	private void initListener() {
		btn_back.setOnClickListener(this);
		iv_play.setOnClickListener(this);
		iv_next.setOnClickListener(this);
		iv_spk.setOnClickListener(this);
		songTgtSwitch.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Back returns from a category to the cover list. It first remembers whether the play zone
		// was visible, then hides it, since the cover list is shown without it.
		if (R.id.music_develop_info_btn_back == v.getId()) {
			if (rel_bootom.getVisibility()==View.VISIBLE) {
				shouldShowPlayZone = true;
			}
			else {
				shouldShowPlayZone=false;
			}
			rel_bootom.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			btn_back.setVisibility(View.GONE);
			tv_title.setText(getResources().getString(R.string.main_music));
			tv_subtype.setText(" ");

		} else if (R.id.music_develop_info_play == v.getId()) {
			// Passes the current state; playBtnClicked treats 1 as "now playing, so pause" and
			// anything else as "play".
			playBtnClicked(true, SongPlayManager.instance().playState);
		} else if (R.id.music_develop_info_next == v.getId()) {
			nextBtnClicked();
		}
		else if (R.id.circleSpk ==v.getId()) {
			// The small dial only shows this hint; the big dial appears only when the play zone is
			// visible and hides itself two seconds later.
			Toast.makeText(this, "请使用手机音量键调节芽儿听听音乐音量", Toast.LENGTH_SHORT).show();
			if (rel_bootom.getVisibility() == View.VISIBLE) {
				bigVolumeSpk.setVisibility(View.VISIBLE);
				handler.removeCallbacks(volumeRunnable);
				handler.postDelayed(volumeRunnable, 2000);
			}
			
		}
		else if (R.id.song_tgt_switch == v.getId()) {
			// Pause playback on phone and toy first
			MainActivity.instance().toPauseSong();
			Beluga.SetSong(UCSApplication.SONG_CMD_PAUSE, SongPlayManager.instance().songId, 0, 0, 0, 0, "N/A");
			int selectPhone=UCSApplication.instance().preferenceUtil.getSongTgt();
			// Flips the target: a value other than 0 or 1 (the toy) becomes 1 (phone), and 0 or 1
			// becomes 2 (toy).
			if ((selectPhone!=0)&&(selectPhone!=1)) {
				songTgtSwitch.setImageResource(R.drawable.select_phone);
				UCSApplication.instance().preferenceUtil.setSongTgt(1);
			}
			else {
				songTgtSwitch.setImageResource(R.drawable.select_toy);
				UCSApplication.instance().preferenceUtil.setSongTgt(2);
			}
			// Playback was already paused on both sides above, so doAction=false only moves the
			// shared state from 1 to 0 and updates the icons, without sending another command.
			if (SongPlayManager.instance().playState==1) {
				playBtnClicked(false, SongPlayManager.instance().playState);
			}
		}
	}

	/**
	 * Maps cover types 1..5 to menu indexes 2..6 (index = type + 1), matching the
	 * updateInfoData(type + 1) call in onItemClick. Every entry is unchecked first, so at most one
	 * ends up checked; a type outside 1..5 leaves none checked and the title unchanged. Requires
	 * at least seven menu entries, which setMenuData provides.
	 */
	private void setTitleAndMenuByType(int targetType) {
		Log.d(TAG, "cover targetType "+targetType);
		type = targetType;
		for (int i = 0; i < menuItemBeansList.size(); i++) {
			menuItemBeansList.get(i).setChecked(false);
		}
		if (targetType == 1) {
			tv_title.setText(menuItemBeansList.get(2).getTitle());
			menuItemBeansList.get(2).setChecked(true);
			Log.d(TAG, menuItemBeansList.get(2).getTitle());
		} else if (targetType == 2) {
			tv_title.setText(menuItemBeansList.get(3).getTitle());
			menuItemBeansList.get(3).setChecked(true);
			Log.d(TAG, menuItemBeansList.get(3).getTitle());
		} else if (targetType == 3) {
			tv_title.setText(menuItemBeansList.get(4).getTitle());
			menuItemBeansList.get(4).setChecked(true);
			Log.d(TAG, menuItemBeansList.get(4).getTitle());
		} else if (targetType == 4) {
			tv_title.setText(menuItemBeansList.get(5).getTitle());
			menuItemBeansList.get(5).setChecked(true);
			Log.d(TAG, menuItemBeansList.get(5).getTitle());
		} else if (targetType == 5) {
			tv_title.setText(menuItemBeansList.get(6).getTitle());
			menuItemBeansList.get(6).setChecked(true);
			Log.d(TAG, menuItemBeansList.get(6).getTitle());
		}
	}

	/**
	 * Seven entries in fixed order. A tapped position is passed straight to updateInfoData as
	 * targetType, so this order must stay in step with that method's cases: 0 and 1 song lists,
	 * 2..5 subtype grids, 6 a nature-sound list.
	 */
	private void setMenuData() {
		menuItemBeansList = new ArrayList<MusicDevelopMenuItemBean>();
		menuItemBeansList
				.add(new MusicDevelopMenuItemBean(
						mContext.getString(R.string.music_develop_type5_title),
						false));
		menuItemBeansList
				.add(new MusicDevelopMenuItemBean(
						mContext.getString(R.string.music_develop_type7_title),
						false));
		menuItemBeansList
				.add(new MusicDevelopMenuItemBean(
						mContext.getString(R.string.music_develop_type1_title),
						false));
		menuItemBeansList
				.add(new MusicDevelopMenuItemBean(
						mContext.getString(R.string.music_develop_type2_title),
						false));
		menuItemBeansList
				.add(new MusicDevelopMenuItemBean(
						mContext.getString(R.string.music_develop_type3_title),
						false));
		menuItemBeansList
				.add(new MusicDevelopMenuItemBean(
						mContext.getString(R.string.music_develop_type4_title),
						false));
		menuItemBeansList
				.add(new MusicDevelopMenuItemBean(
						mContext.getString(R.string.music_develop_type9_title),
						false));
		menuListAdapter = new MusciDevelopMenuListAdapter(mContext);
		menuListAdapter.setData(menuItemBeansList);
		leftListView.setAdapter(menuListAdapter);
		menuListAdapter.notifyDataSetChanged();

	}

	/**
	 * Either fills the song list from the database (types 0, 1 and 6) or rebuilds the grid tiles
	 * from fixed tables (every other type), and shows whichever view matches.
	 */
	private void updateInfoData(int targetType) {
		Log.d(TAG, "update info targetType "+targetType);
		type=targetType;
		// 成长音乐、日常音乐、能力开发、情感音乐 的阶段和子项界面
		if (targetType<2) {  // last visited or favorite songs
			mGridView.setVisibility(View.GONE);
			rightListView.setVisibility(View.VISIBLE);
			boolean lastvisit=false;
			boolean favorite=false;
			if (targetType==0) { // last visited
				lastvisit=true;
			}
			else if (targetType==1) { // favorites
				favorite=true;
			}
			// Cleared and refilled in place: this is the instance handed to setData in
			// initInfoItemData, and the adapter is notified afterwards.
			infoItemBeansList.clear();  //clear data in item list
			// Results are filtered by the user's age phase; subtype "N/A" together with the
			// lastvisit or favorite flag chooses which songs come back.
			String phase = UCSApplication.instance().getMyUserBeanManager().getAge();
			ArrayList<MusicBean> musicBeans = DBReq.getInstance(getUCSApplication()).getMusicBean(phase, "N/A", lastvisit, favorite);
			infoItemBeansList.addAll(musicBeans);
			itemDetailListAdapter.notifyDataSetChanged();
		} 
		else  if (targetType == 6) { // 自然音
			mGridView.setVisibility(View.GONE);
			rightListView.setVisibility(View.VISIBLE);
			infoItemBeansList.clear();
			String phase = UCSApplication.instance().getMyUserBeanManager().getAge();
			// Same query path as above, with the NATURE subtype and both flags off.
			ArrayList<MusicBean> musicBeans = DBReq.getInstance(getUCSApplication()).getMusicBean(phase, "NATURE",false,false);
			infoItemBeansList.addAll(musicBeans);
			itemDetailListAdapter.notifyDataSetChanged();
		}
		else {
			// Each tile carries a subtype key; a tap on a tile passes that key to
			// setDetailItemData to load its songs.
			mGridView.setVisibility(View.VISIBLE);
			rightListView.setVisibility(View.GONE);
			infoBeansList.clear();
			// A targetType outside 2..5 leaves an empty grid. The manager's subtype stays that of
			// the playing song, which the pause and play commands read.
			if (targetType == 2) { // 成长音乐
				infoBeansList.add(new MusicDevelopInfoBean("", "0-6个月", "GROWTH",
						0, R.drawable.growth06, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "6-12个月",
						"GROWTH", 0, R.drawable.growth612, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "12-24个月",
						"GROWTH", 0, R.drawable.growth1224, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "24-36个月",
						"GROWTH", 0, R.drawable.growth2436, 0));
			} else if (targetType == 3) { // 日常音乐
				infoBeansList.add(new MusicDevelopInfoBean("", "促进睡眠",
						"SLEEP", 0, R.drawable.daily_sleep, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "安抚情绪",
						"CRY", 0, R.drawable.daily_cry, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "增加乐趣",
						"PLAY", 0, R.drawable.daily_play, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "促进食欲",
						"EAT", 0, R.drawable.daily_eat, 0));
			} else if (targetType == 4) { // 能力开发
				infoBeansList.add(new MusicDevelopInfoBean("", "想象力",
						"IMAGINE", 0, R.drawable.dev_imagine, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "记忆力",
						"MEMORY", 0, R.drawable.dev_memory, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "理解力",
						"COMPREHEND", 0, R.drawable.dev_comprehend, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "注意力",
						"FOCUS", 0, R.drawable.dev_focus, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "语言",
						"LANGUAGE", 0, R.drawable.dev_lang, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "乐感",
						"RYTHM", 0, R.drawable.dev_rhythm, 0));
			} else if (targetType == 5) { // 情感音乐
				infoBeansList.add(new MusicDevelopInfoBean("", "欢快",
						"CHEERFUL", 0, R.drawable.mood_cheerful, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "舒缓",
						"LEISURELY", 0, R.drawable.mood_leisurely, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "动感",
						"DYNAMIC", 0, R.drawable.mood_dynamic, 0));
				infoBeansList.add(new MusicDevelopInfoBean("", "优雅",
						"GRACE", 0, R.drawable.mood_grace, 0));
			}
			// While playing, only the first grid entry whose subtype equals the playing song's
			// subtype is marked.
			if (SongPlayManager.instance().playState==1) {
				Log.d(TAG, "playState = 1, update entry btn img");
				for (int i=0;i<infoBeansList.size();i++) {
					if (infoBeansList.get(i).getSubtype().equals(SongPlayManager.instance().subtype)) {
						infoBeansList.get(i).setPlayState(1);
						break;
					}
				}
			}
			// Only this list's tile state is refreshed here; the left menu adapter is notified by
			// the callers.
			infoListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The grid starts visible but empty; updateInfoData fills it later. The adapter receives the
	 * bottom play-zone views (name, play button, progress bar).
	 */
	private void initInfoData() {
		mGridView.setVisibility(View.VISIBLE);
		rightListView.setVisibility(View.GONE);
		infoBeansList = new ArrayList<MusicDevelopInfoBean>();
		infoListAdapter = new MusciDevelopInfoListAdapter(mContext, rel_bootom,
				tv_playname,iv_play, progressBar);
		infoListAdapter.setData(infoBeansList);
		mGridView.setAdapter(infoListAdapter);
		infoListAdapter.notifyDataSetChanged();
	}

	/**
	 * The song list starts empty, and its adapter receives the same play-zone views as the grid
	 * adapter. playBtnClicked, nextBtnClicked and the poller all read and mark this list.
	 */
	private void initInfoItemData() {
		infoItemBeansList = new ArrayList<MusicBean>();
		itemDetailListAdapter = new MusicDetailListAdapter(mContext,
				rel_bootom, tv_playname,iv_play, progressBar);
		itemDetailListAdapter.setData(infoItemBeansList);
		rightListView.setAdapter(itemDetailListAdapter);
		itemDetailListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getId() == R.id.music_develop_info_left_listview) { // 左边菜单列表点击事件
			// Sends the target phase to the toy before the category switches.
			Beluga.SetBeacon(UCSApplication.instance().getTgtPhase());
			// Checks only the tapped entry, so exactly one menu entry stays checked.
			tv_title.setText(menuItemBeansList.get(position).getTitle());
			for (int i = 0; i < menuItemBeansList.size(); i++) {
				if (i == position)
					menuItemBeansList.get(i).setChecked(true);
				else
					menuItemBeansList.get(i).setChecked(false);
			}
			menuListAdapter.notifyDataSetChanged();
			// Position 7 only logs; every other position makes the grid clickable again.
			if (position == 7) {
				Log.w(TAG, "T.B.D disable diy");
			} else {
				mGridView.setClickable(true);
			}
			updateInfoData(position);
			infoListAdapter.notifyDataSetChanged();
			tv_subtype.setText(" ");

		} else if (parent.getId() == R.id.music_develop_info_right_gridview) { // 查看详细列表
			// Stay empty if no index matches, and setDetailItemData then queries with an empty
			// subtype.
			String targetSubType = "";
			String subtypeDesc="";
			for (int i = 0; i < menuItemBeansList.size(); i++) {
				if (i == position) {
					targetSubType = infoBeansList.get(i).getSubtype();
					subtypeDesc = infoBeansList.get(i).getDesc();
					break;
				}
			}
			setDetailItemData(targetSubType);
			tv_subtype.setText(subtypeDesc);

		} else if (parent.getId() == R.id.music_develop_listview) { // 上边音乐列表点击事件
			Log.d(TAG, "cover clicked");
			Beluga.SetBeacon(UCSApplication.instance().getTgtPhase());
			// Cover type 1..5 becomes menu index and targetType type + 1; e.g. cover type 2 checks
			// menu index 3 and shows the four daily-music tiles.
			int menuType = list.get(position).getType();
			setTitleAndMenuByType(menuType); 
			updateInfoData(list.get(position).getType() + 1);
			mListView.setVisibility(View.GONE);
			btn_back.setVisibility(View.VISIBLE);
			// Restores the play zone only if back hid it while it was visible, and clears the flag
			// so this happens once.
			if (shouldShowPlayZone) {
				rel_bootom.setVisibility(View.VISIBLE); 
				shouldShowPlayZone=false;
			}
			menuListAdapter.notifyDataSetChanged();
		}
	}

	// 查询子项歌曲数据
	private void setDetailItemData(String targetSubtype) {
		// Hides the cover list and the grid and shows the song list for one subtype. An empty
		// result becomes a single placeholder row with id "0" and the nomore picture; the id has
		// to be numeric because playBtnClicked and nextBtnClicked parse every row id with
		// Integer.parseInt.
		Log.d(TAG, "detail data subtype "+targetSubtype);
		mListView.setVisibility(View.GONE);
		mGridView.setVisibility(View.GONE);
		rightListView.setVisibility(View.VISIBLE);

		infoItemBeansList.clear();
		String phase = UCSApplication.instance().getMyUserBeanManager().getAge();
		ArrayList<MusicBean> musicBeans = DBReq.getInstance(getUCSApplication()).getMusicBean(phase, targetSubtype, false, false);
		if (musicBeans.size() > 0) {
			infoItemBeansList.addAll(musicBeans);
		}
		else {
			MusicBean placeholder = new MusicBean();
			placeholder.setPicId(R.drawable.nomore);
			placeholder.setId("0");
			placeholder.setName("N/A");
			infoItemBeansList.add(placeholder);
		}
		itemDetailListAdapter.notifyDataSetChanged();
	}

	/**
	 * Hides the play zone and replaces the grid's adapter with a new one over an empty list.
	 */
	private void setDiyData() {
		mListView.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);
		rightListView.setVisibility(View.GONE);
		rel_bootom.setVisibility(View.GONE);

		diyItemBeansList = new ArrayList<MusicDevelopInfoBean>();
		diyListAdapter = new MusciDevelopInfoDiyListAdapter(mContext);
		diyListAdapter.setData(diyItemBeansList);
		mGridView.setAdapter(diyListAdapter);
		diyListAdapter.notifyDataSetChanged();
	}

	// 初始化音乐顶部
	private void getCoverData() {
		// Builds five cover rows of types 1..5, each labelled with a count from DBReq plus a unit
		// suffix; these types are what onItemClick maps to menu indexes.
		list.add(new MusicDevelopBean(1, DBReq.getInstance(getUCSApplication()).getTotalGrowthMusicsCount("") + "首", " "));
		list.add(new MusicDevelopBean(2, DBReq.getInstance(getUCSApplication()).getTotalDailyMusicsCount("") + "首", " "));
		list.add(new MusicDevelopBean(3, DBReq.getInstance(getUCSApplication()).getTotalDevMusicsCount("") + "首", " "));
		list.add(new MusicDevelopBean(4, DBReq.getInstance(getUCSApplication()).getTotalMoodMusicsCount("") + "首", " "));
		list.add(new MusicDevelopBean(5, DBReq.getInstance(getUCSApplication()).getTotalDiyMusicsCount("") + "首", " "));
		listAdapter.setData(list);
		mListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}

	// 刷新音乐顶部
	private void updateCoverData() {
		// Rebuilds the same list instance and only notifies, without calling setData again; it
		// runs when a "song.refresh" broadcast arrives.
		list.clear();
		list.add(new MusicDevelopBean(1, DBReq.getInstance(getUCSApplication()).getTotalGrowthMusicsCount("") + "首", " "));
		list.add(new MusicDevelopBean(2, DBReq.getInstance(getUCSApplication()).getTotalDailyMusicsCount("") + "首", " "));
		list.add(new MusicDevelopBean(3, DBReq.getInstance(getUCSApplication()).getTotalDevMusicsCount("") + "首", " "));
		list.add(new MusicDevelopBean(4, DBReq.getInstance(getUCSApplication()).getTotalMoodMusicsCount("") + "首", " "));
		list.add(new MusicDevelopBean(5, DBReq.getInstance(getUCSApplication()).getTotalDiyMusicsCount("") + "首", " "));
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Toggles the state passed in: 1 moves to 0 (pause) and any other value moves to 1 (play).
	 * With doAction false only the shared state, icon and row marks change; completion, the poller
	 * and the target switch use this. With doAction true the command also goes to the toy (target
	 * 2) or to the phone player. Toy commands for the GROWTH subtype send 0 as the fourth argument
	 * and all others send 1.
	 */
	private void playBtnClicked(boolean doAction, int playState) {
		int selectToy = UCSApplication.instance().preferenceUtil.getSongTgt();
		Log.d(TAG, "doAction "+doAction+" target PlayState "+playState);
		if (playState == 1) { // 1 is playing
			SongPlayManager.instance().playState = 0;
			iv_play.setImageResource(R.drawable.btn_play_selector);
			Log.d(TAG, "to pause ");
			if (doAction) {
				Log.d(TAG, "pause song "+SongPlayManager.instance().songId);
				if (selectToy==2) {
					if (SongPlayManager.instance().subtype.equals("GROWTH")) {
						Beluga.SetSong(UCSApplication.SONG_CMD_PAUSE, SongPlayManager.instance().songId, 0, 0, 0, 0, "N/A");
					}
					else {
						Beluga.SetSong(UCSApplication.SONG_CMD_PAUSE, SongPlayManager.instance().songId, 0, 1, 0, 0, "N/A");
					}
				}
				else {
					MainActivity.instance().toPauseSong();
					// Records which file was paused on the phone, by copying curSongFile.
					SongPlayManager.instance().pauseSongFile = SongPlayManager.instance().curSongFile;
				}
			}
		} else {
			SongPlayManager.instance().playState = 1;
			iv_play.setImageResource(R.drawable.btn_white_pause_selector);
			Log.d(TAG, "to play ");
			if (doAction) {
				Log.d(TAG, "play song "+SongPlayManager.instance().songId);
				if (selectToy==2) {
					// Before playing on the toy, the stored volume is sent first, and genRand is
					// called before each play command.
					Beluga.SetSong(UCSApplication.SONG_CMD_VOLUME, 0, 0, 0, 0,
							UCSApplication.instance().preferenceUtil.getSpkVolume(), "N/A");
					if (SongPlayManager.instance().subtype.equals("GROWTH")) {
						SongPlayManager.instance().genRand();
						Beluga.SetSong(UCSApplication.SONG_CMD_PLAY, SongPlayManager.instance().songId, 0, 0, 0, 0, "N/A");
					}
					else {
						SongPlayManager.instance().genRand();
						Beluga.SetSong(UCSApplication.SONG_CMD_PLAY, SongPlayManager.instance().songId, 0, 1, 0, 0, "N/A");
					}
				}
				else {
					MainActivity.instance().toPlaySong();
				}
			}
		}
		Log.d(TAG, "song play state "+playState+", local play state "+SongPlayManager.instance().playState);
		// Marks only the row whose numeric id equals songId with the new state and resets all
		// other rows to 0, so at most the playing song shows as active.
		for (int i=0;i<infoItemBeansList.size();i++) {
			if (Integer.parseInt(infoItemBeansList.get(i).getId())==SongPlayManager.instance().songId) {
				infoItemBeansList.get(i).setPlayState(SongPlayManager.instance().playState);
			}
			else {
				infoItemBeansList.get(i).setPlayState(0);
			}
		}
		itemDetailListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Advances to the next row of the song list, updates the shared song fields and the play zone,
	 * and starts the song only if playback was already on.
	 */
	private void nextBtnClicked() {
		boolean found=false;
		int curIdx=0;
		int nextIdx=0;
		int selectToy = UCSApplication.instance().preferenceUtil.getSongTgt();
		// Trace: for row ids [5, 8, 9] and songId 8, the loop sets curIdx 1 and then nextIdx 2 and
		// stops; for songId 9, curIdx is 2 and nextIdx stays 0.
		for (int i=0;i<infoItemBeansList.size();i++) {
			if (Integer.parseInt(infoItemBeansList.get(i).getId())==SongPlayManager.instance().songId) {
				found=true;
				curIdx=i;
			}
			else if (found) {
				nextIdx=i;
				break;
			}
		}
		
		// This branch runs only when the current songId is not in the list. If the current song is
		// the last entry, nextIdx stays 0 and the else branch plays the first entry instead.
		if (!found) {
			Log.d(TAG, "2. play next song ");
			if (selectToy==2) {
				SongPlayManager.instance().genRand();
				Beluga.SetSong(UCSApplication.SONG_CMD_NEXTSONG, 0, 0, 0, 0, 0, "N/A");
			}
			else {
				Log.w(TAG, "T.B.D to play next song");
			}
		}
		else { // play next song
			// The shared state now names the next song, which playBtnClicked and the poller
			// compare against.
			MusicBean bean = infoItemBeansList.get(nextIdx);
			SongPlayManager.instance().songId=Integer.parseInt(bean.getId());
			SongPlayManager.instance().subtype=bean.getSubtype();
			// The next row takes over the current state, so a paused player moves to the next song
			// and stays paused; when the list has one row, nextIdx equals curIdx and that row is
			// not reset.
			infoItemBeansList.get(nextIdx).setPlayState(SongPlayManager.instance().playState);
			if (nextIdx!=curIdx) {
				infoItemBeansList.get(curIdx).setPlayState(0);
			}
			itemDetailListAdapter.notifyDataSetChanged();
			tv_playname.setText(bean.getName());
			String newSongFile = "http://media-host.example/music/"+bean.getFile()+".mp3";
			boolean changedSong=true;
			// changedSong goes to MainActivity and is false when the new path equals the current
			// file.
			if (SongPlayManager.instance().curSongFile.equals(newSongFile)
					) {
				changedSong=false;
			}
			SongPlayManager.instance().curSongFile = newSongFile;
			MainActivity.instance().changedSong=changedSong;
			
			// Play commands go out only when the state is already playing; otherwise only the play
			// icon is shown.
			if (SongPlayManager.instance().playState==1) {
				iv_play.setImageResource(R.drawable.btn_white_pause_selector);
				if (selectToy==2) {
					Beluga.SetSong(UCSApplication.SONG_CMD_VOLUME, 0, 0, 0, 0,
							UCSApplication.instance().preferenceUtil.getSpkVolume(), "N/A");
					if (SongPlayManager.instance().subtype.equals("GROWTH")) {
						SongPlayManager.instance().genRand();
						Beluga.SetSong(UCSApplication.SONG_CMD_PLAY, Integer.parseInt(bean.getId()), 0, 0, 0, 0, "N/A");
					}
					else {
						SongPlayManager.instance().genRand();
						Beluga.SetSong(UCSApplication.SONG_CMD_PLAY, Integer.parseInt(bean.getId()), 0, 1, 0, 0, "N/A");
					}
					Log.d(TAG, "1. play next song "+Integer.parseInt(bean.getId()));
					// After a toy play, pauseSongFile is reset so that no phone file is recorded
					// as paused.
					SongPlayManager.instance().pauseSongFile = "N/A";
					
				}
				else {
					MainActivity.instance().toPlaySong();
				}
			}
			else {
				iv_play.setImageResource(R.drawable.btn_play_selector);
			}
			if (rightListView.getVisibility()==View.VISIBLE) {
				rightListView.smoothScrollToPosition(nextIdx);
			}
		}
	}
	
	/**
	 * Scrolls the song list to the row of SongPlayManager's songId, and only if that row exists
	 * and the list is visible.
	 */
	private void scrollNextSong(int songId) {
		boolean found=false;
		int curIdx=0;
		for (int i=0;i<infoItemBeansList.size();i++) {
			if (Integer.parseInt(infoItemBeansList.get(i).getId())==SongPlayManager.instance().songId) {
				found=true;
				curIdx=i;
				break;
			}
		}
		if (found) {
			if (rightListView.getVisibility()==View.VISIBLE) {
				rightListView.smoothScrollToPosition(curIdx);
			}
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		playBtnClicked(false, SongPlayManager.instance().playState);
	}
	
	private boolean progressTimerRun=false;
	/**
	 * Counts poller runs.
	 */
	private int progressChkCnt=0;
	/**
	 * Last toy progress value seen, compared with each new report to detect a stall.
	 */
	private int curProgress=0;
	private Handler handler = new Handler();
	// Polls the playback progress every 100 ms, from the phone player or from the toy's feedback
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Each run takes one of two paths: the phone player's position, or the toy's reported
			// progress. It then reposts itself.
			progressChkCnt++;
			if (MainActivity.instance().mediaPlayer.isPlaying()&&
					SongPlayManager.instance().mediaFileLengthInMilliseconds!=0) {
				// Percentage of position over length, e.g. 30000 of 120000 ms gives 25; a zero
				// length skips this branch.
				progressBar.setProgress((int)(((float)MainActivity.instance().mediaPlayer
		                .getCurrentPosition()/SongPlayManager.instance().mediaFileLengthInMilliseconds)*100));
			}
			else if ((SongPlayManager.instance().gotToyUsrId==Beluga.GetToyId())
					&&(SongPlayManager.instance().gotToyUsrId!=0)
					&&(SongPlayManager.instance().gotSongId!=0)
					) { // song from robot
				boolean showProgress=true;
				// Feedback counts for the current song only if its song id and random value both
				// match what was last sent.
				if ((SongPlayManager.instance().gotSongId==SongPlayManager.instance().songId)
					 &&(SongPlayManager.instance().genToyRand==SongPlayManager.instance().gotToyRand)
					 ) { // current song 
					// Unchanged progress raises sameCnt. Once progress is at least 99 and has
					// stayed the same for more than three polls (about 0.3 s), the song is treated
					// as finished; any change resets the count.
					if (curProgress==SongPlayManager.instance().gotProgress) {
						if (sameCnt<150) {
							sameCnt++;
						}
						if (curProgress>=99&&sameCnt>3) {
							showProgress = false;
						}
					}
					else {
						sameCnt=0;
					}
					curProgress=SongPlayManager.instance().gotProgress;
					if (showProgress) {
						progressBar.setProgress(curProgress);
					}
					else {
						// Only a playing state is flipped. The bar is filled to 100 and
						// gotProgress is cleared, so the same finish is not detected again.
						if (SongPlayManager.instance().playState==1) { //playing, will be changed to pause
							Log.w(TAG,"pause song. feedback change play state  "+SongPlayManager.instance().playState);
							if (curProgress>=99)
								progressBar.setProgress(100);
							SongPlayManager.instance().gotProgress=0;
							playBtnClicked(false, SongPlayManager.instance().playState);
						}
					}
				}
				else if (SongPlayManager.instance().gotSongId!=SongPlayManager.instance().songId) { // toy switched to another song
					Log.d(TAG, "toy now play song "+SongPlayManager.instance().gotSongId);
					progressBar.setProgress(0);
					SongPlayManager.instance().songId=SongPlayManager.instance().gotSongId;
					SongPlayManager.instance().gotSongId=0;
					MusicBean bean = DBReq.getInstance(getUCSApplication()).getMusicBeanById(SongPlayManager.instance().songId);
					if (bean!=null) {
						tv_playname.setText(bean.getName());
						// Setting 0 and then calling playBtnClicked(false, 0) takes the play
						// branch: the shared state becomes 1 and the pause icon shows, with no
						// command sent.
						SongPlayManager.instance().playState=0;
						SongPlayManager.instance().curSongFile="http://media-host.example/music/"+bean.getFile()+".mp3";
						playBtnClicked(false, SongPlayManager.instance().playState);
						scrollNextSong(SongPlayManager.instance().songId);
					}
					else {
						Log.w(TAG, "no found song "+SongPlayManager.instance().gotSongId);
					}
				}
			}
			// Reposted on every run whatever the branch; only removeCallbacks in onDestroy stops
			// it.
			handler.postDelayed(this, 100);
		}
	};
	
	// 刷新广播监听器
	private MessageReceiver mMessageReceiver;

	/**
	 * Registered in onCreate and unregistered in onDestroy; it listens only for "song.refresh",
	 * which refreshes the cover counts.
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("song.refresh");
		registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("song.refresh")) {
				updateCoverData();
			}
		}
	}
	
	/**
	 * Hides the big volume dial. The volume handlers remove and repost it with a two-second delay,
	 * so the dial hides two seconds after the last change.
	 */
	Runnable volumeRunnable = new Runnable(){  
        public void run() {  
        	bigVolumeSpk.setVisibility(View.GONE);
        }  
    };  
}
