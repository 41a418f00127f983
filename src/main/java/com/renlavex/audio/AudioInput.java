/*
 * Captures 16-bit mono microphone audio at 44100 Hz in 20 ms frames on a thread of its own. Each
 * frame goes to Beluga.syncWrapTx, but only while the room activity is current and the user is not
 * muted. The constructor registers with the shared Settings, so mute changes arrive through
 * update, and shutdown unregisters and releases the recorder. startRecording creates the read
 * thread only if none exists, then starts the recorder. stopRecording and stopRecordingAndBlock
 * end the loop by clearing a volatile flag; the blocking version also waits for the thread to
 * exit.
 */
package com.renlavex.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.UCSApplication;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class AudioInput implements Runnable, Observer
{
	private static final String TAG = "UCS AudioInput";
	
	/**
	 * Samples per 20 ms frame. It is static, so it is shared by every instance and overwritten by
	 * each constructor; with sr at 44100 it is 44100 / 50 = 882.
	 */
	private static int frameSize; 		//20ms
	/**
	 * Holds one frame: frameSize samples at 2 bytes each, for example 882 × 2 = 1764 bytes.
	 */
	private final byte[] buffer;

	private AudioRecord audioRecord;
	private int bufferSize;
	/**
	 * Loop condition for run; it is volatile so the read thread sees a clear made by another
	 * thread.
	 */
	private volatile boolean recordThreadEnabled;
	private Thread recordThread;
	
	private int sr = 44100;
	/**
	 * Written by update on the notifying thread and read by run, so it is volatile.
	 */
	private volatile boolean isSelfMuted = false;
	private final Context mObserverCtx;
	Settings settings;

	@SuppressLint({ "InlinedApi", "NewApi" })
	public AudioInput(Context ctx, int audioCodec)
	{
		mObserverCtx = ctx;
		
		settings = Settings.getInstance(mObserverCtx);
		settings.addObserver(this);
		
		
		isSelfMuted = settings.isMuted();
		frameSize = sr / 50;		//采样率的20ms采样数
		
		// Gives Beluga the capture rate before any frame is sent.
		Beluga.SelectSR(sr);
		Log.d(TAG, "sample rate is " + sr + ", frame size " + frameSize + " 16bit samples");

		// This loop only logs which of these rates the device accepts; the line after it
		// overwrites bufferSize.
		int[] sampleRates = { 44100, 8000 };
		for(int r : sampleRates){
			bufferSize = AudioRecord.getMinBufferSize(r, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if(bufferSize > 0){
				Log.d(TAG, "support sample rate " + r + ", bufferSize " + bufferSize);
			}
		}
		bufferSize = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		Log.d(TAG, "bufferSize is " + bufferSize);
		// getMinBufferSize returns a negative error code for unsupported parameters, so a fixed
		// 3584 bytes is used instead.
		if (bufferSize < 0) {
			Log.e(TAG, "No recording sample rate found");
			bufferSize = 3584;
		}
		buffer = new byte[frameSize * 2];
		audioRecord = new AudioRecord(AudioSource.MIC, sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	@Override
	public final void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		Arrays.fill(buffer, (byte)0);
		Log.d(TAG, "record thread running");
		while(recordThreadEnabled)
		{
			// Asks for exactly one frame's worth of bytes.
			int ret = audioRecord.read(buffer, 0, frameSize * 2);
			// On these errors, for example before the recorder has started, the loop waits 20 ms,
			// one frame period, instead of spinning.
			if ((ret == AudioRecord.ERROR_INVALID_OPERATION) 
					|| (ret == AudioRecord.ERROR_BAD_VALUE)){
				try {
					Thread.sleep(20);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(UCSApplication.curActivity == UCSApplication.SRC_ROOM_ACTIVITY && !isSelfMuted)
			{
				// Frames read while another activity is current or while muted are still read,
				// then dropped, so the recorder is still drained.
				Beluga.syncWrapTx(buffer, frameSize * 2, UCSApplication.IS_VOICE);
			}
		}
	}

	public boolean isRecording()
	{
		return audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}

	public void startRecording()
	{
		if (isRecording()) {
			Log.w(TAG, "Attempted to start recording while an AudioRecord was still running!");
		} else {
			// The flag is set before the thread starts, so a stop that comes before the thread
			// runs still ends it.
			if (recordThread == null) {
				recordThreadEnabled = true;
				recordThread = new Thread(this);
				recordThread.start();
			}
			
			// Runs after the thread exists. If a thread is already present, only the recorder is
			// restarted.
			audioRecord.startRecording();
		}
	}

	/**
	 * Does not wait for the thread, so its last read may still be finishing when this returns.
	 */
	public void stopRecording()
	{
		recordThreadEnabled = false;
		audioRecord.stop();
		if(recordThread != null){
			recordThread.interrupt();
		}
		recordThread = null;
	}
	
	/**
	 * Joins the read thread. An interrupt during the wait is swallowed, and the reference is
	 * cleared either way.
	 */
	public void stopRecordingAndBlock() throws InterruptedException
	{
		if(recordThread == null){
			Log.w(TAG, "Attempted to stop recording when a RecordThread was not running!");
		}
		else{
			recordThreadEnabled = false;
			audioRecord.stop();
			try{
				recordThread.join();
			}
			catch(InterruptedException ignore){
				
			}
			recordThread = null;
		}
	}

	/**
	 * Final teardown: after release this recorder cannot be used again, and AudioProtocol drops
	 * its reference afterwards.
	 */
	public void shutdown()
	{
		Settings.getInstance(mObserverCtx).deleteObserver(this);
		recordThreadEnabled = false;
		audioRecord.stop();
		if(recordThread != null){
			recordThread.interrupt();
		}
		recordThread = null;
		audioRecord.release();
	}
	
	@Override
	public void update(Observable observable, Object data)
	{
		Settings settings = (Settings)observable;
		// Only the OBSERVER_KEY_ALL notification, compared by identity, refreshes the mute flag;
		// Settings always passes that same constant.
		if(data == Settings.OBSERVER_KEY_ALL)
		{
			isSelfMuted = settings.isMuted();		
			Log.d(TAG, "self muted changed : " + isSelfMuted);
		}
	}
}
