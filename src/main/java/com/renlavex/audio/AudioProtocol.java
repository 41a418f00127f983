/*
 * Owns one microphone capture and one playback runnable running on a thread named "audio output",
 * and passes incoming voice packets to the playback side. initThreads and startThreads create
 * whichever objects are missing. startThreads also starts recording and the output thread.
 * clearThreads stops and drops both, and sets a stopped flag so processVoice ignores packets from
 * then on.
 */
package com.renlavex.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

@SuppressLint("UseSparseArrays")
public class AudioProtocol {

	private AudioInput mAudioInput;
	private volatile AudioOutput mAudioOutput;
	private Thread audioOutputThread;
	private static final String TAG = "UCS AudioProtocol";
	private final Context ctx;
	/**
	 * Set by clearThreads and cleared only by initThreads; startThreads leaves it as it is.
	 */
	private volatile boolean stopped = false;

	public AudioProtocol(Context ctx) {
		this.ctx = ctx;
	}

	public void processVoice(byte[] pcm, int sessionId) {
		// Packets that arrive after clearThreads, or before initThreads, are dropped. The output is
		// read once, as clearThreads may null it on another thread.
		AudioOutput output = mAudioOutput;
		if(!stopped && output != null) {
			output.processVoicePacket(pcm, sessionId);
		}
	}

	public void initThreads() {
		stopped = false;
		if(mAudioInput == null) {
			mAudioInput = new AudioInput(ctx, Settings.CODEC_OPUS);
		}
		if(audioOutputThread == null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mAudioOutput = new AudioOutput(ctx, 0);
			} else {
				mAudioOutput = new AudioOutput(ctx, 0);
			}
			audioOutputThread = new Thread(mAudioOutput, "audio output");
		}
	}

	public void clearThreads() {
		stopped = true;
		if (mAudioInput != null) {
			try {
				mAudioInput.stopRecording();
				mAudioInput.shutdown();
				mAudioInput = null;
			} catch(NullPointerException e) {
				e.printStackTrace();
			}
		}
		// Stops the output runnable and interrupts its thread without joining it.
		if(mAudioOutput != null) {
			mAudioOutput.stop();
			audioOutputThread.interrupt();
			audioOutputThread = null;
			mAudioOutput = null;
		}
	}

	public void startThreads() {
		if(mAudioInput == null) {
			mAudioInput = new AudioInput(ctx, Settings.CODEC_OPUS);
		}
		mAudioInput.startRecording();

		if(audioOutputThread == null) {
			mAudioOutput = new AudioOutput(ctx, 0);
			audioOutputThread = new Thread(mAudioOutput, "audio output");
		}
		// A thread can be started only once, so calling startThreads again needs clearThreads
		// first so that a new output thread is built.
		audioOutputThread.start();
	}
	
	/**
	 * Stops capture but keeps the AudioInput, so resumeRecording can restart it with a new read
	 * thread.
	 */
	public void pauseRecording() {
		if (mAudioInput != null) {
			mAudioInput.stopRecording();
		}
	}
	
	public void resumeRecording() {
		if (mAudioInput != null) {
			mAudioInput.startRecording();
		}
	}
	
	
	/**
	 * Halts playback but keeps the output object and its thread reference.
	 */
	public void stopOutput() {
		if (mAudioOutput != null) {
			mAudioOutput.stop();
		}
	}
	
}
