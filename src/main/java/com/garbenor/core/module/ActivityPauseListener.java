package com.garbenor.core.module;

import com.garbenor.core.BaseActivity;

/**
 * Told when any BaseActivity pauses.
 */
public interface ActivityPauseListener extends AppBaseListener {
	void onActivityPause(BaseActivity activity);
}
