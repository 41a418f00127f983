package stubs.engine;

import com.renlavex.beluga.jni.Beluga;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native engine libengine and the toy it reaches (a device and a host library):
 * a Robolectric shadow of Beluga, registered in robolectric.properties. It keeps what the app
 * sends for runs to read and plays a toy that answers a scan once it has been provisioned.
 * Callbacks from the toy are Beluga's private static methods: runs call them as the toy would.
 * Every native method not written here returns 0 (null for objects).
 */
@Implements(value = Beluga.class, isInAndroidSdk = false)
public class ShadowBeluga {
	public static int beacon;
	/** Last arguments of SetSong per command: songId, duration, position, effect1, volume, mode. */
	public static final Map<Integer, int[]> songCommands = new HashMap<Integer, int[]>();
	public static int toyRand;
	public static final List<String> roomCalls = new ArrayList<String>();
	/** Microphone frames sent on the voice stream. */
	public static volatile int voiceFrames;
	public static int toyId = 1001;
	public static String toySn = "YZ-1001";
	public static int toyVersion = 3;
	public static int toyPower = 80;
	/** 127.0.0.1 in the engine's byte order, lowest byte first. */
	public static int toyIp = 0x0100007F;
	private static long hostMobile;
	private static boolean provisioned;
	private static boolean answering;

	public static void reset() {
		beacon = 0;
		songCommands.clear();
		toyRand = 0;
		roomCalls.clear();
		voiceFrames = 0;
		hostMobile = 0;
		provisioned = false;
		answering = false;
	}

	/** Calls one of Beluga's private static callbacks, as the engine does. */
	public static Object callback(String name, ClassParameter<?>... args) {
		return ReflectionHelpers.callStaticMethod(Beluga.class, name, args);
	}

	@Implementation
	protected static int SetBeacon(int b) {
		beacon = b;
		return 0;
	}

	@Implementation
	protected static int SetSong(int cmd, int songId, int duration, int position, int effect1, int volume, String songFile) {
		songCommands.put(cmd, new int[] {songId, duration, position, effect1, volume});
		return 0;
	}

	@Implementation
	protected static int SetToyRand(int rand) {
		toyRand = rand;
		return 0;
	}

	@Implementation
	protected static void Wrap_MediaCodec_Tx(byte[] data, int length, int type) {
		if (type == 1) {
			voiceFrames++;
		}
	}

	@Implementation
	protected static int InviteChatroom(int sId, String what, int type, String path) {
		roomCalls.add("invite " + sId + " " + what + " " + type + " " + path);
		return 0;
	}

	@Implementation
	protected static int StartChatroom(int sType) {
		roomCalls.add("start " + sType);
		return 0;
	}

	@Implementation
	protected static int QuitChatroom() {
		roomCalls.add("quit");
		return 0;
	}

	@Implementation
	protected static int Rec_SetSelfAudioMute(int mute) {
		roomCalls.add("mute " + mute);
		return 0;
	}

	/**
	 * Writes the bytes as 16-bit mono 44.1 kHz PCM, one 20 ms tone per byte, takes the third
	 * comma field ("ssid,passwd,mobile") as the toy's host mobile and reports the file done.
	 */
	@Implementation
	protected static int GenWaveStream(byte[] buf, int len, String file) {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < len; i++) {
				double freq = 1000 + (buf[i] & 0xff) * 20;
				for (int n = 0; n < 882; n++) {
					short s = (short) (Math.sin(2 * Math.PI * freq * n / 44100) * 8000);
					out.writeByte(s & 0xff);
					out.writeByte((s >> 8) & 0xff);
				}
			}
		} catch (IOException e) {
			return -1;
		}
		String[] fields = new String(buf, 0, len).split(",");
		if (fields.length > 2) {
			try {
				hostMobile = Long.parseLong(fields[2].trim());
				provisioned = true;
			} catch (NumberFormatException e) {
				provisioned = false;
			}
		}
		callback("MediaCodec_WaveFileDone", ClassParameter.from(String.class, file));
		return 0;
	}

	@Implementation
	protected static int SetRefreshToy() {
		answering = provisioned;
		return 0;
	}

	@Implementation
	protected static long GetToyHostMobile() {
		return answering ? hostMobile : 0;
	}

	@Implementation
	protected static int GetToyId() {
		return answering ? toyId : 0;
	}

	@Implementation
	protected static int GetToyVersion() {
		return answering ? toyVersion : 0;
	}

	@Implementation
	protected static int GetToyPower() {
		return answering ? toyPower : 0;
	}

	@Implementation
	protected static String GetToySN() {
		return answering ? toySn : null;
	}

	@Implementation
	protected static int GetToyIp() {
		return answering ? toyIp : 0;
	}
}
