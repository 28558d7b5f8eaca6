package com.garbenor.waiqing.vedioback;

import android.content.Context;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * The video layer of an AV room: shown while the own camera or a remote member has video and
 * the screen is not paused; rotation and mirroring (of the own picture) apply to the layer.
 */
public class AVUIControl {

	private final View mVideoLayer;
	private String mSelfId;
	private boolean mLocalHasVideo;
	/** "identifier/videoSrcType" of each remote video shown. */
	private final Set<String> mRemoteVideos = new HashSet<String>();
	private boolean mPaused;

	public AVUIControl(Context context, View videoLayer) {
		mVideoLayer = videoLayer;
		updateLayer();
	}

	public void onResume() {
		mPaused = false;
		updateLayer();
	}

	public void onPause() {
		mPaused = true;
		updateLayer();
	}

	public void onDestroy() {
		mLocalHasVideo = false;
		mRemoteVideos.clear();
		updateLayer();
	}

	public void setRotation(int rotation) {
		mVideoLayer.setRotation(rotation);
	}

	/** forceBig has no meaning here: the layer shows one picture. */
	public void setLocalHasVideo(boolean hasVideo, boolean forceBig, String identifier) {
		mSelfId = identifier;
		mLocalHasVideo = hasVideo;
		updateLayer();
	}

	public void setRemoteHasVideo(String identifier, int videoSrcType, boolean hasVideo, boolean forceBig) {
		String key = identifier + "/" + videoSrcType;
		if (hasVideo) {
			mRemoteVideos.add(key);
		} else {
			mRemoteVideos.remove(key);
		}
		updateLayer();
	}

	public void setSelfId(String identifier) {
		mSelfId = identifier;
	}

	public void setMirror(boolean mirror, String identifier) {
		if (identifier != null && identifier.equals(mSelfId)) {
			mVideoLayer.setScaleX(mirror ? -1 : 1);
		}
	}

	private void updateLayer() {
		boolean shown = !mPaused && (mLocalHasVideo || !mRemoteVideos.isEmpty());
		mVideoLayer.setVisibility(shown ? View.VISIBLE : View.GONE);
	}
}
