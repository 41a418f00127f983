/*
 * Robolectric tests of the music tab (MusicDevelopInfoActivity) inside MainActivity. They cover
 * tab switching, downloading the catalogue into DBReq, and browsing covers, the category grid, the
 * subtype grid and the song list. They also cover MediaPlayer playback on the phone, favourites,
 * and playback on the toy through the song commands that ShadowBeluga records. Toy progress
 * callbacks, DBReq queries and the age-to-phase mapping are tested as well. The helpers click
 * views and then run the looper so that posted work lands before the assertions.
 */
package com.belrivia.yazai;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrivia.yazai.activity.CommActivity;
import com.belrivia.yazai.activity.MainActivity;
import com.belrivia.yazai.activity.MusicDevelopInfoActivity;
import com.belrivia.yazai.activity.SettingActivity;
import com.dq.itopic.bean.MusicBean;
import com.dq.itopic.bean.MusicListResponse;
import com.dq.itopic.data.DBReq;
import com.dq.itopic.manager.SongPlayManager;
import com.dq.itopic.tools.HttpUtil;
import com.dq.itopic.tools.JsonParser;
import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.UCSApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.engine.ShadowBeluga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

public class MusicTest extends AppTest {
	private static final int COVERS = R.id.music_develop_listview, MENU = R.id.music_develop_info_left_listview,
			GRID = R.id.music_develop_info_right_gridview, SONGS = R.id.music_develop_info_right_listview,
			STAR = R.id.music_develop_info_item_detail_storestate;
	private MainActivity main;
	private MusicDevelopInfoActivity music;

	/** Opens the app as a registered user and waits for the catalogue and the progress poller. */
	private void openMusic() {
		main = openMain();
		music = tab(main, MusicDevelopInfoActivity.class);
		// There are five covers, and 4+4+6+4+2 = 20 matches CATALOGUE, so every song falls under
		// exactly one cover.
		assertEquals(List.of("4首", "4首", "6首", "4首", "2首"), coverCounts());
		phone.run(1000);
	}

	private List<String> coverCounts() {
		List<String> counts = new ArrayList<String>();
		ListView covers = view(COVERS);
		for (int i = 0; i < covers.getAdapter().getCount(); i++) {
			View cover = covers.getAdapter().getView(i, null, covers);
			counts.add(((TextView) cover.findViewById(R.id.music_develop_item_count)).getText().toString());
		}
		return counts;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) music.findViewById(id);
	}

	private void pick(int listId, int position) {
		AbsListView list = view(listId);
		// The item is clicked with a null view and the position used as its id, so the listener
		// must work from the position alone.
		list.performItemClick(null, position, position);
		phone.run(100);
	}

	private View row(int position) {
		ListView list = view(SONGS);
		// Each call builds a fresh row from the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private List<String> rowNames() {
		List<String> names = new ArrayList<String>();
		ListView list = view(SONGS);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) row(i).findViewById(R.id.music_develop_info_item_detail_name)).getText().toString());
		}
		return names;
	}

	private void tapSong(int position) {
		row(position).findViewById(R.id.music_develop_info_item_detail_pic).performClick();
		phone.run(100);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static int image(View view) {
		// The resource id the drawable was loaded from lets the asserts compare against R.drawable
		// ids.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private int songCmd(int cmd, int field) {
		// Returns the recorded int arguments for that command type, indexed by field.
		return ShadowBeluga.songCommands.get(cmd)[field];
	}

	private static void media(String url, int duration) {
		// Registers the duration in ms, with no preparation delay, so that MediaPlayer can prepare
		// that URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	/** The bound toy answers on the LAN, as after its provisioning and a scan. */
	private void toyAnswers() throws Exception {
		File wave = File.createTempFile("wave", ".pcm");
		byte[] info = "home,pw,13800000000".getBytes("UTF-8");
		// The same engine calls that provisioning and a scan make; only their effect in
		// ShadowBeluga matters, and the temporary file is deleted afterwards.
		Beluga.GenWaveStream(info, info.length, wave.getPath());
		Beluga.SetRefreshToy();
		wave.delete();
	}

	@Test
	public void tabsSwitchBodiesAndColoursBackGoesHomeVolumeKeysReachMusic() {
		openMusic();
		View musicTab = main.findViewById(R.id.main_ll_music), commTab = main.findViewById(R.id.main_ll_test),
				setTab = main.findViewById(R.id.main_ll_setting);
		int blue = main.getResources().getColor(R.color.blue), press = main.getResources().getColor(R.color.blue_press);
		commTab.performClick();
		phone.run(100);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof CommActivity);
		// The selected tab takes blue_press and the others fall back to blue.
		assertEquals(press, ((ColorDrawable) commTab.getBackground()).getColor());
		assertEquals(blue, ((ColorDrawable) musicTab.getBackground()).getColor());
		setTab.performClick();
		phone.run(100);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof SettingActivity);
		assertEquals(press, ((ColorDrawable) setTab.getBackground()).getColor());
		musicTab.performClick();
		phone.run(100);
		assertEquals(music, main.getLocalActivityManager().getCurrentActivity());
		assertEquals(press, ((ColorDrawable) musicTab.getBackground()).getColor());
		assertEquals(blue, ((ColorDrawable) setTab.getBackground()).getColor());

		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Intent home = shadowOf(app).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// The back key sends the app to the home screen but leaves MainActivity running.
		assertFalse(main.isFinishing());

		main.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// With no toy target, volume up is consumed and raises STREAM_MUSIC from 5 to 6.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, main.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void catalogueDownloadStoresSongsAndCountsCovers() {
		openMusic();
		assertEquals(CATALOGUE, DBReq.getInstance(app).getTotalMusicsCount());
		assertTrue(refreshes() > 0);
		assertEquals(1, ShadowBeluga.beacon);
	}

	@Test
	public void catalogueWithoutNetworkToasts() {
		registered("13800000000", 3);
		// The cloud is stopped before launch, so the download fails and every cover counts 0.
		cloud.stop();
		phone.launch();
		phone.run(3500);
		main = (MainActivity) phone.follow();
		phone.run(400);
		assertTrue(phone.waitFor(() -> "无法获取音乐内容，请检查网络".equals(toast())));
		music = tab(main, MusicDevelopInfoActivity.class);
		assertEquals(List.of("0首", "0首", "0首", "0首", "0首"), coverCounts());
	}

	@Test
	public void browseCoverCategorySubtypeForPhaseNomoreAndBack() {
		openMusic();
		pick(COVERS, 0);
		assertEquals(View.GONE, ((View) view(COVERS)).getVisibility());
		assertEquals(View.VISIBLE, ((View) view(R.id.music_develop_info_btn_back)).getVisibility());
		assertEquals("成长音乐", text(R.id.music_develop_info_tv_title));
		assertEquals(4, ((AbsListView) view(GRID)).getAdapter().getCount());
		pick(GRID, 0);
		assertEquals("0-6个月", text(R.id.music_develop_info_subtype));
		assertEquals(View.VISIBLE, ((View) view(SONGS)).getVisibility());
		assertEquals(List.of("摇篮曲"), rowNames());
		ListView songs = view(SONGS);
		// This row is kept so it can be rebound later as a convertView.
		View recycled = row(0);

		pick(MENU, 4);
		assertEquals("潜能激发", text(R.id.music_develop_info_tv_title));
		pick(GRID, 4);
		assertEquals("语言", text(R.id.music_develop_info_subtype));
		// Menu 4 and grid 4 give a single row with an empty name and a hidden star.
		assertEquals(List.of(""), rowNames());
		assertEquals(View.INVISIBLE, row(0).findViewById(STAR).getVisibility());
		songs.getAdapter().getView(0, recycled, songs);
		// After getView rebinds the recycled row to that empty entry, its picture has no click
		// listener, so performClick returns false.
		assertFalse(recycled.findViewById(R.id.music_develop_info_item_detail_pic).performClick());

		((View) view(R.id.music_develop_info_btn_back)).performClick();
		assertEquals(View.VISIBLE, ((View) view(COVERS)).getVisibility());
		assertEquals(View.GONE, ((View) view(R.id.music_develop_info_btn_back)).getVisibility());
		assertEquals("音乐", text(R.id.music_develop_info_tv_title));
	}

	@Test
	public void playOnPhonePauseResumeNextProgressCompletionAndLastVisited() {
		boundToy("13800000000");
		// The two songs' URLs get durations of 20 s and 10 s.
		media("http://media-store.example/music/nature_19.mp3", 20000);
		media("http://media-host.example/music/nature_20.mp3", 10000);
		openMusic();
		pick(COVERS, 4);
		assertEquals(List.of("雨声", "海浪"), rowNames());
		tapSong(0);
		assertEquals(View.VISIBLE, ((View) view(R.id.music_develop_info_bootom_rel)).getVisibility());
		assertEquals("雨声", text(R.id.music_develop_info_playname));
		assertTrue(phone.waitFor(() -> main.mediaPlayer.isPlaying()));
		assertEquals(R.drawable.btn_white_pause_selector, image(view(R.id.music_develop_info_play)));
		phone.run(5000);
		ProgressBar bar = view(R.id.music_develop_info_progress);
		// Five seconds of a 20 s song is 25%; the range from 20 to 30 allows for the poller's
		// timing.
		assertTrue(bar.getProgress() >= 20 && bar.getProgress() <= 30);

		((View) view(R.id.music_develop_info_play)).performClick();
		assertTrue(phone.waitFor(() -> !main.mediaPlayer.isPlaying()));
		assertEquals(R.drawable.btn_play_selector, image(view(R.id.music_develop_info_play)));
		int pausedAt = main.mediaPlayer.getCurrentPosition();
		((View) view(R.id.music_develop_info_play)).performClick();
		assertTrue(phone.waitFor(() -> main.mediaPlayer.isPlaying()));
		// Resuming continues from the paused position instead of restarting.
		assertTrue(main.mediaPlayer.getCurrentPosition() >= pausedAt);

		((View) view(R.id.music_develop_info_next)).performClick();
		assertEquals("海浪", text(R.id.music_develop_info_playname));
		assertTrue(phone.waitFor(() -> main.mediaPlayer.isPlaying() && main.mediaPlayer.getDuration() == 10000));
		// Eleven seconds pass the second song's 10 s end, so playback stops and the play icon
		// returns.
		phone.run(11000);
		assertFalse(main.mediaPlayer.isPlaying());
		assertEquals(R.drawable.btn_play_selector, image(view(R.id.music_develop_info_play)));

		pick(MENU, 0);
		// Menu 0 is the recently played list, and the test expects only the first song there.
		assertEquals("最近播放", text(R.id.music_develop_info_tv_title));
		assertEquals(List.of("雨声"), rowNames());
	}

	@Test
	public void starTogglesFavouriteAndFavouritesMenuListsIt() {
		openMusic();
		pick(COVERS, 4);
		assertEquals(R.drawable.no_collection, image(row(1).findViewById(STAR)));
		row(1).findViewById(STAR).performClick();
		// Clicking the star swaps no_collection for collection, and the favourites menu (menu 1)
		// then lists that song; clicking it again empties the list.
		assertEquals(R.drawable.collection, image(row(1).findViewById(STAR)));
		pick(MENU, 1);
		assertEquals("我的收藏", text(R.id.music_develop_info_tv_title));
		assertEquals(List.of("海浪"), rowNames());
		row(0).findViewById(STAR).performClick();
		pick(MENU, 1);
		assertEquals(List.of(), rowNames());
	}

	@Test
	public void playOnToySendsCommandsAndVolumeKeysSetToyVolume() {
		openMusic();
		ImageView target = view(R.id.song_tgt_switch);
		assertEquals(View.INVISIBLE, target.getVisibility());
		boundToy("13800000000");
		main.findViewById(R.id.main_ll_test).performClick();
		main.findViewById(R.id.main_ll_music).performClick();
		// The target switch appears only once a toy is bound and the tab is revisited; clicking it
		// stores song target 2 and shows select_toy.
		assertEquals(View.VISIBLE, target.getVisibility());
		target.performClick();
		assertEquals(R.drawable.select_toy, image(target));
		assertEquals(2, app.preferenceUtil.getSongTgt());

		pick(COVERS, 0);
		pick(GRID, 0);
		tapSong(0);
		// Playing on the toy first sends volume 90 in field 4, then a play command for song 1 with
		// field 2 at 0, tagged with the rand that the toy also holds.
		assertEquals(90, songCmd(UCSApplication.SONG_CMD_VOLUME, 4));
		assertEquals(1, songCmd(UCSApplication.SONG_CMD_PLAY, 0));
		assertEquals(0, songCmd(UCSApplication.SONG_CMD_PLAY, 2));
		assertEquals(SongPlayManager.instance().genToyRand, ShadowBeluga.toyRand);
		assertEquals("摇篮曲", text(R.id.music_develop_info_playname));
		((View) view(R.id.music_develop_info_play)).performClick();
		assertEquals(1, songCmd(UCSApplication.SONG_CMD_PAUSE, 0));
		assertEquals(R.drawable.btn_play_selector, image(view(R.id.music_develop_info_play)));

		pick(MENU, 6);
		tapSong(0);
		assertEquals(19, songCmd(UCSApplication.SONG_CMD_PLAY, 0));
		((View) view(R.id.music_develop_info_next)).performClick();
		assertEquals(20, songCmd(UCSApplication.SONG_CMD_PLAY, 0));
		// Next moves the toy from song 19 to song 20 and sets field 2 to 1; picking a song from a
		// list sets field 2 back to 0.
		assertEquals(1, songCmd(UCSApplication.SONG_CMD_PLAY, 2));
		assertEquals("海浪", text(R.id.music_develop_info_playname));
		pick(MENU, 0);
		tapSong(rowNames().indexOf("摇篮曲"));
		assertEquals(1, songCmd(UCSApplication.SONG_CMD_PLAY, 0));
		assertEquals(0, songCmd(UCSApplication.SONG_CMD_PLAY, 2));

		KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// Each key press adds 1, so 15 presses from 90 would reach 105, but the volume stops at
		// 100; one press down then gives 99.
		for (int i = 0; i < 15; i++) {
			assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
		}
		assertEquals(100, songCmd(UCSApplication.SONG_CMD_VOLUME, 4));
		assertEquals(100, app.preferenceUtil.getSpkVolume());
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(99, app.preferenceUtil.getSpkVolume());
		assertEquals(99, songCmd(UCSApplication.SONG_CMD_VOLUME, 4));
		assertEquals(View.VISIBLE, ((View) view(R.id.bigCircleSpk)).getVisibility());
		// The volume circle shows on a key press and hides again within 2.1 s.
		phone.run(2100);
		assertEquals(View.GONE, ((View) view(R.id.bigCircleSpk)).getVisibility());
	}

	@Test
	public void toyProgressMovesBarAndFollowsSongChange() throws Exception {
		boundToy("13800000000");
		// The song target is set to the toy before the tab opens, so the first tap plays on the
		// toy.
		app.preferenceUtil.setSongTgt(2);
		toyAnswers();
		openMusic();
		pick(COVERS, 4);
		tapSong(0);
		int rand = ShadowBeluga.toyRand;
		ProgressBar bar = view(R.id.music_develop_info_progress);
		progress(19, 40, rand);
		assertEquals(40, bar.getProgress());
		// A progress report with a different rand is ignored, and the bar stays at 40.
		progress(19, 70, rand + 1);
		assertEquals(40, bar.getProgress());

		// A report for song 20 with the current rand switches the player to that song, sets songId
		// to 20 and resets the bar to 0.
		progress(20, 5, rand);
		assertEquals("海浪", text(R.id.music_develop_info_playname));
		assertEquals(0, bar.getProgress());
		assertEquals(20, SongPlayManager.instance().songId);
		assertEquals(R.drawable.btn_white_pause_selector, image(view(R.id.music_develop_info_play)));
		// the toy's end of song: 99 or more, unchanged for a few polls
		progress(20, 100, rand);
		phone.run(300);
		assertEquals(R.drawable.btn_play_selector, image(view(R.id.music_develop_info_play)));
		// playState 0 is the stopped state that the play icon reflects.
		assertEquals(0, SongPlayManager.instance().playState);
	}

	private void progress(int songId, int percent, int rand) {
		ShadowBeluga.callback("gotSongProgress", from(int.class, songId), from(int.class, percent),
				from(int.class, ShadowBeluga.toyId), from(int.class, rand));
		phone.run(300);
	}

	@Test
	public void catalogueStorageKeepsHistoryAndFiltersByPhase() {
		assertNull(JsonParser.getMusicListResponse("<html>"));
		MusicListResponse response = JsonParser.getMusicListResponse(
				HttpUtil.getMsg("http://" + UCSApplication.CLOUD_SVR_IP + "/itopic/api/music/getlist?max=0&ts=1"));
		DBReq db = DBReq.getInstance(app);
		for (MusicBean bean : response.getData().getItems()) {
			db.addMusic(bean);
		}
		db.updateMusicLastvisit("9", 100);
		db.updateMusicLastvisit("5", 200);
		db.updateMusicFavorite("13", 1, 300);
		// Adding the same catalogue a second time still leaves 20 rows and keeps the visit and
		// favourite marks set in between.
		for (MusicBean bean : response.getData().getItems()) {
			db.addMusic(bean);
		}
		assertEquals(CATALOGUE, db.getTotalMusicsCount());
		// The last-visited query returns 5 (time 200) before 9 (time 100), so the newest visit
		// comes first.
		assertEquals(List.of("5", "9"), ids(db.getMusicBean(UCSApplication.PHASE_ONE, "N/A", true, false)));
		assertEquals(List.of("13"), ids(db.getMusicBean(UCSApplication.PHASE_ONE, "N/A", false, true)));
		assertEquals(List.of("9"), ids(db.getMusicBean(UCSApplication.PHASE_TWO, "IMAGINE", false, false)));
		assertEquals(List.of(), ids(db.getMusicBean(UCSApplication.PHASE_THREE, "IMAGINE", false, false)));
		assertEquals(List.of("13"), ids(db.getMusicBean(UCSApplication.PHASE_FOUR, "LANGUAGE", false, false)));
		assertEquals(List.of("19", "20"), ids(db.getMusicBean(UCSApplication.PHASE_ONE, "NATURE", false, false)));
		assertEquals(6, db.getTotalDevMusicsCount(""));
		assertEquals(1, db.getTotalDailyMusicsCount("SLEEP"));
		// An id that is not stored gives null.
		assertNull(db.getMusicBeanById(99));
	}

	private static List<String> ids(List<MusicBean> beans) {
		List<String> ids = new ArrayList<String>();
		for (MusicBean bean : beans) {
			ids.add(bean.getId());
		}
		return ids;
	}

	@Test
	public void phaseFollowsAgeAndRefreshesSongsOnChangeDevTypeFromName() {
		app.checkInit();
		int now = (int) (System.currentTimeMillis() / 1000);
		// Months map to phases as follows: up to 6 gives 1, 7-12 gives 2, 13-24 gives 3, and 25 or
		// more gives 4, with 37 still 4.
		int[][] agePhase = {{6, 1}, {7, 2}, {12, 2}, {13, 3}, {24, 3}, {25, 4}, {36, 4}, {37, 4}};
		for (int[] ap : agePhase) {
			app.getMyUserBeanManager().storeUser("10001", ap[0], now);
			assertEquals("age " + ap[0], ap[1], app.getTgtPhase());
		}
		// An age of 0 stored eight months of oneMonthOffset ago yields phase 2, because the age
		// grows with the time since it was stored.
		app.getMyUserBeanManager().storeUser("10001", 0, now - 8 * app.oneMonthOffset);
		assertEquals(2, app.getTgtPhase());
		assertEquals(UCSApplication.PHASE_TWO, app.getMyUserBeanManager().getAge());
		// getTgtPhase broadcasts SONG_REFRESH_ACTION_MESSAGE only when the phase changes: the same
		// phase sends nothing, and age 20 (phase 3) sends one.
		int refreshes = refreshes();
		app.getTgtPhase();
		assertEquals(refreshes, refreshes());
		app.getMyUserBeanManager().storeUser("10001", 20, now);
		app.getTgtPhase();
		assertEquals(refreshes + 1, refreshes());

		// getDevType parses the number before the first '-', or the whole name when it has none; a
		// name that does not start with a number throws NumberFormatException.
		assertEquals(12, UCSApplication.getDevType("12-abc-3"));
		assertEquals(7, UCSApplication.getDevType("7"));
		try {
			UCSApplication.getDevType("abc-1");
			throw new AssertionError("a name without a number has no type");
		} catch (NumberFormatException expected) {
		}
	}

	private int refreshes() {
		int n = 0;
		// Counts every SONG_REFRESH_ACTION_MESSAGE broadcast the app has sent so far.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			n += UCSApplication.SONG_REFRESH_ACTION_MESSAGE.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}
}
