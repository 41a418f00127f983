/*
 * Walks the settings screens through the Phone host: Wi-Fi provisioning by sound, scanning for and
 * binding a toy, per-toy settings sent as song commands, the version check against the cloud stub,
 * the about page, and exit. Screens are reached by clicking through from the main tab with
 * settings() and open(); open() also asserts that each click really moved to a new activity.
 * Effects on the toy are read from ShadowBeluga.songCommands through sent(). Audio output is
 * counted with ShadowAudioTrack listeners, which each test removes in a finally block so they do
 * not leak into later tests.
 */
package com.belrivia.yazai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrivia.yazai.activity.AboutActivity;
import com.belrivia.yazai.activity.ColorSettingActivity;
import com.belrivia.yazai.activity.MainActivity;
import com.belrivia.yazai.activity.ProvisionActivity;
import com.belrivia.yazai.activity.ScanSettingActivity;
import com.belrivia.yazai.activity.SettingActivity;
import com.belrivia.yazai.activity.SystemSettingActivity;
import com.belrivia.yazai.activity.ToyColorSettingActivity;
import com.belrivia.yazai.activity.ToyDurSettingActivity;
import com.belrivia.yazai.activity.ToySettingActivity;
import com.belrivia.yazai.activity.TransWaveActivity;
import com.renlavex.ucs.UCSApplication;
import com.wangjie.wheelview.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.cloud.CloudServer;
import stubs.engine.ShadowBeluga;
import stubs.host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
	/**
	 * The version test uses this directory as the data root of a second cloud stub.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * This is the number the tests expect in the provisioning wave and back from the bound toy. It
	 * is also what boundToy receives.
	 */
	private static final String MOBILE = "13800000000";

	@Test
	public void provisioningPlaysTheWaveDuringTheCountdown() throws IOException {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// Android reports the SSID in double quotes. The field must show it without them.
		shadowOf(wifi).setSSID("\"HomeNet\"");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		ProvisionActivity p = (ProvisionActivity) open(settings(), R.id.setting_provison);
		EditText ssid = p.findViewById(R.id.provision_et_ssid);
		assertEquals("HomeNet", ssid.getText().toString());
		// A blank SSID counts as empty and is refused.
		ssid.setText(" ");
		p.findViewById(R.id.provision_btn_done).performClick();
		assertEquals("请输入家庭Wifi名称", toast());
		ssid.setText("HomeNet");
		p.findViewById(R.id.provision_btn_done).performClick();
		assertEquals("请输入连接密码", toast());
		// After the two refusals, the provisioning screen is still in front.
		assertSame(p, phone.follow());
		((EditText) p.findViewById(R.id.provision_et_passwd)).setText("secret1");
		TransWaveActivity t = (TransWaveActivity) open(p, R.id.provision_btn_done);

		AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(ear);
		try {
			Button send = t.findViewById(R.id.provision_btn_done);
			// Clicking send writes the wave file before the confirm dialog appears.
			send.performClick();
			// the wave holds the Wi-Fi password: it is written in the app's own storage only
			File wave = new File(app.getFilesDir(), "yazai/ssid.pcm");
			assertFalse(new File(Environment.getExternalStorageDirectory(), "yazai/ssid.pcm").exists());
			// Each character of "HomeNet,secret1," (16) plus the 11-digit number gets 882 16-bit
			// samples. That is 27 * 882 * 2 = 47628 bytes.
			int samples = "HomeNet,secret1,".length() + MOBILE.length();
			assertEquals(samples * 882 * 2, wave.length());
			// A peak above 4000 in the first block shows that the file holds a tone, not silence.
			assertTrue(peak(wave) > 4000);
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("请把手机靠近玩具", shadowOf(confirm).getTitle());
			// In this dialog, the negative button starts playback.
			confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Every byte of the file must reach the AudioTrack.
			assertTrue(phone.waitFor(() -> played.get() == wave.length()));
			// By the time playback ends, the countdown shows 10, 9 or 8 seconds left, and the
			// button cannot be clicked.
			assertTrue(send.getText().toString().matches("等待(10|9|8)秒"));
			assertFalse(send.isClickable());
			assertTrue(phone.waitFor(() -> send.getText().toString().equals("等待0秒")));
			assertTrue(phone.waitFor(() -> send.getText().toString().equals("发送配置")));
			assertTrue(send.isClickable());
			// The byte count has not grown, so the wave was not played a second time during the
			// countdown.
			assertEquals(wave.length(), played.get());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
		t.findViewById(R.id.provision_done).performClick();
		assertTrue(t.isFinishing());
		assertTrue(phone.follow() instanceof MainActivity);
		File wave = new File(app.getFilesDir(), "yazai/ssid.pcm");
		assertTrue(wave.exists());
		phone.close();
		// Closing the phone deletes the password wave, which leaving the screen did not.
		assertFalse(wave.exists());
	}

	@Test
	public void scanBindsAProvisionedToyAndShowsItsDetails() {
		SettingActivity s = settings();
		ScanSettingActivity scan = (ScanSettingActivity) open(s, R.id.setting_scan);
		Button btn = scan.findViewById(R.id.scan_btn);
		// Scanning on mobile data only shows a dialog asking for Wi-Fi. After 1.5 s the button
		// shows its idle label again.
		network(ConnectivityManager.TYPE_MOBILE, true);
		btn.performClick();
		assertEquals("请先连接家庭Wifi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		phone.run(1500);
		assertEquals("搜索玩具", btn.getText().toString());
		network(ConnectivityManager.TYPE_WIFI, true);
		// Before provisioning, a scan ends on the idle label and binds nothing.
		scanFor(btn, "搜索玩具");
		assertEquals("", app.preferenceUtil.getHostMobileNumber());
		assertEquals("", text(scan, R.id.mobile_tv));
		scan.findViewById(R.id.call_btn_back).performClick();

		ProvisionActivity p = (ProvisionActivity) open(s, R.id.setting_provison);
		((EditText) p.findViewById(R.id.provision_et_ssid)).setText("HomeNet");
		((EditText) p.findViewById(R.id.provision_et_passwd)).setText("secret1");
		TransWaveActivity t = (TransWaveActivity) open(p, R.id.provision_btn_done);
		// After this sequence (send, cancel the dialog, abort both screens), the next scan finds
		// and binds the toy.
		t.findViewById(R.id.provision_btn_done).performClick();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		t.findViewById(R.id.provision_abort).performClick();
		p.findViewById(R.id.provision_abort).performClick();

		scan = (ScanSettingActivity) open(s, R.id.setting_scan);
		btn = scan.findViewById(R.id.scan_btn);
		scanFor(btn, "成功绑定");
		// Once a toy is bound, the scan button stays disabled.
		assertFalse(btn.isEnabled());
		assertEquals("成功绑定", toast());
		assertEquals(MOBILE, text(scan, R.id.mobile_tv));
		assertEquals("3", text(scan, R.id.version_tv));
		assertEquals("正常", text(scan, R.id.power_tv));
		assertEquals("YZ-1001", text(scan, R.id.sn_tv));
		assertEquals(MOBILE, app.preferenceUtil.getHostMobileNumber());
		assertEquals(1001, app.preferenceUtil.getToyId());
		assertTrue(ShadowBeluga.songCommands.containsKey(UCSApplication.SONG_CMD_CONNECT_OK));
		// Five taps on the version row show nothing new, so the toast still holds the bind
		// message. The sixth tap shows the address toast.
		for (int i = 0; i < 5; i++) {
			scan.findViewById(R.id.version_ll).performClick();
		}
		assertEquals("成功绑定", toast());
		scan.findViewById(R.id.version_ll).performClick();
		assertEquals("芽儿听听 IPAddress 127.0.0.1", toast());

		// The about page now shows the bound toy's firmware version and serial number.
		AboutActivity about = (AboutActivity) open(open(s, R.id.setting_misc), R.id.setting_about_us);
		assertEquals("固件版本 : 3", text(about, R.id.firmware_version));
		assertEquals("YZ-1001", text(about, R.id.sn));
	}

	@Test
	public void toySettingsAreStoredSentAndShownAgain() {
		SettingActivity s = settings();
		s.findViewById(R.id.setting_personal).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请先绑定家庭的芽儿听听", shadowOf(prompt).getTitle());
		// The prompt appears without leaving the settings tab.
		assertSame(phone.front(), phone.follow());
		// The negative button opens the scan screen. run(0) lets the pending start take effect.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.run(0);
		assertTrue(phone.follow() instanceof ScanSettingActivity);
		phone.front().finish();
		// boundToy, from AppTest, sets up a bound toy so the personal settings open.
		boundToy(MOBILE);

		ToySettingActivity toy = (ToySettingActivity) open(s, R.id.setting_personal);
		// Opening the toy screen sends the stored baby-detect value, which starts at 0.
		assertEquals(0, sent(UCSApplication.SONG_CMD_BABY_DETECT));
		toy.findViewById(R.id.slideSwitch).performClick();
		assertEquals("开", toast());
		assertEquals(1, sent(UCSApplication.SONG_CMD_BABY_DETECT));
		assertEquals(1, app.preferenceUtil.getBabyDetect());

		ToyColorSettingActivity colors = (ToyColorSettingActivity) open(toy, R.id.setting_color);
		ColorSettingActivity palette = (ColorSettingActivity) open(colors, R.id.scene_eat);
		assertEquals(text(colors, R.id.color_eat_tv), text(palette, R.id.color_title));
		ListView list = palette.findViewById(R.id.color_listview);
		// getView builds the fourth row so its colour can be read before clicking it.
		View row = list.getAdapter().getView(3, null, list);
		int picked = ((ColorDrawable) row.findViewById(R.id.color_item).getBackground()).getColor();
		list.performItemClick(row, 3, 3);
		phone.run(100);
		assertTrue(palette.isFinishing());
		assertEquals(picked, swatch(colors, R.id.color_eat_btn));
		assertEquals(picked, app.preferenceUtil.getEatColor());
		// The command carries only the RGB part: the mask drops the alpha byte.
		assertEquals(picked & 0xFFFFFF, sent(UCSApplication.SONG_CMD_COLOR_EAT));

		ToyDurSettingActivity durs = (ToyDurSettingActivity) open(toy, R.id.setting_duration);
		// The default of 300 seconds shows as five minutes.
		assertEquals("5 分钟", text(durs, R.id.dur_sleep_tv));
		durs.findViewById(R.id.scene_sleep).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		phone.run(100);
		WheelView wheel = picker.findViewById(R.id.wheel_view_wv);
		// The wheel is scrolled by nine fifths of its height and then released. run(500) lets it
		// settle on the 20-minute entry, which is 1200 seconds.
		wheel.scrollTo(0, 9 * wheel.getHeight() / 5);
		long now = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		phone.run(500);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(0);
		assertEquals("20 分钟", text(durs, R.id.dur_sleep_tv));
		assertEquals(1200, app.preferenceUtil.getSleepDur());
		assertEquals(1200, sent(UCSApplication.SONG_CMD_DUR_SLEEP));

		colors.findViewById(R.id.toy_color_btn_back).performClick();
		durs.findViewById(R.id.toy_dur_btn_back).performClick();
		toy.findViewById(R.id.toy_btn_back).performClick();
		// Clearing the record shows which values are sent again from storage when the screens
		// reopen.
		ShadowBeluga.songCommands.clear();
		toy = (ToySettingActivity) open(s, R.id.setting_personal);
		// Reopening resends the stored value 1, and the switch then turns it off.
		assertEquals(1, sent(UCSApplication.SONG_CMD_BABY_DETECT));
		toy.findViewById(R.id.slideSwitch).performClick();
		assertEquals("关", toast());
		colors = (ToyColorSettingActivity) open(toy, R.id.setting_color);
		assertEquals(picked, swatch(colors, R.id.color_eat_btn));
		// Each screen resends its stored setting when it opens.
		assertEquals(picked & 0xFFFFFF, sent(UCSApplication.SONG_CMD_COLOR_EAT));
		durs = (ToyDurSettingActivity) open(toy, R.id.setting_duration);
		assertEquals("20 分钟", text(durs, R.id.dur_sleep_tv));
		assertEquals(1200, sent(UCSApplication.SONG_CMD_DUR_SLEEP));
	}

	@Test
	public void checkVersionDownloadsNewerOrSaysLatestOrFails() throws IOException {
		SystemSettingActivity sys = (SystemSettingActivity) open(settings(), R.id.setting_misc);
		DownloadManager dm = app.getSystemService(DownloadManager.class);
		sys.findViewById(R.id.setting_check_version).performClick();
		// The first cloud stub offers a newer version, so a download request is queued with a URL
		// built from the cloud address.
		assertTrue(phone.waitFor(() -> shadowOf(dm).getRequestCount() == 1));
		assertEquals("http://" + cloud.address() + "/itopic/media/apk/yazai-1.1.apk",
				shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

		Path data = tmp.getRoot().toPath();
		Files.writeString(data.resolve("version.json"), "{\"versionCode\": 1, \"versionName\": \"1.0\", \"url\": \"\", \"desc\": \"\"}");
		cloud.stop();
		cloud = CloudServer.start(data);
		// The new stub may listen on a different address, so the app's server address is updated.
		UCSApplication.CLOUD_SVR_IP = cloud.address();
		sys.findViewById(R.id.setting_check_version).performClick();
		// With versionCode 1 served, the app reports that it already has the latest version and
		// queues nothing.
		assertTrue(phone.waitFor(() -> "已经是最新版本了".equals(toast())));

		cloud.stop();
		sys.findViewById(R.id.setting_check_version).performClick();
		assertTrue(phone.waitFor(() -> "无法连接到网络\n请稍后再试".equals(toast())));
		// Neither the up-to-date reply nor the failed request added a download.
		assertEquals(1, shadowOf(dm).getRequestCount());
	}

	@Test
	public void aboutShowsUnknownToyAppVersionAndWebsite() {
		AboutActivity about = (AboutActivity) open(open(settings(), R.id.setting_misc), R.id.setting_about_us);
		assertEquals("固件版本 : 未知", text(about, R.id.firmware_version));
		assertEquals("未知", text(about, R.id.sn));
		assertEquals("APP版本 : v1.0", text(about, R.id.app_version));
		about.findViewById(R.id.website).performClick();
		// The website link fires an ACTION_VIEW intent instead of opening a screen inside the app.
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vendor.example", web.getDataString());
	}

	@Test
	public void exitClearsUserAndEndsTheProcess() {
		boundToy(MOBILE);
		SettingActivity s = settings();
		SystemSettingActivity sys = (SystemSettingActivity) open(s, R.id.setting_misc);
		try {
			// The Phone host turns the process exit into ProcessExit, so reaching fail means exit
			// never happened.
			sys.findViewById(R.id.exit_btn).performClick();
			fail("process still running");
		} catch (Phone.ProcessExit e) {
			assertEquals(0, e.status);
		}
		assertEquals("", app.preferenceUtil.getMobileNumber());
		assertEquals("", app.preferenceUtil.getHostMobileNumber());
		assertEquals("", app.getMyUserBeanManager().getUserId());
		assertTrue(sys.isFinishing());
		assertTrue(s.isFinishing());
		// No activity is left in front after exit.
		assertNull(phone.front());
	}

	/**
	 * Opens the main screen and switches to its settings tab. tab returns the activity hosted
	 * there.
	 */
	private SettingActivity settings() {
		MainActivity main = openMain();
		main.findViewById(R.id.main_ll_setting).performClick();
		return tab(main, SettingActivity.class);
	}

	/**
	 * Clicks a view and returns the activity now in front. It asserts that this is a new activity,
	 * so a click that was refused fails here.
	 */
	private Activity open(Activity from, int id) {
		from.findViewById(id).performClick();
		Activity next = phone.follow();
		assertNotEquals(from, next);
		return next;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int swatch(Activity a, int id) {
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
	}

	/**
	 * Index 4 of a recorded command holds its value. A command that was never sent makes get
	 * return null, and the indexing then throws NullPointerException.
	 */
	private static int sent(int cmd) {
		return ShadowBeluga.songCommands.get(cmd)[4];
	}

	/**
	 * Confirms the scan dialog, then waits for the countdown label before waiting for the expected
	 * final label.
	 */
	private void scanFor(Button btn, String result) {
		btn.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(phone.waitFor(() -> btn.getText().toString().startsWith("等待")));
		assertTrue(phone.waitFor(() -> btn.getText().toString().equals(result)));
	}

	/**
	 * Reads the first 882 little-endian 16-bit samples and returns the largest magnitude. Math.abs
	 * works on the int value, so -32768 gives 32768.
	 */
	private static int peak(File wave) throws IOException {
		int max = 0;
		try (RandomAccessFile in = new RandomAccessFile(wave, "r")) {
			for (int i = 0; i < 882; i++) {
				max = Math.max(max, Math.abs(Short.reverseBytes(in.readShort())));
			}
		}
		return max;
	}
}
