package stubs.host;

import android.app.Activity;

import com.renlavex.ucs.UCSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.cloud.CloudServer;

/**
 * Starts the app in its host, Robolectric (README, "Start"): the cloud stand-in on 127.0.0.1,
 * CLOUD_SVR_IP pointed at it, the launcher activity opened as a phone's launcher would, the main
 * looper run past the splash; then prints the activity in front and saves its screenshot under
 * target/. With -Dstart.mobile=NUMBER the phone already holds that registered user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		CloudServer cloud = CloudServer.start();
		UCSApplication.CLOUD_SVR_IP = cloud.address();
		Phone phone = new Phone();
		String mobile = System.getProperty("start.mobile", "");
		if (!mobile.isEmpty()) {
			UCSApplication app = (UCSApplication) phone.app;
			app.checkInit();
			app.getMyUserBeanManager().storeUser("10001", 3, (int) (System.currentTimeMillis() / 1000));
			app.preferenceUtil.setMobileNumber(mobile);
		}
		phone.launch();
		phone.run(3500);
		phone.follow();
		phone.run(1000);
		phone.follow();
		phone.run(2000);
		Activity front = phone.follow();
		File png = new File("target", "start-" + front.getClass().getSimpleName() + ".png");
		Phone.screenshot(front, png);
		System.out.println("In front: " + front.getClass().getName());
		System.out.println("Screenshot: " + png.getAbsolutePath());
		phone.close();
		cloud.stop();
	}
}
