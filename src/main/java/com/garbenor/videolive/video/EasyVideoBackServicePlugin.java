/*
 * Builds the service-side engine, an EasyVideoBackEngine over an EasyPreviewVideoEngine, registers
 * itself as that engine's record and session listener, and relays those events to whatever
 * listeners the activity side set, dropping them when none is set. Preview frames go to the
 * superclass first and then to the engine.
 */
package com.garbenor.videolive.video;

import android.hardware.Camera;

import com.garbenor.camera.ThumbHelper;
import com.garbenor.videolive.video.videoback.VideoBackEngine;
import com.garbenor.videolive.video.videoback.VideoBackServicePlugin;

public class EasyVideoBackServicePlugin extends VideoBackServicePlugin implements EasyVideoBackEngine.VideoRecoderListener,EasyVideoBackEngine.EasyVideoChangedListener{

	EasyVideoBackEngine.VideoRecoderListener mVideoRecoderListener;
	EasyVideoBackEngine.EasyVideoChangedListener mEasyVideoChangedListener;
	EasyVideoBackEngine mEasyVideoBackEngine;
	@Override
	protected VideoBackEngine onCreateVideoBackEngine() {
		// false is the useAudio flag, later passed to startRecord.
		EasyPreviewVideoEngine easyPreviewVideoEngine = new EasyPreviewVideoEngine(mCameraService, false);
		mEasyVideoBackEngine = new EasyVideoBackEngine(mCameraService,easyPreviewVideoEngine);
		mEasyVideoBackEngine.setVideoRecoderListener(this);
		mEasyVideoBackEngine.setEasyVideoChangedListener(this);
		return mEasyVideoBackEngine;
	}
	
	@Override
	public void onServiceDestory() {
		super.onServiceDestory();
		if (mEasyVideoBackEngine != null){
			mEasyVideoBackEngine.release();
			// Nulled after release so setQuality becomes a no-op once the service is destroyed.
			mEasyVideoBackEngine = null;
		}
	}
	
	public void setVideoRecoderListener(EasyVideoBackEngine.VideoRecoderListener listener){
		mVideoRecoderListener = listener;
	}
	
	public void setEasyVideoChangedListener(EasyVideoBackEngine.EasyVideoChangedListener listener){
		mEasyVideoChangedListener = listener;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		super.onPreviewFrame(data, camera);
		mEasyVideoBackEngine.onPreviewFrame(data, camera);
	}

	/**
	 * Ignored before the engine is created or after the service is destroyed.
	 */
	public void setQuality(String quality) {
		if (mEasyVideoBackEngine != null){
			mEasyVideoBackEngine.setQuality(quality);
		}
	}

	@Override
	public void onRecordStart(EasyVideoBackEngine videoBackEngine) {
		if (mVideoRecoderListener != null){
			// Relays only while an activity listener is set; setting null stops the relay.
			mVideoRecoderListener.onRecordStart(videoBackEngine);
		}
	}

	@Override
	public void onRecordError(EasyVideoBackEngine videoBackEngine) {
		if (mVideoRecoderListener != null){
			mVideoRecoderListener.onRecordError(videoBackEngine);
		}
	}

	@Override
	public void onRecordEnd(EasyVideoBackEngine videoBackEngine,String filePath) {
		// The thumbnail path is saved even when no activity listener is set.
		ThumbHelper.saveThumbPath(filePath);
		if (mVideoRecoderListener != null){
			mVideoRecoderListener.onRecordEnd(videoBackEngine,filePath);
		}
	}

	@Override
	public void onEasyVideoChanged(EasyVideoBackEngine videoBackEngine, EasyVideo easyVideo) {
		if (mEasyVideoChangedListener != null){
			mEasyVideoChangedListener.onEasyVideoChanged(videoBackEngine, easyVideo);
		}
	}

}
