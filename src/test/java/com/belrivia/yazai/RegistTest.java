/*
 * Drives the registration screen end to end through the Phone host. Each test launches the app,
 * advances past the launch delay, fills the phone and age fields and presses confirm, then checks
 * toasts, stored user data and which activity comes next. One test follows a valid registration
 * into the music tab and then a fresh process start; the other stops the cloud stub to show that a
 * failed request leaves the user unregistered on the same screen.
 */
package com.belrivia.yazai;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belrivia.yazai.activity.MainActivity;
import com.belrivia.yazai.activity.MusicDevelopInfoActivity;
import com.belrivia.yazai.activity.RegistActivity;
import com.dq.itopic.bean.MusicBean;
import com.dq.itopic.data.DBReq;
import com.renlavex.ucs.UCSApplication;

import org.junit.Test;

import stubs.host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RegistTest extends AppTest {
	/**
	 * run(3100) advances the clock 3100 ms so the launch screen moves on. follow returns the
	 * activity now in front.
	 */
	private RegistActivity openRegist() {
		phone.launch();
		phone.run(3100);
		return (RegistActivity) phone.follow();
	}

	/**
	 * Fills both fields, then clicks confirm. Any toast or screen change is read afterwards by the
	 * caller.
	 */
	private void confirm(RegistActivity regist, String mobile, String age) {
		((EditText) regist.findViewById(R.id.regist_et_phone)).setText(mobile);
		((EditText) regist.findViewById(R.id.regist_baby_et_age)).setText(age);
		regist.findViewById(R.id.regist_btn_confirm).performClick();
	}

	@Test
	public void registrationRefusesEmptyFieldsThenOpensMusicOfThatAge() {
		RegistActivity regist = openRegist();
		confirm(regist, "", "14");
		assertEquals("请输入手机号码", toast());
		assertNotNull(regist.findViewById(R.id.regist_et_phone).getAnimation());
		confirm(regist, "13900000001", "");
		assertEquals("请输入宝宝的月龄", toast());
		assertNotNull(regist.findViewById(R.id.regist_baby_et_age).getAnimation());
		// A non-numeric age is refused with the same toast as an empty one, and the screen does
		// not change.
		confirm(regist, "13900000001", "1年");
		assertEquals("请输入宝宝的月龄", toast());
		assertTrue(phone.follow() instanceof RegistActivity);

		confirm(regist, "13900000001", "14");
		// Registration goes through the cloud stub asynchronously, so the test waits for the
		// screen to finish.
		assertTrue(phone.waitFor(regist::isFinishing));
		MainActivity main = (MainActivity) phone.follow();
		assertEquals("13900000001", app.preferenceUtil.getMobileNumber());
		// The user id comes back from the cloud stub's registration reply.
		assertEquals("10001", app.getMyUserBeanManager().getUserId());
		assertEquals(14, app.getMyUserBeanManager().getAgeNum());
		// The stored timestamp is in seconds and must be less than a minute old.
		assertTrue(System.currentTimeMillis() / 1000 - app.getMyUserBeanManager().getTimestamp() < 60);
		phone.run(400);
		MusicDevelopInfoActivity music = tab(main, MusicDevelopInfoActivity.class);
		// The test waits until the full catalogue has loaded into the database before clicking
		// through it.
		assertTrue(phone.waitFor(() -> DBReq.getInstance(app).getTotalMusicsCount() == CATALOGUE));
		// 14 months is phase three: its growth page lists that phase's song only
		((ListView) music.findViewById(R.id.music_develop_listview)).performItemClick(null, 0, 0);
		((GridView) music.findViewById(R.id.music_develop_info_right_gridview)).performItemClick(null, 0, 0);
		ListView songs = music.findViewById(R.id.music_develop_info_right_listview);
		assertEquals(1, songs.getAdapter().getCount());
		assertEquals("两只老虎", ((MusicBean) songs.getAdapter().getItem(0)).getName());

		// the next start goes straight to the main screen
		phone.close();
		// A new Phone acts as a restart on the same stored data. app must be reassigned because it
		// belonged to the closed Phone.
		phone = new Phone();
		app = (UCSApplication) phone.app;
		phone.launch();
		phone.run(3100);
		assertTrue(phone.follow() instanceof MainActivity);
	}

	@Test
	public void cloudDownShowsErrorAndStays() {
		RegistActivity regist = openRegist();
		// With the cloud stopped, the registration request fails.
		cloud.stop();
		confirm(regist, "13900000002", "5");
		assertTrue(phone.waitFor(() -> "无法连接到网络\n请稍后再试".equals(toast())));
		assertEquals(regist, phone.follow());
		// Nothing is stored on failure: the mobile number and user id stay empty.
		assertEquals("", app.preferenceUtil.getMobileNumber());
		assertEquals("", app.getMyUserBeanManager().getUserId());
	}
}
