/*
 * Stores and reads the app's settings as key/value pairs in one private SharedPreferences file
 * chosen by the caller. Each setter writes a single key through the shared editor and commits it
 * synchronously before returning, so a later getter on the same file sees the new value. Each
 * getter returns a fixed default when its key has never been written or has been removed by
 * clearAll.
 */
package com.renlavex.ucs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lint flags edit() calls that are not followed by a commit; here the editor is kept in a field
 * and every setter and clearAll commits it.
 */
@SuppressLint("CommitPrefEdits")
public class SharePreferenceUtil {
	/**
	 * Both fields are set once in the constructor and reused by all methods, so every write in an
	 * instance goes through the same editor.
	 */
	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * The file name selects the preferences file, and MODE_PRIVATE limits it to this app;
	 * instances built with the same name read and write the same keys.
	 */
	public SharePreferenceUtil(Context cxt, String file) {
		sp = cxt.getSharedPreferences(file, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public void setMobileNumber(String number) {
		editor.putString("mobilenumber", number);
		// commit() writes to disk on the calling thread and blocks until the write finishes.
		editor.commit();
	}

	public String getMobileNumber() {
		// Returns "" when no number is stored, so callers cannot tell an unset value from an empty
		// one.
		return sp.getString("mobilenumber", "");
	}
	
	public void setHostMobileNumber(String number){
		editor.putString("hostmobilenumber", number);
		editor.commit();
	}
	
	public String getHostMobileNumber(){
		return sp.getString("hostmobilenumber", "");
	}
	
	public void setToyId(int toyid) {
		editor.putInt("toyid", toyid);
		editor.commit();
	}

	public int getToyId() {
		return sp.getInt("toyid", 0);
	}

	public void setFirstcall(String firstcall) {
		editor.putString("firstcall", firstcall);
		editor.commit();
	}

	public String getFirstcall() {
		return sp.getString("firstcall", "");
	}

	public void setRoomInfo(String roominfo) {
		editor.putString("roominfo", roominfo);
		editor.commit();
	}

	public String getRoomInfo() {
		return sp.getString("roominfo", "");
	}
	
	public void setSelfIP(String selfip){
		editor.putString("selfip", selfip);
		editor.commit();
	}
	
	public String getSelfIP() {
		return sp.getString("selfip", "");
	}

	
	public void setLanSvrIP(String lansvrip){
		editor.putString("lansvrip", lansvrip);
		editor.commit();
	}
		
	public String getLanSvrIP() {
		return sp.getString("lansvrip", "");
	}
	
	public void setLanSvrUUID(String uuid) {
		editor.putString("lansvruuid", uuid);
		editor.commit();
	}

	public String getLanSvrUUID() {
		return sp.getString("lansvruuid", "");
	}
	
	public void setCloudSvrIP(String cloudsvrip){
		editor.putString("cloudsvrip", cloudsvrip);
		editor.commit();
	}
	
	public String getCloudSvrIP() {
		return sp.getString("cloudsvrip", "");
	}
	
	public void setIsFirst(boolean isfirst){
		editor.putBoolean("isFirst", isfirst);
		editor.commit();
	}
	
	public boolean getisFirst(){
		// The default is true, so this reads true until setIsFirst(false) is stored, and again
		// after clearAll.
		return sp.getBoolean("isFirst", true);
	}
	
	public void setSpkVolume(int volume) {
		editor.putInt("spkvolume", volume);
		editor.commit();
	}

	public int getSpkVolume() {
		// Falls back to 90 when no volume has been stored.
		return sp.getInt("spkvolume", 90);
	}
	
	//安抚撒娇   置奶瓶  陪玩      催眠
	public void setPlacateColor(int placateColor){
		editor.putInt("placateColor", placateColor);
		editor.commit();
	}
	public int getPlacateColor(){
		// Each color getter below returns its own hard-coded int when that key is absent.
		return sp.getInt("placateColor", 0xfffaebd7);	
	}
	
	public void setEatColor(int eatColor){
		editor.putInt("eatColor", eatColor);
		editor.commit();
	}
	public int getEatColor(){
		return sp.getInt("eatColor", 0xfffef1b5);	
	}
	
	public void setPlayColor(int playColor){
		editor.putInt("playColor", playColor);
		editor.commit();
	}
	public int getPlayColor(){
		return sp.getInt("playColor", 0xfff08080);
	}
	
	public void setSleepColor(int sleepColor){
		editor.putInt("sleepColor", sleepColor);
		editor.commit();
	}
	public int getSleepColor(){
		return sp.getInt("sleepColor", 0xfff79137);	
	}
	
	public void setDevColor(int devColor){
		editor.putInt("devColor", devColor);
		editor.commit();
	}
	public int getDevColor(){
		return sp.getInt("devColor", 0xffff69b4);	
	}
	
	public void setComColor(int comColor){
		editor.putInt("comColor", comColor);
		editor.commit();
	}
	public int getComColor(){
		return sp.getInt("comColor", 0xffcf64eb);	
	}
	
	public void setPlacateDur(int placateDur){
		editor.putInt("placateDur", placateDur);
		editor.commit();
	}
	public int getPlacateDur(){
		return sp.getInt("placateDur", 120);	
	}
	
	public void setEatDur(int eatDur){
		editor.putInt("eatDur", eatDur);
		editor.commit();
	}
	public int getEatDur(){
		// The default is 10*60, which gives 600; the sleep default below gives 300 and the placate
		// default 120.
		return sp.getInt("eatDur", 10*60);	
	}
	
	public void setPlayDur(int playDur){
		editor.putInt("playDur", playDur);
		editor.commit();
	}
	public int getPlayDur(){
		return sp.getInt("playDur", 10*60);	
	}
	
	public void setSleepDur(int sleepDur){
		editor.putInt("sleepDur", sleepDur);
		editor.commit();
	}
	public int getSleepDur(){
		return sp.getInt("sleepDur", 5*60);	
	}
	
	public void setDevDur(int devDur){
		editor.putInt("devDur", devDur);
		editor.commit();
	}
	public int getDevDur(){
		return sp.getInt("devDur", 10*60);	
	}
	
	public void setBabyDetect(int babyDetect){
		editor.putInt("babyDetect", babyDetect);
		editor.commit();
	}
	public int getBabyDetect(){
		// Both this and getSongTgt read 0 until a value is stored.
		return sp.getInt("babyDetect", 0);	
	}
	
	public void setSongTgt(int songTgt){
		editor.putInt("songTgt", songTgt);
		editor.commit();
	}
	public int getSongTgt(){
		return sp.getInt("songTgt", 0);	
	}

	public void clearAll() {
		// clear() removes every key in this file when the commit runs, so all getters fall back to
		// their defaults, for example getSpkVolume returns 90 again.
		editor.clear();
		editor.commit();
	}
}
