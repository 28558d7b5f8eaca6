package com.garbenor.core;

import android.app.Activity;
import android.content.Intent;

/**
 * Hook points around activity creation, destruction and launches. Hosts call all three; nothing
 * in this program acts on them, so they do nothing.
 */
public class ActivityLaunchManager {

	private static ActivityLaunchManager sInstance;

	public static synchronized ActivityLaunchManager getInstance() {
		if (sInstance == null) {
			sInstance = new ActivityLaunchManager();
		}
		return sInstance;
	}

	public void onActivityCreate(Activity activity) {
	}

	public void onActivityDestory(Activity activity) {
	}

	/**
	 * Called just before activity starts intent.
	 */
	public void onStartActivity(Intent intent, Activity activity) {
	}
}
