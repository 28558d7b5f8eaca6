package com.garbenor.core.module;

/**
 * Told when a user is released (signed out).
 */
public interface UserReleaseListener extends AppBaseListener {
	void onUserRelease(String user);
}
