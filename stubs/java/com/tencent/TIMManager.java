/*
 * Stand-in for the Tencent IM SDK, which no registry serves: the IM sign-in. There is no IM
 * service in this build, so login always answers with ERR_NO_SERVICE through its callback, on the
 * main thread; logout has nothing to end and succeeds. Nothing goes over the network.
 */
package com.tencent;

import android.os.Handler;
import android.os.Looper;

public class TIMManager {

	/** Error code of a login: no IM service is reachable. */
	public static final int ERR_NO_SERVICE = -1;

	private static TIMManager sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized TIMManager getInstance() {
		if (sInstance == null) {
			sInstance = new TIMManager();
		}
		return sInstance;
	}

	public void login(int sdkAppId, TIMUser user, String userSig, final TIMCallBack callback) {
		final String desc = "no IM service for " + user.identifier + " (app " + sdkAppId + ")";
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onError(ERR_NO_SERVICE, desc);
			}
		});
	}

	public void logout(final TIMCallBack callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess();
			}
		});
	}
}
