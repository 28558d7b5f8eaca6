package com.garbenor.core.module;

/**
 * Told when a user is initialised (signed in).
 */
public interface UserInitialListener extends AppBaseListener {
	void onUserInitial(String user, boolean init);
}
