/*
 * Keeps playback state in public mutable fields reached through a static instance that the
 * constructor sets itself, so instance() throws until one object has been built, and each new
 * construction replaces the previous one. genRand draws a random number, stores it in genToyRand
 * and passes it to the native Beluga layer.
 */
package com.dq.itopic.manager;

import com.dq.itopic.bean.MusicBean;
import com.renlavex.beluga.jni.Beluga;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SongPlayManager {

	private static SongPlayManager instance = null;

	public int songId = 0;
	public int playState = 0;
	public String subtype = "N/A";
	public int menuType = 2;
	public String phaseOne = "N/A";
	public String phaseTwo = "N/A";
	public String phaseThree = "N/A";
	public String phaseFour = "N/A";

	public int gotSongId = 0;
	public int gotProgress = 0;
	public int gotToyUsrId = 0;
	public int gotToyRand = 0;

	public int genToyRand = 0;

	public String curSongFile = "N/A";
	public String pauseSongFile = "N/A";

	public int mediaFileLengthInMilliseconds = 0;// this value contains the
													// song duration in
													// milliseconds.

	public List<MusicBean> curSongList; // current list of music

	public boolean lastVisit = false;

	public boolean favorite = false;

	// ---------------------------------------------------------------------------------------
	// Constructors

	public SongPlayManager() {
		songId = 0;
		playState = 0;
		subtype = "";
		menuType = 2;
		curSongList = new ArrayList<MusicBean>();

		gotSongId = 0;
		gotProgress = 0;
		gotToyUsrId = 0;
		gotToyRand = 0;

		instance = this;
	}

	// ---------------------------------------------------------------------------------------
	// Singleton pattern

	public final static boolean isInstanciated() {
		return instance != null;
	}

	public static final SongPlayManager instance() {
		// The instance is not created on demand, so the constructor must run before any call to
		// instance(); callers can check isInstanciated first to avoid the exception.
		if (null == instance) {
			throw new RuntimeException("SongPlayManager not instantiated yet");
		}
		return instance;
	}

	// Picks a random value in [100, 1000000] and passes it to the native layer
	public void genRand() {
		// The field is assigned before the native call, so it keeps the new value even if
		// SetToyRand throws.
		genToyRand = new Random().nextInt(999901) + 100;
		Beluga.SetToyRand(genToyRand);
	}
}
