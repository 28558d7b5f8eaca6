/*
 * Stand-in for the Tencent AV SDK, which no registry serves: the AV context. There is no AV
 * service in this build, so start() always completes with AVError.AV_ERR_NO_SERVICE, on the main
 * thread, and no room is ever entered. Nothing goes over the network.
 */
package com.tencent.av.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AVContext {

	public static class StartParam {
		public int sdkAppId;
		public String accountType;
		public String appIdAt3rd;
		public String identifier;
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final AVAudioCtrl mAudioCtrl = new AVAudioCtrl();
	private final AVVideoCtrl mVideoCtrl = new AVVideoCtrl();

	private AVContext() {
	}

	public static AVContext createInstance(Context context, boolean flag) {
		return new AVContext();
	}

	public void start(final StartParam param, final AVCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onComplete(AVError.AV_ERR_NO_SERVICE,
						"no AV service for " + param.identifier + " (app " + param.sdkAppId + ")");
			}
		});
	}

	public void stop() {
		mHandler.removeCallbacksAndMessages(null);
	}

	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
	}

	/** The entered room; none is ever entered here. */
	public AVRoomMulti getRoom() {
		return null;
	}

	public AVAudioCtrl getAudioCtrl() {
		return mAudioCtrl;
	}

	public AVVideoCtrl getVideoCtrl() {
		return mVideoCtrl;
	}
}
