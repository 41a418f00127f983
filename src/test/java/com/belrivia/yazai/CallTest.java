/*
 * Robolectric tests of calls with the toy. The tests fire engine callbacks through
 * ShadowBeluga.callback and read the room commands that the app records in ShadowBeluga.roomCalls.
 * They cover the call button's checks, joining, counting, muting and ending a room, invitations
 * answered through a notification, toy info pushes and the wave-file callback. They also unit-test
 * AudioOutput and CameraUtils.rotateNV21 directly. Each test starts from the fresh phone that
 * AppTest sets up.
 */
package com.belrivia.yazai;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrivia.yazai.activity.CallActivity;
import com.belrivia.yazai.activity.CommActivity;
import com.belrivia.yazai.activity.MainActivity;
import com.belrivia.yazai.activity.RegistActivity;
import com.belrivia.yazai.activity.TransWaveActivity;
import com.renlavex.audio.AudioOutput;
import com.renlavex.ucs.CameraUtils;
import com.renlavex.ucs.CameraView;
import com.renlavex.ucs.UCSApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubs.engine.ShadowBeluga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

public class CallTest extends AppTest {
	private CommActivity comm(MainActivity main) {
		CommActivity comm = CommTest.openComm(main);
		// The test waits for the LATEST toast so that the comm tab's first refresh has finished
		// before it clicks anything.
		assertTrue(phone.waitFor(() -> CommTest.LATEST.equals(toast())));
		return comm;
	}

	private static String text(CallActivity call, int id) {
		return ((TextView) call.findViewById(id)).getText().toString();
	}

	private CallActivity callToy(CommActivity comm) {
		comm.findViewById(R.id.test_btn_call).performClick();
		return (CallActivity) phone.follow();
	}

	private void room(String name, int a, int b) {
		// phone.run(0) follows each callback so the assertions after it see what the callback
		// changed on the main thread.
		ShadowBeluga.callback(name, from(int.class, a), from(int.class, b));
		phone.run(0);
	}

	private void room(String name, int a, int b, int c) {
		ShadowBeluga.callback(name, from(int.class, a), from(int.class, b), from(int.class, c));
		phone.run(0);
	}

	private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		return info;
	}

	private Notification notification() {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Reads the notification posted under id 3; it is null once that notification is
		// cancelled, as the abort and answer steps expect.
		return shadowOf(nm).getNotification(3);
	}

	private static String content(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Collects what every AudioTrack plays. */
	private static ShadowAudioTrack.OnAudioDataWrittenListener ear(ByteArrayOutputStream played) {
		// Tracks write from AudioOutput's own thread while the test thread reads through bytes, so
		// both sides lock on played.
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		};
		// The listener hears every AudioTrack, so callers remove it in a finally block; otherwise
		// later tests would keep writing into a stale stream.
		ShadowAudioTrack.addAudioDataListener(ear);
		return ear;
	}

	private static byte[] bytes(ByteArrayOutputStream played) {
		synchronized (played) {
			return played.toByteArray();
		}
	}

	@Test
	public void callButtonNeedsNetworkThenToy() {
		CommActivity comm = comm(openMain());
		// With no network the first click shows only the no-network dialog. With the network back
		// but no toy bound, the second click shows the bind dialog and stays on MainActivity. The
		// empty roomCalls shows that neither click reached the engine.
		network(ConnectivityManager.TYPE_WIFI, false);
		comm.findViewById(R.id.test_btn_call).performClick();
		assertEquals(app.getString(R.string.no_network_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		network(ConnectivityManager.TYPE_WIFI, true);
		comm.findViewById(R.id.test_btn_call).performClick();
		assertEquals("请先绑定家庭的芽儿听听", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(phone.follow() instanceof MainActivity);
		assertTrue(ShadowBeluga.roomCalls.isEmpty());
	}

	@Test
	public void callToyJoinsCountsMutesAndEnds() {
		// The toy is bound before the call so that the call button passes its toy check and sends
		// the invite.
		boundToy(CommTest.TOY_MOBILE);
		CallActivity call = callToy(comm(openMain()));
		assertEquals("invite " + ShadowBeluga.toyId + " null 3 " + CommTest.TOY_MOBILE, ShadowBeluga.roomCalls.get(0));
		assertEquals(app.getString(R.string.calling), text(call, R.id.call_tv_status));
		assertEquals(UCSApplication.SRC_ROOM_ACTIVITY, UCSApplication.curActivity);
		// the front camera (the default) turns frames by its own sensor's orientation
		ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
		ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
		// The CameraView is found by its position, as the second child of decode_surface_peer's
		// parent, so a change to that layout breaks this cast.
		CameraView camera = (CameraView) ((ViewGroup) call.findViewById(R.id.decode_surface_peer).getParent()).getChildAt(1);
		Camera front = Camera.open(0);
		camera.setCameraDisplayOrientation(front);
		front.release();
		assertEquals(90, (int) ReflectionHelpers.<Integer>getField(camera, "rotateResult"));
		// An init result of 0 moves the status to wait_peer; the -1 case in the next test ends the
		// call instead.
		room("chatroomInitCB", 0, ShadowBeluga.toyId);
		assertEquals(app.getString(R.string.wait_peer), text(call, R.id.call_tv_status));
		assertEquals(0, call.cbOK);

		// User 77 joining switches the status to in_room and gives that user a decode surface.
		room("meetingInfoUpdate", CallActivity.MEETING_USER_JOIN, ShadowBeluga.toyId, 77);
		assertEquals(app.getString(R.string.in_room), text(call, R.id.call_tv_status));
		assertTrue(call.meetingUserCheck(77).decodeSurface != null);
		// Running three seconds on the clock makes the duration label read 00:03.
		phone.run(3000);
		assertEquals("00:03", text(call, R.id.call_tv_durtion));

		// 1764 bytes are 882 16-bit samples, 20 ms at the 44.1 kHz mono that AudioOutput plays.
		byte[] pcm = new byte[1764];
		Arrays.fill(pcm, (byte) 9);
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener ear = ear(played);
		try {
			ShadowBeluga.callback("MediaCodec_VoiceRx", from(int.class, 77), from(byte[].class, pcm), from(int.class, pcm.length));
			// The packet from user 77 must come out of the AudioTrack byte for byte; waitFor
			// covers the delay of the output thread.
			assertTrue(phone.waitFor(() -> Arrays.equals(pcm, bytes(played))));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(ear);
		}

		Button mute = (Button) call.findViewById(R.id.call_btn_voice_mute);
		mute.performClick();
		assertEquals("取消静音", mute.getText().toString());
		mute.performClick();
		assertEquals(app.getString(R.string.call_voice_mute), mute.getText().toString());
		call.findViewById(R.id.call_btn_end).performClick();
		// Index 0 is the invite, so the two mute toggles and the end button must add exactly mute
		// 1, mute 0 and quit, in that order.
		assertEquals(Arrays.asList("mute 1", "mute 0", "quit"), ShadowBeluga.roomCalls.subList(1, 4));
		assertTrue(call.isFinishing());
		// Two more seconds after the end leave the label at 00:03, so the timer has stopped.
		phone.run(2000);
		assertEquals("00:03", text(call, R.id.call_tv_durtion));
	}

	@Test
	public void roomErrorAndLastLeaveEndTheCall() {
		boundToy(CommTest.TOY_MOBILE);
		CommActivity comm = comm(openMain());
		CallActivity call = callToy(comm);
		room("chatroomInitCB", -1, ShadowBeluga.toyId);
		assertEquals(app.getString(R.string.video_conference_network_error), text(call, R.id.call_tv_status));
		assertTrue(call.isFinishing());
		assertEquals("quit", ShadowBeluga.roomCalls.get(1));

		// The second call reuses the same comm tab. roomCalls then holds invite, quit, invite and
		// quit, which is the size of 4 checked below.
		CallActivity second = callToy(comm);
		room("chatroomInitCB", 0, ShadowBeluga.toyId);
		room("meetingInfoUpdate", CallActivity.MEETING_USER_JOIN, ShadowBeluga.toyId, 77);
		room("meetingInfoUpdate", CallActivity.MEETING_USER_JOIN, ShadowBeluga.toyId, 78);
		room("meetingInfoUpdate", CallActivity.MEETING_USER_LEAVE, ShadowBeluga.toyId, 77);
		// The call survives while user 78 is still in the room and finishes only when the last
		// joined user leaves.
		assertFalse(second.isFinishing());
		room("meetingInfoUpdate", CallActivity.MEETING_USER_LEAVE, ShadowBeluga.toyId, 78);
		assertTrue(second.isFinishing());
		assertEquals(4, ShadowBeluga.roomCalls.size());
		assertEquals("quit", ShadowBeluga.roomCalls.get(3));
	}

	@Test
	public void invitationNotificationAnswersCall() throws Exception {
		openMain();
		ShadowBeluga.callback("meetingRxInvite", from(int.class, 3), from(int.class, 1001), from(int.class, 7),
				from(int.class, 1), from(String.class, "toy"));
		phone.run(0);
		assertEquals(app.getString(R.string.baby_call), content(notification()));
		// The invite's room, 1001, stays pending until the invite is aborted or answered.
		assertEquals(1001, app.pendingInviteRoomId);
		ShadowBeluga.callback("meetingRxAbortInvite", from(int.class, 3), from(int.class, 1001), from(int.class, 7),
				from(int.class, 1));
		assertNull(notification());

		// A family invite gets the family_call text, where the toy invite above got baby_call.
		ShadowBeluga.callback("meetingRxInvite", from(int.class, 3), from(int.class, 1002), from(int.class, 7),
				from(int.class, 1), from(String.class, "family"));
		phone.run(0);
		Notification n = notification();
		assertEquals(app.getString(R.string.family_call), content(n));
		// Sending the content intent opens CallActivity, which records start 3 as its only room
		// command and clears both the notification and pendingInviteRoomId.
		n.contentIntent.send();
		CallActivity call = (CallActivity) phone.follow();
		assertEquals(Arrays.asList("start 3"), ShadowBeluga.roomCalls);
		assertNull(notification());
		assertEquals(0, app.pendingInviteRoomId);
		assertEquals(app.getString(R.string.calling), text(call, R.id.call_tv_status));
	}

	@Test
	public void toyPushesStoreCryAndNotify() {
		byte[] low = "#".getBytes(StandardCharsets.UTF_8);
		phone.launch();
		phone.run(3500);
		assertTrue(phone.follow() instanceof RegistActivity);
		// the engine is up on the registration screen, before any main screen
		ShadowBeluga.callback("MediaCodec_InfoRx", from(byte[].class, low), from(int.class, 1), from(int.class, 1));
		// On the registration screen the one-byte push posts no notification.
		assertNull(notification());
		CommActivity comm = comm(openMain());
		long slot = CommTest.slot();
		byte[] json = ("{\"items\":[" + CommTest.item(slot, 250) + "]}").getBytes(StandardCharsets.UTF_8);
		// Info pushed with a last argument of 0 is parsed as cry items; accu 250 in the current
		// slot sets the last bar's secondary progress to 4.
		ShadowBeluga.callback("MediaCodec_InfoRx", from(byte[].class, json), from(int.class, json.length), from(int.class, 0));
		assertTrue(phone.waitFor(() -> CommTest.bar(comm, 5).getSecondaryProgress() == 4));
		assertTrue(CommTest.comment(comm).contains("哭得很少"));
		assertTrue(phone.waitFor(() -> notification() != null));
		assertEquals(app.getString(R.string.baby_notify), content(notification()));
		Intent open = shadowOf(notification().contentIntent).getSavedIntent();
		// The baby_notify notification opens CallActivity when tapped.
		assertEquals(CallActivity.class.getName(), open.getComponent().getClassName());

		// Once the main screen is up, the same one-byte push posts a notification with the text
		// checked below.
		ShadowBeluga.callback("MediaCodec_InfoRx", from(byte[].class, low), from(int.class, 1), from(int.class, 1));
		phone.run(0);
		assertEquals("芽儿听听的电量低于10%", content(notification()));
	}

	@Test
	public void waveFileDoneReachesProvisioningScreen() {
		Intent i = new Intent(app, TransWaveActivity.class).putExtra("ssid", "home").putExtra("passwd", "12345678");
		TransWaveActivity wave = (TransWaveActivity) phone.start(i);
		assertFalse((Boolean) ReflectionHelpers.getField(wave, "gotSsidFile"));
		ShadowBeluga.callback("MediaCodec_WaveFileDone", from(String.class, "/sdcard/yazai/ssid.pcm"));
		// gotSsidFile flips only when the engine reports the wave file as done.
		assertTrue((Boolean) ReflectionHelpers.getField(wave, "gotSsidFile"));
	}

	@Test
	public void audioOutputPlaysPacketsUntilStop() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener ear = ear(played);
		try {
			AudioOutput out = new AudioOutput(app, 0);
			Thread t = new Thread(out);
			t.start();
			out.processVoicePacket(new byte[] {1, 2, 3, 4}, 0);
			out.processVoicePacket(new byte[] {5, 6}, 0);
			// Packets of 4 and 2 bytes must play as 6 bytes in the order they were queued.
			assertTrue(phone.waitFor(() -> bytes(played).length == 6));
			out.stop();
			// Because the loop polls with a 100 ms timeout, it sees the cleared shouldRun and the
			// thread ends well within the 2 s join.
			t.join(2000);
			assertFalse(t.isAlive());
			// A packet offered after stop is never played, because the loop has ended and the
			// track has been released.
			out.processVoicePacket(new byte[] {7, 8}, 0);
			assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, bytes(played));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
	}

	@Test
	public void rotateNV21TurnsLumaAndChroma() {
		byte[] src = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};
		byte[] dst = new byte[12];
		CameraUtils.rotateNV21(src, dst, 4, 2, 90);
		// With width 4 and height 2, the luma rows are 0-3 and 4-7 and the chroma is one row of
		// pairs (10,11),(12,13). At 90 degrees, dst[y*2+x] = src[(1-x)*4+y] gives 4,0,5,1 and so
		// on, and both chroma pairs keep their places. At 180 degrees the luma reverses and the
		// two pairs swap. At 270 degrees, src[x*4+3-y] gives 3,7,2,6 and the pairs swap.
		assertArrayEquals(new byte[] {4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 12, 13}, dst);
		CameraUtils.rotateNV21(src, dst, 4, 2, 180);
		assertArrayEquals(new byte[] {7, 6, 5, 4, 3, 2, 1, 0, 12, 13, 10, 11}, dst);
		CameraUtils.rotateNV21(src, dst, 4, 2, 270);
		assertArrayEquals(new byte[] {3, 7, 2, 6, 1, 5, 0, 4, 12, 13, 10, 11}, dst);
	}
}
