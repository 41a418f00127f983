/*
 * Callback contract used by Beluga. Beluga keeps one implementation in a static field, and its
 * private static methods, which no Java code in Beluga calls, forward each call to it. While no
 * implementation is set, they return -1, or null for decoderByteBuffer.
 */
package com.renlavex.beluga.api;

import java.nio.ByteBuffer;

public interface BelugaInterface {
	public int MediaCodec_WaveFileDone(String wavePcmFile);
	public int MediaCodec_VoiceRx(int iLen,byte[] pBuf,int lBuf);
	public int MediaCodec_WaveRx(byte[] pBuf,int lBuf);
	public int MediaCodec_VideoRx(int nFidx, byte[] pYuv, int lYuv);
	public int MediaCodec_VideoRxRender(int nFidx);
	public int MediaCodec_InfoRx(byte[] pStr,int len,int final_Toy_or_Cloud);
	public int errNotify(int nErr, int sId, int uId);
	public int meetingRxInvite(int sType, int sId, int uId, int fromCloud, String what);
	public int meetingRxAbortInvite(int sType, int sId, int uId, int fromCloud);
	public int meetingInfoUpdate(int sType, int sId, int uId);
	public int chatroomInitCB(int errCode, int sType);
	public int gotBelugaUsrId(int newUid);
	public int gotSongProgress(int songId, int progress, int toyUsrId, int rand);
	public ByteBuffer decoderByteBuffer(int fromFidx);
	
}
