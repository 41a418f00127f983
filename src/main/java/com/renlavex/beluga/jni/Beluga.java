/*
 * Java side of the native library "engine". Public static native methods carry commands into it,
 * and private static methods, which no Java code here calls, forward to one BelugaInterface. The
 * static initializer loads the library and makes its start-up calls once, when the class is first
 * used, so even WaveInput's first syncWrapTx call triggers them. The client is a single static
 * field shared by all instances, so the most recently constructed Beluga decides where forwarded
 * calls go.
 */
package com.renlavex.beluga.jni;

import com.renlavex.beluga.api.BelugaInterface;

import java.nio.ByteBuffer;

public class Beluga {
	public static final String TAG = "Acme Beluga";
	/**
	 * This field is null until a Beluga is constructed, and every forwarder checks it before
	 * calling through.
	 */
	private static BelugaInterface api = null;
	static {
		// The library must load before any native method is called. The start-up calls then run in
		// this order: nativeInit, SetYv12(0, 1), Uac_Init(0), MediaCodec_Init. Their return values
		// are ignored.
		System.loadLibrary("engine");
		nativeInit();
		SetYv12(0, 1);
		Uac_Init(0);
		MediaCodec_Init();
	}

	public Beluga(BelugaInterface client) {
		// Replaces the shared client for the whole process; earlier instances do not keep a client
		// of their own.
		api = client;
	}

	/**
	 * Same pattern as the other forwarders: the arguments pass through unchanged and the client's
	 * return value is returned.
	 */
	private static int MediaCodec_VideoRx(int nFidx, byte[] pYuv, int lYuv) {
		return api == null ? -1 : api.MediaCodec_VideoRx(nFidx, pYuv, lYuv);
	}

	private static int MediaCodec_VoiceRx(int iLen, byte[] pBuf, int lBuf) {
		return api == null ? -1 : api.MediaCodec_VoiceRx(iLen, pBuf, lBuf);
	}

	private static int MediaCodec_WaveRx(byte[] pBuf, int lBuf) {
		return api == null ? -1 : api.MediaCodec_WaveRx(pBuf, lBuf);
	}

	private static int MediaCodec_WaveFileDone(String wavePcmFile) {
		return api == null ? -1 : api.MediaCodec_WaveFileDone(wavePcmFile);
	}

	private static int MediaCodec_InfoRx(byte[] pStr, int len,
			int final_Toy_or_Cloud) {

		return api == null ? -1 : api.MediaCodec_InfoRx(pStr, len, final_Toy_or_Cloud);
	}

	private static int errNotify(int nErr, int sId, int uId) {
		return api == null ? -1 : api.errNotify(nErr, sId, uId);
	}

	private static int meetingInfoUpdate(int sType, int sId, int uId) {

		return api == null ? -1 : api.meetingInfoUpdate(sType, sId, uId);
	}

	private static int meetingRxInvite(int sType, int sId, int uId,
			int fromCloud, String what) {

		return api == null ? -1 : api.meetingRxInvite(sType, sId, uId, fromCloud, what);
	}

	private static int meetingRxAbortInvite(int sType, int sId, int uId,
			int fromCloud) {

		return api == null ? -1 : api.meetingRxAbortInvite(sType, sId, uId, fromCloud);
	}
	
	

	private static int MediaCodec_VideoRxRender(int nFidx) {
		return api == null ? -1 : api.MediaCodec_VideoRxRender(nFidx);
	}
	
	/**
	 * The only forwarder that returns an object, so its unset case is null rather than -1.
	 */
	private static ByteBuffer decoderByteBuffer(int nFidx) {
		return api == null ? null : api.decoderByteBuffer(nFidx);
	}

	public static native int Rec_SetSelfAudioMute(int mute);

	public static native int Rec_SetSelfVideoMute(int mute);

	public static native int Rec_SetPeerAudioMute(int uId, int mute);

	public static native int EnableAudioDump();

	public static native int DisableAudioDump();

	/* live chat */
	public static native int InviteChatroom(int sId, String what, int type, String path);

	public static native int AbortInviteChatroom(int reason, String ticket, int mode);

	public static native int StartChatroom(int sType);

	public static native int QuitChatroom();

	/* MediaCode */
	public static native int MediaCodec_Init();

	/**
	 * Nothing in this class calls this, while MediaCodec_Init runs in the static initializer.
	 */
	public static native int MediaCodec_Fini();

	/**
	 * Its second argument goes to the interface's second parameter, which the interface names
	 * sType.
	 */
	private static int chatroomInitCB(int errCode, int reserved) {
		return api == null ? -1 : api.chatroomInitCB(errCode, reserved);
	}

	/* JNI interface */
	public static native int ShouldVoiceTx();

	public static native int SetVoiceStream(int iLen);

	public static native int ShouldVideoTx();

	public static native int SetYv12(int left, int right);

	public static native void nativeInit();

	public native static int updateView(int index);

	public native static void destroy();
	
	public native static int SetupViidaa(int codecOpt, int w, int h, int bandwidth);
	
	public native static int SetRenderSize(int codecOpt, int w, int h);
	
	/**
	 * Plain static forwarder to Wrap_MediaCodec_Tx with the same three arguments; WaveInput calls
	 * it once for each captured 1764-byte frame.
	 */
	public static void syncWrapTx(byte[] data,int length, int final_toy_or_cloud)
	{	
		Wrap_MediaCodec_Tx(data,length,final_toy_or_cloud);
	}
	
	public static native void Wrap_MediaCodec_Tx(byte[] data,int length, int final_toy_or_cloud);

	public static native int SetWaveStream(int n);

	public static native int SetWavePlaying(int n);
	
	public static native int GenWaveStream(byte[] pBuf, int iLen, String wavePcmFile);

	public static native int SetPhoneIp(String sIP);

	public static native int firstCallJNI(String countryCode,String sn,String ac,int index,int isChinese,int videoOrientation);
	
	public static native int SetUserId(int uid);

	public static native int SetBeacon(int beacon);

	public static native int SetSong(int nSongId, int duration, int position, int effect1, int volume, int mode, String songFile);

	private static int gotBelugaUsrId(int uid) {

		return api == null ? -1 : api.gotBelugaUsrId(uid);
	}

	private static int gotSongProgress(int nSongId, int progress, int toyUsrId, int rand) {

		return api == null ? -1 : api.gotSongProgress(nSongId, progress, toyUsrId, rand);
	}

	public static native int SelectSvrPath(int iPath);

	public static native int SelectSR(int iSr);

	public static native int SetTransUDP(String sUdpIP, int iUdpPort);
	
	public static native int SetTrans(int pro,String host,int sta,String tkn,int port);

	public static native int SetLanSvrUuid(String sUuid);

	public static native int SetRC(int secs);
	
	public static native int SetToyRand(int rand);
	
	public static native int getSmSession();
	
	public static native String GetToySN();
	
	public static native long GetToyHostMobile();
	
	public static native int GetToyId();
	
	public static native int GetToyPhase();
	
	public static native int GetToyVersion();
	
	public static native int GetToyIp();
	
	public static native int GetRand();

	public static native int JoinFamily();

	public static native int getRelay0();

	public static native int getRelay1();

	public static native int SetRefreshToy();
	
	public static native int GetToyPower();
	
	/**
	 * The static initializer also runs this with 0, between SetYv12 and MediaCodec_Init.
	 */
	public static native int Uac_Init(int param);
}
