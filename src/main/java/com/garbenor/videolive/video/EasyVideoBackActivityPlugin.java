/*
 * Connects the video-back screen to EasyVideoBackServicePlugin: attaching to the CameraService
 * registers that plugin as the engine and this class as its record and session listener, and
 * detaching undoes it. The quality picker and viewer-count text are shown while video back runs
 * and hidden otherwise, a picked quality goes to the service plugin, and a finished recording's
 * path goes to the activity's thumbnail. The viewer count comes from the latest EasyVideo
 * reported.
 */
package com.garbenor.videolive.video;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garbenor.camera.CameraActivityPlugin;
import com.garbenor.camera.CameraService;
import com.garbenor.camera.CameraServiceActivityPlugin;
import com.garbenor.camera.XCamera;
import com.garbenor.easyvideo.R;
import com.garbenor.videolive.video.videoback.VideoBackActivityPlugin;
import com.garbenor.videolive.video.videoback.VideoBackEngine;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;
import com.garbenor.waiqing.vediolive.ResumeVideoActivityPlugin;

public class EasyVideoBackActivityPlugin extends VideoBackActivityPlugin
							implements CameraServiceActivityPlugin,EasyVideoBackEngine.VideoRecoderListener,QualityView.OnItemClickListener,
							ResumeVideoActivityPlugin,EasyVideoBackEngine.EasyVideoChangedListener,CameraActivityPlugin{

	QualityView mQualityView;
	CameraService mCameraService;
	TextView mTvNumber;
	EasyVideo mEasyVideo;
	
	@Override
	protected void onAttachActivity(OnLiveCameraActivity activity) {
		super.onAttachActivity(activity);
		// Created here and destroyed in onDestroy, so onDestroy assumes attach ran first.
		mQualityView = new QualityView(activity);
		mQualityView.setOnItemClickListener(this);
		mTvNumber = (TextView) activity.findViewById(R.id.tvnumber);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQualityView.destory();
	}

	@Override
	public void onAttachService(CameraService service) {
		mCameraService = service;
		EasyVideoBackServicePlugin videoBackServicePlugin = service.get(EasyVideoBackServicePlugin.class);
		// Without the plugin in this service nothing is registered and the UI gets no record or
		// session events.
		if (videoBackServicePlugin != null){
			setVideoBackEngine(videoBackServicePlugin);
			videoBackServicePlugin.setVideoRecoderListener(this);
			videoBackServicePlugin.setEasyVideoChangedListener(this);
		}
	}

	@Override
	public void onDeathService(CameraService service) {
		EasyVideoBackServicePlugin videoBackServicePlugin = service.get(EasyVideoBackServicePlugin.class);
		if (videoBackServicePlugin != null){
			videoBackServicePlugin.setVideoRecoderListener(null);
			videoBackServicePlugin.setEasyVideoChangedListener(null);
			setVideoBackEngine(null);
		}
		// Cleared so later quality picks are no longer forwarded.
		mCameraService = null;
	}
	
	@Override
	public void onVideoBackStart(VideoBackEngine videoBackEngine) {
		super.onVideoBackStart(videoBackEngine);
		mQualityView.show();
		mTvNumber.setVisibility(View.VISIBLE);
	}

	@Override
	public void onVideoBackEnd(VideoBackEngine videoBackEngine) {
		super.onVideoBackEnd(videoBackEngine);
		mQualityView.dismiss();
		mTvNumber.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(QualityView view, AdapterView<?> parent, View itemView, int position) {
		// Adapter items are cast to String, and the same string is shown and sent as the quality.
		String quality = (String) parent.getItemAtPosition(position);
		view.setQuality(quality);
		view.hideQulitys();
		
		if (mCameraService != null){
			EasyVideoBackServicePlugin videoBackServicePlugin = mCameraService.get(EasyVideoBackServicePlugin.class);
			videoBackServicePlugin.setQuality(quality);
		}
	}

	@Override
	public void onRecordStart(EasyVideoBackEngine videoBackEngine) {
	}

	@Override
	public void onRecordError(EasyVideoBackEngine videoBackEngine) {
	}

	@Override
	public void onRecordEnd(EasyVideoBackEngine videoBackEngine, String filePath) {
		// The finished file's path is handed to the activity with null as the first argument.
		mActivity.onThumbResult(null, filePath);
	}

	@Override
	public void onResumeVideo() {
		// Restores the visibility that onVideoBackStart or onVideoBackEnd would have set, based on
		// isVideoBackRuning.
		if (mActivity.isVideoBackRuning()){
			mQualityView.show();
			mTvNumber.setVisibility(View.VISIBLE);
		}else{
			mQualityView.dismiss();
			mTvNumber.setVisibility(View.GONE);
		}
	}

	@Override
	public int getViewNumber() {
		// Before any session arrives, the superclass count is used.
		if (mEasyVideo != null){
			return mEasyVideo.getOutNum();
		}
		return super.getViewNumber();
	}

	@Override
	public void onCameraOpend(XCamera camera) {
	}

	@Override
	public void onCameraClosed() {
	}

	@Override
	public void onEasyVideoChanged(EasyVideoBackEngine videoBackEngine, EasyVideo easyVideo) {
		// A null session is ignored, keeping the previous count and text.
		if (easyVideo == null){
			return;
		}
		mEasyVideo = easyVideo;
		int num = easyVideo.getOutNum();
		// Picks the string by count alone: 3 viewers gives view_person, 0 gives view_person_no.
		mTvNumber.setText(num>0?R.string.view_person:R.string.view_person_no);
	}
	
}
