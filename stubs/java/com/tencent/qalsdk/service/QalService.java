/*
 * Stand-in for the Tencent IM SDK, which no registry serves: its background connection service.
 * Here it only marks itself started (inited) while it runs; it binds nothing and connects nowhere.
 */
package com.tencent.qalsdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QalService extends Service {

	public static boolean inited;

	@Override
	public void onCreate() {
		super.onCreate();
		inited = true;
	}

	@Override
	public void onDestroy() {
		inited = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
