/*
 * Plays a single WAV file through a 44100 Hz stereo 16-bit streaming AudioTrack. The constructor
 * builds the track, sets the music stream one step below maximum volume and stores the path. run
 * raises the thread priority and streams the rest of the file to the track until end of file or
 * until stop clears the volatile flag. The track is released when playback ends, so an instance
 * plays only once; WaveOutput also uses closeQuietly.
 */
package com.renlavex.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WaveOutputSound implements Runnable {

	/**
	 * The audio track to output to.
	 */
	private final AudioTrack at;

	private static final int standbyTreshold = 5000;

	/**
	 * The minimum size of the buffer for this device.
	 */
	private final int minBufferSize;

	/**
	 * The buffer size in bytes.
	 */
	private final int bufferSize = 1764;

	/**
	 * The sample rate of the audio.
	 */
	private final int sr = 44100;

	/**
	 * Controls if the audio track should be running.
	 */
	private volatile boolean shouldRun;

	private String filepath = "N/A";

	private final static String TAG = "UCS WaveOutputSound";

	public WaveOutputSound(Context ctx, String waveFile) {

		minBufferSize = AudioTrack.getMinBufferSize(sr,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		Log.d(TAG, "get minBufferSize : " + minBufferSize);
		at = new AudioTrack(AudioManager.STREAM_MUSIC, sr,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				minBufferSize, AudioTrack.MODE_STREAM);

		AudioManager mgr = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		int v = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// v-1 leaves the level one step below the stream's maximum; flag 0 means no volume UI is
		// shown.
		mgr.setStreamVolume(AudioManager.STREAM_MUSIC,(v-1), 0);
		
		
		filepath = waveFile;
		shouldRun = true;
	}

	@Override
	public void run() {

		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		try {
			audioLoop();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		shouldRun = false;
	}

	private void audioLoop() throws InterruptedException {

		FileInputStream fin = null;
		DataInputStream dis;
		// In stereo, 1764 bytes is 441 frames of 16-bit samples, or 10 ms at 44100 Hz. That is
		// half the duration the same size gives in mono WaveOutput.
		byte s[] = new byte[bufferSize];
		int i;
		try {
			fin = new FileInputStream(filepath);
			dis = new DataInputStream(fin);
			// WavInfo.readHeader reads from the stream before playback starts, so the loop writes
			// only the bytes left after that call. The rate and channel count stay as fixed above
			// and are not taken from the file.
			WavInfo.readHeader(dis);
			at.play();

			// A short final chunk is written with its actual length i, and a stop takes effect
			// within one chunk.
			while ((i = dis.read(s, 0, bufferSize)) > -1) {
				if (!shouldRun)
					break;
				at.write(s, 0, i);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The track and the file are let go whether the play ended or failed.
			at.stop();
			at.release();
			closeQuietly(fin);
		}

	}

	/**
	 * The null check covers a file open that threw before fin was assigned; a failed close is only
	 * printed.
	 */
	static void closeQuietly(FileInputStream fin) {
		if (fin != null) {
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
