package com.garbenor.compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ApplicationInfo;

/**
 * A Service base that runs in the foreground from onCreate to onDestroy, with an ongoing
 * notification showing the application's icon and label, so the system keeps it alive.
 */
public abstract class FocegroundService extends Service{
	
	/**
	 * Kept apart from the ids the app's own foreground notifications use (100 and 1000).
	 */
	private static final int NOTIFICATION_ID = 0x4647;

	@Override
	public void onCreate() {
		super.onCreate();
		ApplicationInfo info = getApplicationInfo();
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(info.icon)
				.setContentTitle(info.loadLabel(getPackageManager()))
				.setOngoing(true)
				.build();
		startForeground(NOTIFICATION_ID, notification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
	}
}
