package com.renlavex.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the peer's voice: 16-bit mono 44.1 kHz PCM frames, queued by processVoicePacket and written
 * to the track on its own thread until stop.
 */
public class AudioOutput implements Runnable {

	private static final String TAG = "UCS AudioOutput";
	private final int sr = 44100;
	private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
	private final Object lock = new Object();
	private AudioTrack at;
	private volatile boolean shouldRun = true;

	public AudioOutput(Context ctx, int unused) {
		int minBufferSize = AudioTrack.getMinBufferSize(sr,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Log.d(TAG, "get minBufferSize : " + minBufferSize);
		at = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sr,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				minBufferSize, AudioTrack.MODE_STREAM);
	}

	public void processVoicePacket(byte[] pcm, int sessionId) {
		queue.offer(pcm);
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		synchronized (lock) {
			if (at == null)
				return;
			at.play();
		}
		try {
			while (shouldRun) {
				byte[] pcm = queue.poll(100, TimeUnit.MILLISECONDS);
				if (pcm == null)
					continue;
				synchronized (lock) {
					if (at == null)
						break;
					at.write(pcm, 0, pcm.length);
				}
			}
		} catch (InterruptedException e) {
			Log.d(TAG, "output thread interrupted");
		}
	}

	/**
	 * Ends the play loop and releases the track. Safe to call more than once.
	 */
	public void stop() {
		shouldRun = false;
		synchronized (lock) {
			if (at != null) {
				at.release();
				at = null;
			}
		}
		queue.clear();
	}
}
