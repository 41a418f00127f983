/*
 * Captures mono 16-bit microphone audio at 44100 Hz on its own thread and hands each frame to the
 * native engine through Beluga.syncWrapTx, tagged with UCSApplication.IS_WAVE. The constructor
 * sizes the AudioRecord. startRecording spawns the reader thread and then starts capture. The stop
 * methods clear the volatile flag that the loop in run polls. shutdown also releases the
 * AudioRecord, so the object cannot record again afterwards.
 */
package com.renlavex.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.renlavex.beluga.jni.Beluga;
import com.renlavex.ucs.UCSApplication;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class WaveInput implements Runnable, Observer {
	private static final String TAG = "UCS WaveInput";
	private AudioRecord audioRecord;
	private Thread recordThread;

	private volatile boolean recordThreadEnabled;
	private static int frameSize;
	private final byte[] buffer;
	/**
	 * Every capture uses this fixed rate; the probe in the constructor does not change it.
	 */
	private final int sr = 44100;

	private final Context mObserverCtx;

	private int bufferSize;

	@SuppressLint({ "InlinedApi", "NewApi" })
	public WaveInput(Context associatedContext, int codec) {
		mObserverCtx = associatedContext;
		int[] possibleSr = { 48000, 44100, 32000, 16000, 8000 };

		// This loop only logs each rate for which the device reports a positive minimum buffer;
		// the size it leaves behind is overwritten just below.
		for (int sRate : possibleSr) {
			bufferSize = AudioRecord.getMinBufferSize(sRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (bufferSize > 0)
				Log.w(TAG, "support sample rate " + sRate);
		}

		bufferSize = AudioRecord.getMinBufferSize(sr,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Log.d(TAG, "bufferSize is " + bufferSize);
		// getMinBufferSize returns a negative error code when the format is unsupported, so a
		// negative size here aborts construction.
		if (bufferSize < 0)
			throw new RuntimeException("No recording sample rate found");
		// 882 samples of 16-bit mono is 1764 bytes, which at 44100 Hz is 20 ms of audio per read.
		frameSize = 882;
		Log.d(TAG, "frameSize is set to " + frameSize);

		buffer = new byte[frameSize * 2];
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sr,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
	}

	public final void run() {
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		Arrays.fill(buffer, (byte) 0);

		Log.d(TAG, "wave record thread running");
		while (recordThreadEnabled) {
			int n = audioRecord.read(buffer, 0, frameSize * 2);
			// Either error code leads to a 20 ms sleep, one frame's length, and another try
			// instead of ending the loop; only the flag ends it.
			if (n == AudioRecord.ERROR_INVALID_OPERATION
					|| n == AudioRecord.ERROR_BAD_VALUE) {
				try {
					// stopRecording interrupts the thread, which cuts this sleep short; the
					// exception is only printed, and the loop then sees the cleared flag.
					Thread.sleep(20);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Beluga.syncWrapTx(buffer, frameSize * 2, UCSApplication.IS_WAVE);
			}
		}

	}

	public boolean isRecording() {
		return audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}

	public void startRecording() {
		// A second start while capture is running only logs a warning; neither the thread nor the
		// AudioRecord changes.
		if (isRecording())
			Log.w(TAG,
					"Attempted to start recording while an AudioRecord was still running!");

		else {
			if (recordThread == null) {

				// Created once per start. The stop methods null it, so the next start makes a new
				// thread. The flag is set first, so a stop before the thread runs still ends it.
				recordThreadEnabled = true;
				recordThread = new Thread(this);
				recordThread.start();
			}
			audioRecord.startRecording();

		}
	}

	public void stopRecording() {
		// The flag is cleared before the stop and the interrupt, so a loop that wakes up exits
		// instead of reading again.
		recordThreadEnabled = false;
		audioRecord.stop();
		if (recordThread != null)
			recordThread.interrupt();
		recordThread = null;
	}

	public void stopRecordingAndBlock() throws InterruptedException {
		// Unlike stopRecording, this only logs a warning when no thread exists and leaves the
		// AudioRecord running.
		if (recordThread == null) {
			Log.w(TAG,
					"Attempted to stop recording when a RecordThread was not running!");

		} else {
			recordThreadEnabled = false;
			audioRecord.stop();
			try {
				// Waits for run to leave its loop, so no more frames reach the engine once this
				// returns; an interrupt during the wait is swallowed and the reference is still
				// cleared.
				recordThread.join();
			} catch (InterruptedException e) {
			}
			recordThread = null;

		}
	}

	public void shutdown() {
		// Unregisters from the Settings instance obtained with the stored context before tearing
		// down capture.
		Settings.getInstance(mObserverCtx).deleteObserver(this);
		recordThreadEnabled = false;
		audioRecord.stop();
		if (recordThread != null)
			recordThread.interrupt();
		recordThread = null;
		audioRecord.release();
	}

	@Override
	public void update(Observable o, Object arg) {

	}
}
