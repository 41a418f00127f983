/*
 * Process-wide singleton over the default shared preferences that holds the muted and deafened
 * flags. It is also an Observable that notifies listeners such as AudioInput with OBSERVER_KEY_ALL
 * after each change, or whenever forceUpdateObservers is called.
 */
package com.renlavex.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Observable;

public class Settings extends Observable {
	private final SharedPreferences preferences;
	/**
	 * Created lazily by getInstance from the first context passed in; contexts passed later are
	 * ignored.
	 */
	private static Settings settings = null;

	public static final Boolean DEFAULT_MUTED = false;
	public static final Boolean DEFAULT_DEAFENED = false;

	public static final String PREF_MUTED = "muted";
	public static final String PREF_DEAFENED = "deafened";

	public static final String OBSERVER_KEY_ALL = "all";

	public static final int FRAME_SIZE = 160;
	public static final int SAMPLE_RATE = 8000;
	public static final int CODEC_NOCODEC = -1;
	public static final int CODEC_OPUS = 1;

	public static Settings getInstance(Context ctx) {
		if (settings == null) {
			settings = new Settings(ctx);
		}
		return settings;
	}

	private Settings(Context ctx) {
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public boolean isMuted() {
		return preferences.getBoolean(PREF_MUTED, DEFAULT_MUTED);
	}

	public boolean isDeafened() {
		return preferences.getBoolean(PREF_DEAFENED, DEFAULT_DEAFENED);
	}

	public void setMutedAndDeafened(boolean muted, boolean deafened) {
		// If deafening, always mute.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_MUTED, muted || deafened);
		editor.putBoolean(PREF_DEAFENED, deafened);
		// commit writes synchronously, so observers that read isMuted inside update see the new
		// values.
		editor.commit();

		// notifyObservers does nothing unless setChanged is called first.
		setChanged();
		notifyObservers(Settings.OBSERVER_KEY_ALL);
	}

	/**
	 * Pushes the current values to observers without changing them.
	 */
	public void forceUpdateObservers() {
		setChanged();
		notifyObservers(Settings.OBSERVER_KEY_ALL);
	}
}
