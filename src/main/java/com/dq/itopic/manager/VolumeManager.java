/*
 * Forwards volume key events to one registered listener and reports whether it handled them.
 */
package com.dq.itopic.manager;

public class VolumeManager {
	
	public interface Listener {
		
		boolean onVolumeUp() ;
		
		boolean onVolumeDown() ;
	}
	
	private Listener mListener = null ;
	
	
	/**
	 * A later call replaces the earlier listener.
	 */
	public void registerListener(Listener l) {
		this.mListener = l ;
	}
	
	public boolean volumeUp() {
		return mListener != null && mListener.onVolumeUp() ;
	}
	
	public boolean volumeDown() {
		return mListener != null && mListener.onVolumeDown() ;
	}
}
