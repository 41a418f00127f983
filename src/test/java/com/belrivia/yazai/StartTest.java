/*
 * Checks where launching the app lands: a fresh install shows WelcomeActivity and then
 * registration, a stored user with a mobile number reaches MainActivity with its music tab, and
 * launching again while MainActivity lives returns that same activity.
 */
package com.belrivia.yazai;

import com.belrivia.yazai.activity.MainActivity;
import com.belrivia.yazai.activity.MusicDevelopInfoActivity;
import com.belrivia.yazai.activity.RegistActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
	@Test
	public void freshInstallOpensRegistrationAfterSplash() {
		phone.launch();
		phone.run(2900);
		assertEquals("WelcomeActivity", phone.follow().getClass().getSimpleName());
		// The splash is still in front at 2.9 s and gone by 3.1 s.
		phone.run(200);
		assertTrue(phone.follow() instanceof RegistActivity);
	}

	@Test
	public void registeredUserOpensMusicTab() {
		MainActivity main = openMain();
		assertNotNull(tab(main, MusicDevelopInfoActivity.class));
	}

	@Test
	public void startNeedsMobileAndUserIdAndSkipsSplashOnceMainIsLive() {
		app.checkInit();
		app.getMyUserBeanManager().storeUser("10001", 3, (int) (System.currentTimeMillis() / 1000));
		phone.launch();
		phone.run(3100);
		assertTrue(phone.follow() instanceof RegistActivity);

		// A stored user id alone still led to registration; the mobile number is what reaches
		// MainActivity.
		app.preferenceUtil.setMobileNumber("13800000000");
		phone.launch();
		phone.run(3100);
		MainActivity main = (MainActivity) phone.follow();
		phone.launch();
		assertEquals(main, phone.follow());
	}
}
