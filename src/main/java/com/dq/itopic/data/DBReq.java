/*
 * A single SQLite helper, shared through getInstance, holds a music table and a baby table. Songs
 * enter through addMusic, and reads turn cursor rows into MusicBean lists through queryMusic in
 * the fixed MUSIC_COLUMNS order. Those reads are filtered by play history, by favourite, or by
 * subtype plus a phase flag. Counts go through count, and play time and favourite state change
 * only through their own update methods. Baby rows are keyed by dayhour and replaced whole.
 */
package com.dq.itopic.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dq.itopic.bean.BabyBean;
import com.dq.itopic.bean.MusicBean;

import java.util.ArrayList;

public class DBReq extends SQLiteOpenHelper {
	private static final String DB_NAME = "itopic.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_MUSIC = "music";
	private static final String TABLE_BABY = "baby";
	/**
	 * This column order fixes the cursor indexes queryMusic reads, from 0 for id to 14 for
	 * favorite. favorite_time is left out because it is only sorted on.
	 */
	private static final String MUSIC_COLUMNS = "id,name,description,category,subtype,phase_one,phase_two,phase_three,"
			+ "phase_four,enable,file,img,created_at,lastvisit,favorite";

	private static DBReq instance;

	private DBReq(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized lazy creation on the application context, so every caller shares one helper and
	 * no activity context is retained.
	 */
	public static synchronized DBReq getInstance(Context context) {
		if (instance == null) {
			instance = new DBReq(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column except lastvisit, favorite and favorite_time is TEXT, so ids, phase flags
		// and enable are compared as strings; id is the primary key.
		db.execSQL("CREATE TABLE " + TABLE_MUSIC + " (id TEXT PRIMARY KEY, name TEXT, description TEXT, category TEXT,"
				+ " subtype TEXT, phase_one TEXT, phase_two TEXT, phase_three TEXT, phase_four TEXT, enable TEXT,"
				+ " file TEXT, img TEXT, created_at TEXT, lastvisit INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0,"
				+ " favorite_time INTEGER DEFAULT 0)");
		// dayhour is the primary key, which lets replace in addBaby overwrite that period's row.
		db.execSQL("CREATE TABLE " + TABLE_BABY + " (dayhour TEXT PRIMARY KEY, id TEXT, accu TEXT, created TEXT,"
				+ " updated TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables and recreates them, which discards play history and
		// favourites.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUSIC);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BABY);
		onCreate(db);
	}

	// 插入或更新歌曲，保留已有的播放时间和收藏
	public void addMusic(MusicBean bean) {
		ContentValues cv = new ContentValues();
		cv.put("id", bean.getId());
		cv.put("name", bean.getName());
		cv.put("description", bean.getDesc());
		cv.put("category", bean.getCategory());
		cv.put("subtype", bean.getSubtype());
		cv.put("phase_one", bean.getPhaseOne());
		cv.put("phase_two", bean.getPhaseTwo());
		cv.put("phase_three", bean.getPhaseThree());
		cv.put("phase_four", bean.getPhaseFour());
		cv.put("enable", bean.getEnable());
		cv.put("file", bean.getFile());
		cv.put("img", bean.getImg());
		cv.put("created_at", bean.getCreatedAt());
		SQLiteDatabase db = getWritableDatabase();
		// The values hold no lastvisit, favorite or favorite_time, so an update leaves them
		// untouched. The insert runs only when zero rows matched, and a new row takes the defaults
		// of 0.
		if (db.update(TABLE_MUSIC, cv, "id=?", new String[] { bean.getId() }) == 0) {
			db.insert(TABLE_MUSIC, null, cv);
		}
	}

	public int getTotalMusicsCount() {
		// Counts every song in the table, whatever its category.
		return count("SELECT COUNT(*) FROM " + TABLE_MUSIC, null);
	}

	public int getTotalGrowthMusicsCount(String subtype) {
		return countCategory("GROWTH", subtype);
	}

	public int getTotalDailyMusicsCount(String subtype) {
		return countCategory("DAILY", subtype);
	}

	public int getTotalDevMusicsCount(String subtype) {
		return countCategory("DEV", subtype);
	}

	public int getTotalMoodMusicsCount(String subtype) {
		return countCategory("MOOD", subtype);
	}

	public int getTotalDiyMusicsCount(String subtype) {
		return countCategory("DIY", subtype);
	}

	private int countCategory(String category, String subtype) {
		// An empty subtype counts the whole category: countCategory("DEV", "") counts all DEV
		// rows, while any other subtype must match as well.
		if ("".equals(subtype)) {
			return count("SELECT COUNT(*) FROM " + TABLE_MUSIC + " WHERE category=?", new String[] { category });
		}
		return count("SELECT COUNT(*) FROM " + TABLE_MUSIC + " WHERE category=? AND subtype=?",
				new String[] { category, subtype });
	}

	private int count(String sql, String[] args) {
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			// An empty result yields 0, and the cursor is closed even if reading throws.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	// lastvisit: 播放过的歌曲; favorite: 收藏的歌曲; 否则为该子类中适合当前阶段的歌曲
	public ArrayList<MusicBean> getMusicBean(String phase, String subtype, boolean lastvisit, boolean favorite) {
		String select = "SELECT " + MUSIC_COLUMNS + " FROM " + TABLE_MUSIC;
		// History wins over favourites when both flags are true, and neither of those two queries
		// uses phase or subtype.
		if (lastvisit) {
			return queryMusic(select + " WHERE lastvisit>0 ORDER BY lastvisit DESC", null);
		} else if (favorite) {
			return queryMusic(select + " WHERE favorite=1 ORDER BY favorite_time DESC", null);
		}
		// The CASE picks the column named by phase and keeps rows where it holds '1'. A phase
		// other than the four names makes the CASE NULL, so no rows match. Results sort by id as a
		// number, so '10' comes after '9'.
		return queryMusic(select + " WHERE subtype=? AND (CASE ? WHEN 'phase_one' THEN phase_one"
				+ " WHEN 'phase_two' THEN phase_two WHEN 'phase_three' THEN phase_three"
				+ " WHEN 'phase_four' THEN phase_four END)='1' ORDER BY CAST(id AS INTEGER)",
				new String[] { subtype, phase });
	}

	/**
	 * The int id is bound as text to match the TEXT id column; returns null when nothing matches.
	 */
	public MusicBean getMusicBeanById(int id) {
		ArrayList<MusicBean> list = queryMusic("SELECT " + MUSIC_COLUMNS + " FROM " + TABLE_MUSIC + " WHERE id=?",
				new String[] { String.valueOf(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	private ArrayList<MusicBean> queryMusic(String sql, String[] args) {
		ArrayList<MusicBean> list = new ArrayList<MusicBean>();
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				MusicBean bean = new MusicBean();
				bean.setId(c.getString(0));
				bean.setName(c.getString(1));
				bean.setDesc(c.getString(2));
				bean.setCategory(c.getString(3));
				bean.setSubtype(c.getString(4));
				bean.setPhaseOne(c.getString(5));
				bean.setPhaseTwo(c.getString(6));
				bean.setPhaseThree(c.getString(7));
				bean.setPhaseFour(c.getString(8));
				bean.setEnable(c.getString(9));
				bean.setFile(c.getString(10));
				bean.setImg(c.getString(11));
				bean.setCreatedAt(c.getString(12));
				// lastvisit and favorite are the only columns read as ints.
				bean.setLastvisit(c.getInt(13));
				bean.setFavorite(c.getInt(14));
				list.add(bean);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Changes nothing when no row has this id.
	 */
	public void updateMusicLastvisit(String id, int ts) {
		ContentValues cv = new ContentValues();
		cv.put("lastvisit", ts);
		getWritableDatabase().update(TABLE_MUSIC, cv, "id=?", new String[] { id });
	}

	/**
	 * favorite_time sets the order of the favourite list, newest first.
	 */
	public void updateMusicFavorite(String id, int favorite, int ts) {
		ContentValues cv = new ContentValues();
		cv.put("favorite", favorite);
		cv.put("favorite_time", ts);
		getWritableDatabase().update(TABLE_MUSIC, cv, "id=?", new String[] { id });
	}

	// 每个时段(dayhour)一行
	public void addBaby(BabyBean bean) {
		ContentValues cv = new ContentValues();
		cv.put("dayhour", bean.getDayhour());
		cv.put("id", bean.getId());
		cv.put("accu", bean.getAccu());
		cv.put("created", bean.getCreated());
		cv.put("updated", bean.getUpdated());
		// replace deletes any row with the same dayhour and then inserts this one.
		getWritableDatabase().replace(TABLE_BABY, null, cv);
	}

	public ArrayList<BabyBean> getBabyBean() {
		ArrayList<BabyBean> list = new ArrayList<BabyBean>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT dayhour,id,accu,created,updated FROM " + TABLE_BABY + " ORDER BY CAST(dayhour AS INTEGER)", null);
		try {
			while (c.moveToNext()) {
				BabyBean bean = new BabyBean();
				bean.setDayhour(c.getString(0));
				bean.setId(c.getString(1));
				bean.setAccu(c.getString(2));
				bean.setCreated(c.getString(3));
				// A NULL updated column is skipped, which leaves the bean's own default in place.
				if (!c.isNull(4)) {
					bean.setUpdated(c.getString(4));
				}
				list.add(bean);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
