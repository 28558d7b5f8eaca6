/*
 * Service that puts itself in the foreground as soon as it is created, using notification id 100
 * and the "running in background" text. Tapping the notification opens OnLiveCameraActivity in a
 * new task. onBind returns null, so the service can only be started, not bound, and onDestroy
 * removes the notification.
 */
package com.garbenor.waiqing.vediolive;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garbenor.video.R;

public class AliveService extends Service {

	static final String Tag = "AliveService";

	public Notification notification(String str) {
		Notification notification = new Notification(R.drawable.ic_launcher, str,
				System.currentTimeMillis());
		// The notification is marked both auto-cancel and ongoing.
		notification.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONGOING_EVENT;
		Intent in = new Intent(this, OnLiveCameraActivity.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
		// update it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, in,
				PendingIntent.FLAG_UPDATE_CURRENT);
		StringBuffer sb = new StringBuffer();
		sb.append(str);
		notification.setLatestEventInfo(this, getString(R.string.app_name),
				sb.toString(), contentIntent);
		return notification;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(100, notification(getString(R.string.runing_background)));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
	}

}
