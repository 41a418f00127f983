/*
 * Exercises individual app helpers inside the Robolectric environment that AppTest sets up:
 * network checks, stored preferences, the mute settings observer and its audio input, record
 * threads, the WAV header reader, file playback and the decode surface buffer. Each test works on
 * the app and phone fields it inherits from AppTest, and changes device state through inherited
 * helpers such as network. Tests that start recording or register audio listeners undo this in
 * finally blocks, so later tests start without leftover threads or listeners. TemporaryFolder
 * supplies scratch audio files for playback.
 */
package com.belrivia.yazai;

import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.renlavex.audio.AudioInput;
import com.renlavex.audio.Settings;
import com.renlavex.audio.WavInfo;
import com.renlavex.audio.WaveInput;
import com.renlavex.audio.WaveOutput;
import com.renlavex.ucs.CheckConnectivity;
import com.renlavex.ucs.DecodeSurface;
import com.renlavex.ucs.SharePreferenceUtil;
import com.renlavex.ucs.UCSApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.engine.ShadowBeluga;
import stubs.host.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PartsTest extends AppTest {
	/**
	 * JUnit gives each test a fresh directory and deletes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void connectivityFollowsTheActiveNetwork() {
		// The starting network, as these asserts show, is a connected Wi-Fi network.
		assertTrue(CheckConnectivity.isConnected(app));
		assertTrue(CheckConnectivity.isConnectedWifi(app));
		assertFalse(CheckConnectivity.isConnectedMobile(app));
		// network(type, connected) replaces the active network. Switching to mobile keeps
		// isConnected true and moves the flag from Wi-Fi to mobile.
		network(ConnectivityManager.TYPE_MOBILE, true);
		assertTrue(CheckConnectivity.isConnected(app));
		assertFalse(CheckConnectivity.isConnectedWifi(app));
		assertTrue(CheckConnectivity.isConnectedMobile(app));
		// A network marked as disconnected makes all three checks false, even when its type is
		// Wi-Fi.
		network(ConnectivityManager.TYPE_WIFI, false);
		assertFalse(CheckConnectivity.isConnected(app));
		assertFalse(CheckConnectivity.isConnectedWifi(app));
		assertFalse(CheckConnectivity.isConnectedMobile(app));

		int mobile = ConnectivityManager.TYPE_MOBILE;
		// Each row is {network type, mobile subtype}. The subtype is 0 where the type is not
		// mobile.
		int[][] fast = {{ConnectivityManager.TYPE_ETHERNET, 0}, {ConnectivityManager.TYPE_WIFI, 0},
				{mobile, TelephonyManager.NETWORK_TYPE_EHRPD}, {mobile, TelephonyManager.NETWORK_TYPE_EVDO_B},
				{mobile, TelephonyManager.NETWORK_TYPE_HSPAP}};
		int[][] slow = {{mobile, TelephonyManager.NETWORK_TYPE_LTE}, {mobile, TelephonyManager.NETWORK_TYPE_EDGE},
				{mobile, TelephonyManager.NETWORK_TYPE_HSDPA}, {mobile, TelephonyManager.NETWORK_TYPE_UNKNOWN},
				{ConnectivityManager.TYPE_BLUETOOTH, 0}};
		for (int[] t : fast) {
			// Arrays.toString(t) is the failure message, so a wrong result names its row.
			assertTrue(Arrays.toString(t), CheckConnectivity.isConnectionFast(t[0], t[1]));
		}
		for (int[] t : slow) {
			assertFalse(Arrays.toString(t), CheckConnectivity.isConnectionFast(t[0], t[1]));
		}
	}

	@Test
	public void preferencesStartAtTheirDefaultsAndClearAllRestoresThem() {
		SharePreferenceUtil p = app.preferenceUtil;
		// The second pass checks that clearAll put back every default the first pass changed.
		for (int pass = 0; pass < 2; pass++) {
			assertTrue(p.getisFirst());
			assertEquals("", p.getHostMobileNumber());
			assertEquals(0, p.getToyId());
			assertEquals(90, p.getSpkVolume());
			assertEquals(0, p.getBabyDetect());
			assertEquals(0xfffaebd7, p.getPlacateColor());
			// Durations are in seconds. SettingsTest shows the sleep value 300 as five minutes.
			assertArrayEquals(new int[] {120, 600, 600, 300, 600},
					new int[] {p.getPlacateDur(), p.getEatDur(), p.getPlayDur(), p.getSleepDur(), p.getDevDur()});
			// These setters move some of the values away from their defaults, so that clearAll has
			// something to reset.
			p.setIsFirst(false);
			p.setHostMobileNumber("13800000000");
			p.setToyId(7);
			p.setSpkVolume(30);
			p.setBabyDetect(1);
			p.setPlacateColor(-1);
			p.setSleepDur(60);
			p.clearAll();
		}
	}

	@Test
	public void muteSettingsNotifyObserversAndAudioInputFollows() {
		Settings settings = Settings.getInstance(app);
		List<Object> seen = new ArrayList<Object>();
		// The observer records the key of each notification.
		settings.addObserver((o, key) -> seen.add(key));
		// Passing deafened=true also makes isMuted true. The change sends exactly one
		// notification, with OBSERVER_KEY_ALL.
		settings.setMutedAndDeafened(false, true);
		assertTrue(settings.isMuted());
		assertTrue(settings.isDeafened());
		assertEquals(Arrays.asList(Settings.OBSERVER_KEY_ALL), seen);

		// A new AudioInput copies the current mute state into its private isSelfMuted field, which
		// the test reads by reflection. It also registers as a second observer and follows later
		// changes.
		AudioInput input = new AudioInput(app, Settings.CODEC_OPUS);
		assertTrue(ReflectionHelpers.<Boolean>getField(input, "isSelfMuted"));
		settings.setMutedAndDeafened(false, false);
		assertFalse(settings.isMuted());
		assertFalse(ReflectionHelpers.<Boolean>getField(input, "isSelfMuted"));
		// The two observers are the lambda and the input. shutdown unregisters the input, which
		// leaves 1.
		assertEquals(2, settings.countObservers());
		input.shutdown();
		assertEquals(1, settings.countObservers());

		// in a call, a muted microphone sends nothing
		UCSApplication.curActivity = UCSApplication.SRC_ROOM_ACTIVITY;
		// In the room activity, a muted microphone must produce no frames at ShadowBeluga during
		// the 300 ms pause.
		settings.setMutedAndDeafened(true, false);
		AudioInput mic = new AudioInput(app, Settings.CODEC_OPUS);
		try {
			mic.startRecording();
			Phone.pause(300);
			assertEquals(0, ShadowBeluga.voiceFrames);
			settings.setMutedAndDeafened(false, false);
			// waitFor polls until the condition holds or it times out. Unmuting must let frames
			// through.
			assertTrue(phone.waitFor(() -> ShadowBeluga.voiceFrames > 0));
		} finally {
			// shutdown runs in finally so the recording thread cannot outlive the test.
			mic.shutdown();
		}
	}

	@Test
	public void recordThreadsEndOnAStopThatComesBeforeTheyRun() throws InterruptedException {
		AudioInput mic = new AudioInput(app, Settings.CODEC_OPUS);
		WaveInput wave = new WaveInput(app, 0);
		try {
			// The stop comes before any thread runs the Runnable, so the run loop must see the
			// stop flag on entry.
			mic.startRecording();
			mic.stopRecording();
			assertEndsAtOnce(new Thread(mic));
			wave.startRecording();
			wave.stopRecording();
			assertEndsAtOnce(new Thread(wave));
		} finally {
			mic.shutdown();
			wave.shutdown();
		}
	}

	/** Runs a record thread that starts only after the stop, as a slow thread start would. */
	private static void assertEndsAtOnce(Thread late) throws InterruptedException {
		late.start();
		// The join is limited to 2000 ms. A thread still alive after that means the late run loop
		// ignored the earlier stop.
		late.join(2000);
		assertFalse(late.isAlive());
	}

	@Test
	public void wavHeaderIsReadUpToTheDataChunk() throws IOException {
		// Builds a minimal RIFF file: the header, a 16-byte fmt chunk of zeros, a LIST chunk of
		// odd size, and a two-byte data chunk.
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		wav.write(ascii("RIFF"));
		// The RIFF size is 4 ("WAVE") + 24 (8-byte fmt header + 16) + 12 (8-byte LIST header + 3 +
		// 1 pad) + 10 (8-byte data header + 2) = 50.
		wav.write(le(4 + 24 + 12 + 10));
		wav.write(ascii("WAVEfmt "));
		wav.write(le(16));
		wav.write(new byte[16]);
		wav.write(ascii("LIST"));
		wav.write(le(3));
		// The LIST chunk has three bytes plus one pad byte, because odd chunk sizes are padded to
		// even. The reader must skip 4 bytes here, not 3, to land on "data".
		wav.write(new byte[] {1, 2, 3, 0});
		wav.write(ascii("data"));
		wav.write(le(2));
		wav.write(new byte[] {0x34, 0x12});
		byte[] bytes = wav.toByteArray();

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		WavInfo.readHeader(in);
		// After readHeader, the stream must sit on the first sample. The bytes 0x34,0x12 are
		// little-endian, and readShort is big-endian, so reverseBytes yields 0x1234.
		assertEquals(0x1234, Short.reverseBytes(in.readShort()));
		byte[] rifx = bytes.clone();
		// Changing the fourth byte turns the magic into "RIFX", which must be rejected.
		rifx[3] = 'X';
		assertThrows(IOException.class, () -> WavInfo.readHeader(new DataInputStream(new ByteArrayInputStream(rifx))));
		// 30 bytes end inside the fmt chunk body, which runs from byte 20 to 36. The reader must
		// fail on the early end instead of returning.
		assertThrows(IOException.class, () -> WavInfo.readHeader(new DataInputStream(new ByteArrayInputStream(bytes, 0, 30))));
	}

	@Test
	public void waveOutputPlaysTheFirstCntFilesAtFullVolume() throws IOException {
		// There are three files but a count of 2, so only the first two may be played.
		byte[] one = new byte[3000];
		byte[] two = new byte[1000];
		Arrays.fill(one, (byte) 1);
		Arrays.fill(two, (byte) 2);
		File a = tmp.newFile();
		File b = tmp.newFile();
		File c = tmp.newFile();
		Files.write(a.toPath(), one);
		Files.write(b.toPath(), two);
		Files.write(c.toPath(), new byte[500]);
		AudioManager am = app.getSystemService(AudioManager.class);
		// Volume starts at 1 so the test can see WaveOutput leave the music stream at its maximum.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);

		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// The listener collects every byte written to any AudioTrack.
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> played.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(ear);
		try {
			// run() executes on the test thread, so all playback has finished before the listener
			// is removed.
			new WaveOutput(app, a.getPath(), b.getPath(), c.getPath(), 2).run();
		} finally {
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(one);
		both.write(two);
		// The output must be file a followed by file b, with none of c's 500 bytes.
		assertArrayEquals(both.toByteArray(), played.toByteArray());
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void decodeSurfaceTakesSizesForLocalViewsOnly() {
		DecodeSurface d = new DecodeSurface(app);
		// The third argument is a user id. For user 5, the requested 640x480 is ignored and the
		// buffer is sized for 192x144 at two bytes per pixel.
		d.setSizeParameters(640, 480, 5);
		// surfaceCreated is where mByteBuffer gets allocated, so it must be called after each
		// setSizeParameters.
		d.surfaceCreated(d.getHolder());
		assertEquals(192 * 144 * 2, d.mByteBuffer.capacity());
		d.setSizeParameters(640, 480, UCSApplication.LOCAL_LOOPBACK_USER_ID);
		d.surfaceCreated(d.getHolder());
		// Only the local loopback id gets a buffer of the requested size: 640*480*2 bytes.
		assertEquals(640 * 480 * 2, d.mByteBuffer.capacity());
	}

	private static byte[] ascii(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	/**
	 * RIFF size fields are four-byte little-endian integers.
	 */
	private static byte[] le(int v) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
	}
}
