/*
 * Plays up to three raw PCM files back to back through a 44100 Hz mono 16-bit streaming
 * AudioTrack, on whatever thread runs it. The constructor fixes the file list and raises the music
 * stream to maximum volume. run raises the thread priority and feeds each file to the track in
 * chunks until the list ends or stop clears the volatile flag. The track is released when the loop
 * ends, so each instance plays only once.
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
import java.util.ArrayList;
import java.util.List;

public class WaveOutput implements Runnable {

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

	private List<String> list = null;

	private final static String TAG = "UCS WaveOutput";

	public WaveOutput(Context ctx, String pcmFile_1, String pcmFile_2,
			String pcmFile_3, int cnt) {
		list = new ArrayList<String>();
		// cnt chooses how many of the three paths are used, in order: cnt 2 keeps files 1 and 2,
		// cnt 0 or below keeps none, and anything above 3 keeps all three.
		if (cnt > 0)
			list.add(pcmFile_1);
		if (cnt > 1)
			list.add(pcmFile_2);
		if (cnt > 2)
			list.add(pcmFile_3);

		minBufferSize = AudioTrack.getMinBufferSize(sr,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		at = new AudioTrack(AudioManager.STREAM_MUSIC, sr,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
				AudioTrack.MODE_STREAM);

		AudioManager mgr = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		int v = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Flag 0 sets the level without showing any volume UI.
		mgr.setStreamVolume(AudioManager.STREAM_MUSIC,v, 0);
		
		shouldRun = true;
		Log.d(TAG, "play wave, cnt " + list.size());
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
		// 1764 bytes is 882 mono 16-bit samples, which is 20 ms at 44100 Hz.
		byte s[] = new byte[bufferSize];
		int i;
		try {
			at.play();

			for (int n = 0; n < list.size(); n++) {
				Log.d(TAG, "playing " + list.get(n));
				fin = new FileInputStream(list.get(n));
				dis = new DataInputStream(fin);

				// Bytes are written exactly as read, with no header handling. read returns -1 at
				// end of file. The flag is checked after every chunk, so a stop takes effect
				// within one chunk.
				while ((i = dis.read(s, 0, bufferSize)) > -1) {
					if (!shouldRun)
						break;
					at.write(s, 0, i);
				}
				dis.close();
				fin.close();

				// This also ends the outer loop, so a stop skips any remaining files.
				if (!shouldRun)
					break;
			}

			Thread.sleep(100);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The track and an open file are let go whether the play ended or failed.
			at.stop();
			at.release();
			// fin still refers to the last file opened. After a normal end that stream is already
			// closed, and closing it again has no effect.
			WaveOutputSound.closeQuietly(fin);
		}
	}
}
