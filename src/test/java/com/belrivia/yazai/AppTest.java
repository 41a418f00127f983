package com.belrivia.yazai;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belrivia.yazai.activity.MainActivity;
import com.dq.itopic.data.DBReq;
import com.renlavex.ucs.UCSApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import stubs.cloud.CloudServer;
import stubs.engine.ShadowBeluga;
import stubs.host.Phone;

import static org.robolectric.Shadows.shadowOf;

/** A fresh phone on Wi-Fi with the cloud stand-in up, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** Songs in the cloud stand-in's catalogue, stubs/cloud/musics.json. */
	protected static final int CATALOGUE = 20;
	protected CloudServer cloud;
	protected Phone phone;
	protected UCSApplication app;

	@Before
	public void startPhone() throws IOException {
		ShadowBeluga.reset();
		cloud = CloudServer.start();
		UCSApplication.CLOUD_SVR_IP = cloud.address();
		phone = new Phone();
		app = (UCSApplication) phone.app;
		network(ConnectivityManager.TYPE_WIFI, true);
	}

	@After
	public void stopPhone() {
		phone.close();
		cloud.stop();
	}

	/** The phone on a connected network of that type, or on none. */
	protected void network(int type, boolean connected) {
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(type, info);
		shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
	}

	/** A user registered on this phone, as registration stores one. */
	protected void registered(String mobile, int ageMonths) {
		app.checkInit();
		app.getMyUserBeanManager().storeUser("10001", ageMonths, (int) (System.currentTimeMillis() / 1000));
		app.preferenceUtil.setMobileNumber(mobile);
	}

	/** A toy bound to this phone, as a scan stores it. */
	protected void boundToy(String hostMobile) {
		app.preferenceUtil.setHostMobileNumber(hostMobile);
		app.preferenceUtil.setToyId(ShadowBeluga.toyId);
	}

	/** Opens the app from the launcher with a registered user and waits for the catalogue. */
	protected MainActivity openMain() {
		if (app.getMyUserBeanManager() == null || app.getMyUserBeanManager().getUserId().equals("")) {
			registered("13800000000", 3);
		}
		phone.launch();
		phone.run(3500);
		MainActivity main = (MainActivity) phone.follow();
		phone.run(400);
		org.junit.Assert.assertTrue(phone.waitFor(() -> DBReq.getInstance(app).getTotalMusicsCount() == CATALOGUE));
		phone.run(200);
		return main;
	}

	/** The activity a tab embeds in the main screen. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T tab(MainActivity main, Class<T> cls) {
		return (T) main.getLocalActivityManager().getActivity(cls.getName());
	}

	/** The text of the latest toast, plain or TipsToast. */
	protected static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		View msg = t.getView() == null ? null : t.getView().findViewById(R.id.tips_msg);
		return msg != null ? ((TextView) msg).getText().toString() : ShadowToast.getTextOfLatestToast();
	}
}
