/*
 * Declares a time-based lock that callers can check, set and query.
 */
package com.garbenor.camera;

public interface LockListener {

	public boolean checkAndLocked(long lockTime);
	
	public void setLock(long lockTime);
	
	public boolean isLocked();
}
