/*
 * Mutable record of one participant: user and session ids, name, last activity time, a change
 * flag, and speaker, microphone and camera flags that all start true.
 */
package com.renlavex.adapter;

import com.renlavex.ucs.DecodeSurface;

public class AttendeesItem {
	public int uId;					//用户ID
	public int sId;					//会话ID
	public String name;
	public int lastContactTime;			//上次活动时间
	public boolean change;				//是否有变化
	public boolean spkState;		
	public boolean micState;
	public boolean camState;
	public DecodeSurface decodeSurface; 
	
	public AttendeesItem(int uId, int sId, String name)
	{
		this.uId = uId;
		this.sId = sId;
		this.name = name;
		// Seconds since the epoch, truncated to int; updateTime refreshes it the same way.
		lastContactTime = (int)(System.currentTimeMillis() / 1000);
		
		change = false;
		spkState = true;
		micState = true;
		camState = true;
		decodeSurface = null;
	}
	
	public void updateTime() {
		lastContactTime = (int)(System.currentTimeMillis() / 1000);
	}
	
	
}
