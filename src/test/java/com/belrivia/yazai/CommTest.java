/*
 * Tests of the comm tab's cry history: six 2-hour bars filled from items the toy uploads to the
 * cloud for its mobile number. A refresh runs when historyLabel is clicked, or on resume once a
 * minute has passed since the last one. Without a bound toy a bind prompt appears instead. The
 * file also checks how DBReq stores and derives rows. openComm, bar, comment, slot and item are
 * static so CallTest can share them.
 */
package com.belrivia.yazai;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrivia.yazai.activity.CommActivity;
import com.belrivia.yazai.activity.MainActivity;
import com.belrivia.yazai.activity.ScanSettingActivity;
import com.dq.itopic.bean.BabyBean;
import com.dq.itopic.data.DBReq;
import com.dq.itopic.tools.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import stubs.cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommTest extends AppTest {
	static final String LATEST = "已经是最新的数据";
	static final String TOY_MOBILE = "13900000000";

	/** Opens the comm tab; its first resume refreshes from the cloud. */
	static CommActivity openComm(MainActivity main) {
		main.findViewById(R.id.main_ll_test).performClick();
		return tab(main, CommActivity.class);
	}

	/** Bar i of the six (oldest first, the current 2-hour slot last). */
	static ProgressBar bar(CommActivity comm, int i) {
		ListView lv = (ListView) comm.findViewById(R.id.test_listview);
		// A null convertView builds a fresh row on each call, so the row reflects the adapter's
		// current data.
		return (ProgressBar) lv.getAdapter().getView(i, null, lv).findViewById(R.id.test_item_progress);
	}

	static String comment(CommActivity comm) {
		return ((TextView) comm.findViewById(R.id.comment_tv)).getText().toString();
	}

	static long slot() {
		// Integer division floors the time to a multiple of 7200 seconds; for example, 1000000
		// gives 138 slots, which is 993600.
		return System.currentTimeMillis() / 1000 / 7200 * 7200;
	}

	static String item(long dayhour, int accu) {
		return "{\"id\":\"" + dayhour + "\",\"dayhour\":\"" + dayhour + "\",\"accu\":\"" + accu
				+ "\",\"created\":\"2026-01-01 08:00:00\",\"updated\":\"2026-01-01 10:00:00\"}";
	}

	/** The toy's upload of one 2-hour item to the cloud. */
	static void upload(CloudServer cloud, String mobile, long dayhour, int accu) throws IOException {
		// The upload is a POST of one item for the given mobile, and it must return 200.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + cloud.address() + "/itopic/api/baby/upload?mobile=" + mobile).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(item(dayhour, accu).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void historyLabelRefreshesBarsFromCloud() throws IOException {
		registered("13800000000", 3);
		boundToy(TOY_MOBILE);
		CommActivity comm = openComm(openMain());
		assertTrue(phone.waitFor(() -> LATEST.equals(toast())));
		ListView lv = (ListView) comm.findViewById(R.id.test_listview);
		assertEquals(6, lv.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			assertEquals(0, bar(comm, i).getSecondaryProgress());
			String hour = ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.test_item_durtion)).getText().toString();
			// Bar i shows the hour of slot - 7200*(5-i), so bar 5 is the current slot and bar 0 is
			// ten hours earlier.
			assertEquals(new SimpleDateFormat("HH").format(new java.util.Date((slot() - 7200 * (5 - i)) * 1000)) + ":00", hour);
		}
		assertTrue(comment(comm).contains("没有哭"));

		long now = slot();
		// Uploads land as follows: now goes to bar 5 and now-4h to bar 3. now-14h falls before bar
		// 0's -10h. The other mobile's -2h item must not count, so bars 4 and 0 stay at 0.
		upload(cloud, TOY_MOBILE, now, 150);
		upload(cloud, TOY_MOBILE, now - 4 * 3600, 300);
		upload(cloud, TOY_MOBILE, now - 14 * 3600, 7129);
		upload(cloud, "13700000000", now - 2 * 3600, 300);
		comm.findViewById(R.id.historyLabel).performClick();
		assertEquals("正在刷新数据", toast());
		assertTrue(phone.waitFor(() -> bar(comm, 5).getSecondaryProgress() == 3));
		assertEquals(5, bar(comm, 3).getSecondaryProgress());
		assertEquals(100, bar(comm, 3).getProgress());
		assertEquals(0, bar(comm, 4).getSecondaryProgress());
		assertEquals(0, bar(comm, 0).getSecondaryProgress());
		assertTrue(comment(comm).contains("经常哭闹"));

		// A second upload at -2h for the toy's mobile fills bar 4 on the next refresh.
		upload(cloud, TOY_MOBILE, now - 2 * 3600, 7129);
		comm.findViewById(R.id.historyLabel).performClick();
		assertTrue(phone.waitFor(() -> bar(comm, 4).getSecondaryProgress() > 15));
		assertTrue(comment(comm).contains("不停地"));

		// With the cloud down, the refresh shows the failure toast and the bars keep their earlier
		// values, so bar 5 stays at 3.
		cloud.stop();
		comm.findViewById(R.id.historyLabel).performClick();
		assertTrue(phone.waitFor(() -> "无法更新数据，请检查网络".equals(toast())));
		assertEquals(3, bar(comm, 5).getSecondaryProgress());
	}

	@Test
	public void historyWithoutToyPromptsToBind() {
		CommActivity comm = openComm(openMain());
		assertTrue(phone.waitFor(() -> LATEST.equals(toast())));
		comm.findViewById(R.id.historyLabel).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请先绑定家庭的芽儿听听", shadowOf(dialog).getTitle().toString());
		// The toast is still LATEST, so the click did not start a refresh.
		assertEquals(LATEST, toast());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		phone.run(0);
		assertTrue(phone.follow() instanceof ScanSettingActivity);
	}

	@Test
	public void resumeRefreshesOnlyAfterAMinute() throws IOException {
		registered("13800000000", 3);
		boundToy(TOY_MOBILE);
		MainActivity main = openMain();
		CommActivity comm = openComm(main);
		assertTrue(phone.waitFor(() -> LATEST.equals(toast())));
		upload(cloud, TOY_MOBILE, slot(), 800);
		// A refresh 50 seconds ago is too recent: switching tabs leaves lastBabyUpdateTime
		// unchanged and bar 5 at 0, even though the cloud now holds 800.
		int recent = (int) (System.currentTimeMillis() / 1000) - 50;
		app.lastBabyUpdateTime = recent;
		main.findViewById(R.id.main_ll_music).performClick();
		main.findViewById(R.id.main_ll_test).performClick();
		phone.run(500);
		assertEquals(recent, app.lastBabyUpdateTime);
		assertEquals(0, bar(comm, 5).getSecondaryProgress());

		// Moving the last refresh 61 seconds back makes the next resume refresh, and bar 5 becomes
		// 12.
		app.lastBabyUpdateTime = recent - 11;
		main.findViewById(R.id.main_ll_music).performClick();
		main.findViewById(R.id.main_ll_test).performClick();
		assertTrue(phone.waitFor(() -> bar(comm, 5).getSecondaryProgress() == 12));
		assertTrue(comment(comm).contains("不停地"));
	}

	@Test
	public void storedRowsDeriveCryNormalAndTime() {
		DBReq db = DBReq.getInstance(app);
		// The second item has no updated field and is still parsed.
		for (BabyBean b : JsonParser.getBabyListData("{\"items\":[" + item(14400, 3529) + ","
				+ "{\"id\":\"2\",\"dayhour\":\"7200\",\"accu\":\"0\",\"created\":\"c\"}]}").getItems()) {
			db.addBaby(b);
		}
		BabyBean again = new BabyBean();
		again.setDayhour("7200");
		again.setAccu("7129");
		// A bean for the existing dayhour 7200 must not add a row, which is why 2 rows are
		// expected. Its accu of 7129 is what row 0 then shows as cry 100.
		db.addBaby(again);
		List<BabyBean> rows = db.getBabyBean();
		assertEquals(2, rows.size());
		assertEquals("7200", rows.get(0).getDayhour());
		assertEquals(100, rows.get(0).getCry());
		assertEquals(0, rows.get(0).getNormal());
		// getDuration formats the dayhour seconds as H:mm.
		assertEquals(new SimpleDateFormat("H:mm").format(new java.util.Date(7200 * 1000L)), rows.get(0).getDuration());
		assertEquals(50, rows.get(1).getCry());
		assertEquals(100, rows.get(1).getNormal());
		// Both parsers return null on input that is not JSON or is null.
		assertNull(JsonParser.getBabyListData("not json"));
		assertNull(JsonParser.getBabyListResponse(null));
	}
}
