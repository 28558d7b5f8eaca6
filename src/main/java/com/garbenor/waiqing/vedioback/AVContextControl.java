/*
 * Keeps at most one AV context. setAVConfig must run first, because startContext passes mConfig to
 * start. The start result arrives asynchronously in mStartContextCompleteCallback. That callback
 * drops the context on failure and always posts a started-result event carrying a Boolean.
 * stopContext stops and destroys any context and posts a stopped event.
 */
package com.garbenor.waiqing.vedioback;

import android.content.Context;

import com.tencent.av.sdk.AVCallback;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVError;
import com.tencent.openqq.IMSdkInt;
import com.garbenor.core.AndroidEventManager;

class AVContextControl {
	private Context mContext;
	/**
	 * Set true as soon as a start is requested, then kept true only if the callback reports AV_OK.
	 */
	private boolean mIsInStartContext = false;
	private AVContext mAVContext = null;
	private AVContext.StartParam mConfig = null;

	AVContextControl(Context context) {
		mContext = context;
	}

	/**
	 * On failure the half-started context is destroyed and cleared, so hasAVContext turns false
	 * and the next startContext builds a fresh one.
	 */
	private AVCallback mStartContextCompleteCallback = new AVCallback() {
		@Override
		public void onComplete(int arg0, String arg1) {
			VedioLiveDebugLog.write("AVCallback arg0:" + arg0 + " arg1:" + arg1);
			mIsInStartContext = false;
			if (AVError.AV_OK == arg0) {
				mIsInStartContext = true;
			}
			if (AVError.AV_OK != arg0) {
				if (mAVContext != null) {
					mAVContext.destroy();
				}
				mAVContext = null;
			}
			AndroidEventManager
					.getInstance()
					.pushEvent(
							VedioEvent.ACTION_AVCONTEXTSTARTEDRESULT,
							new Object[] { Boolean.valueOf(AVError.AV_OK == arg0) });
		}
	};

	/**
	 * force is true only when no context exists. An existing context is reused, and the callback
	 * is called directly with result code 0 instead of starting again. The method returns true in
	 * every case.
	 */
	boolean startContext() {
		VedioLiveDebugLog.write("AVContextControl 1");
		onAVSDKCreate(
				!hasAVContext(),
				IMSdkInt.get().getTinyId(),
				0);
		return true;
	}

	/**
	 * Fills the parameters that start reads; appIdAt3rd is the decimal text of sdkAppId, e.g. 1400
	 * becomes "1400".
	 */
	public void setAVConfig(final int sdkAppId, String accountType, String identifer,
			String userSig) {
		mConfig = new AVContext.StartParam();
		mConfig.sdkAppId = sdkAppId;
		mConfig.accountType = accountType;
		mConfig.appIdAt3rd = Integer.toString(sdkAppId);
		mConfig.identifier = identifer;
	}

	/**
	 * The stopped event is posted in both branches, so listeners get it even when nothing was
	 * running.
	 */
	void stopContext() {
		if (hasAVContext()) {
			VedioLiveDebugLog.write("stopContext start");
			mAVContext.stop();
			VedioLiveDebugLog.write("stopContext end");
			avDestory(true);
			AndroidEventManager.getInstance().pushEvent(
					VedioEvent.ACTION_AVCONTEXTSTOPED);
		} else {
			AndroidEventManager.getInstance().pushEvent(
					VedioEvent.ACTION_AVCONTEXTSTOPED);
		}
	}

	boolean getIsInStartContext() {
		return mIsInStartContext;
	}

	boolean hasAVContext() {
		return mAVContext != null;
	}

	AVContext getAVContext() {
		return mAVContext;
	}

	private void onAVSDKCreate(boolean force, long instanceId, int duration) {
		if (force) {
			VedioLiveDebugLog.write("AVContext.createInstance tinyId:" + instanceId);
			if (mAVContext != null) {
				mAVContext.destroy();
			}
			mAVContext = AVContext.createInstance(mContext, false);
			// start returns before the outcome is known; the outcome is delivered to
			// mStartContextCompleteCallback.
			mAVContext.start(mConfig, mStartContextCompleteCallback);
			mIsInStartContext = true;
		} else {
			mStartContextCompleteCallback.onComplete(duration, "");
		}
	}

	/**
	 * mAVContext must be non-null here; stopContext checks hasAVContext before calling.
	 */
	private void avDestory(boolean force) {
		mAVContext.destroy();
		mAVContext = null;
	}
}
