/*
 * Video-recording activity plugin that delegates to a swappable VideoEngine rather than owning a
 * recorder. The engine is either the CameraService's engine, set on attach and cleared on the
 * service's death, or a plain VideoRecorder from setSimpleVideoEngine. setVideoEngine moves this
 * plugin's listener from the old engine to the new one. Before recording, prepare sets rotation,
 * hands the raw camera to the engine and applies the video preview size from XCameraSettings. The
 * start itself runs in the callback passed to XCamera.updateParameters. Engine callbacks update
 * the button, show the choose view, notify a thumb listener and relay to OnVideoListener plugins.
 */
package com.garbenor.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garbenor.camera.settings.XCameraSettings;
import com.garbenor.camera.video.VideoEngine;
import com.garbenor.camera.video.VideoRecoderListener;
import com.garbenor.camera.video.VideoRecorder;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.util.XbLog;

public class VideoCamera2 extends ActivityPlugin<BaseActivity> 
				implements View.OnClickListener,VideoRecoderListener,CameraServiceActivityPlugin{
	
	static final String tag = "VideoCamera2";
	
	VideoEngine mVideoEngine;
	/**
	 * Taken from XCamera.get() when the plugin is built, not handed over by a camera-open
	 * callback.
	 */
	XCamera mCamera = XCamera.get();
	ImageView mIvVideo;
	ChooseViewHelper mChooseViewHelper;
	OnPrepareListener mOnPrepareListener;
	
	OnThumbResultListener mOnThumbResultListener;
	OnInterceptTakeVideoListener mOnInterceptTakeVideoListener;
	View mChooseView;
	
	public VideoCamera2 setOnInterceptTakeVideoListener(OnInterceptTakeVideoListener onInterceptTakeVideoListener) {
		mOnInterceptTakeVideoListener = onInterceptTakeVideoListener;
		return this;
	}
	
	/**
	 * Passing null only detaches this plugin from the previous engine, leaving no engine set.
	 */
	public VideoCamera2 setVideoEngine(VideoEngine videoEngine) {
		if(mVideoEngine != null){
			mVideoEngine.removeVideoRecoderListener(this);
		}
		mVideoEngine = videoEngine;
		if(mVideoEngine != null){
			mVideoEngine.addVideoRecoderListener(this);
		}
		return this;
	}
	
	public VideoCamera2 setSimpleVideoEngine(){
		VideoRecorder videoRecorder = new VideoRecorder();
		setVideoEngine(videoRecorder);
		return this;
	}
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mIvVideo = (ImageView)activity.findViewById(R.id.video);
		if(mIvVideo != null){
			mIvVideo.setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mVideoEngine != null){
			mVideoEngine.release();
			mVideoEngine = null;
		}
	}

	public VideoCamera2 setOnThumbResultListener(OnThumbResultListener onThumbResultListener) {
		mOnThumbResultListener = onThumbResultListener;
		return this;
	}
	
	public void setIvVideo(ImageView ivVideo) {
		this.mIvVideo = ivVideo;
		this.mIvVideo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Unlike the choose-view buttons, the record button is matched by identity; the intercept
		// listener can consume the click by returning true.
		if(mIvVideo == v){
			if(mOnInterceptTakeVideoListener != null){
				if(mOnInterceptTakeVideoListener.onIntercepTakeVideo(this)){
					return;
				}
			}
			toggleVideo();
		}else if(id == R.id.thumbView){
			playVideo();
		}else if(id == R.id.cancel){
			mActivity.finish();
		}else if(id == R.id.done){
			Intent intent = new Intent();
			intent.setData(Uri.parse("file://"+getVideoRecordFile()));
			mActivity.setResult(Activity.RESULT_OK, intent);
			mActivity.finish();
		}
	}
	
	public void toggleVideo(){
		if(isRecording()){
			stopVideo();
		}else{
			startVideo();
		}
	}
	
	public XCamera getCamera(){
		return mCamera;
	}
	
	/**
	 * Does nothing while the camera is busy. prepare runs first; recording starts only when
	 * updateParameters runs the callback, writing to a newly generated path.
	 */
	public void startVideo(){
		if(XCamera.isCameraBusy()){
			XbLog.i(tag, "startVideo isCameraBusy");
			return;
		}
		prepare();
		mCamera.updateParameters(new Runnable() {
			
			@Override
			public void run() {
				start(CameraFile.generateVideoFilePath());
			}
		});
	}
	
	public void startVideo(final String filePath){
		if(XCamera.isCameraBusy()){
			XbLog.i(tag, "startVideo filePath isCameraBusy");
			return;
		}
		prepare();
		mCamera.updateParameters(new Runnable() {
			
			@Override
			public void run() {
				start(filePath);
			}
		});
	}
	
	/**
	 * Returns false when no engine is set; otherwise returns the engine's own result.
	 */
	protected boolean start(String filePath){
		if(mVideoEngine != null){
			return mVideoEngine.startVideo(filePath);
		}
		return false;
	}
	
	/**
	 * Calls the engine without a null check, so an engine must be set; isRecording, by contrast,
	 * reports false when none is.
	 */
	public boolean stopVideo(){
		if(mVideoEngine.stopVideo()){
			return true;
		}
		return false;
	}
	
	/**
	 * Order: rotation goes to the camera and then the engine, the listener runs, and the preview
	 * size is set last. So the listener runs before the preview size from XCameraSettings is
	 * applied.
	 */
	protected void prepare(){
		final int rotation = CameraOrientationManager.get().getRotation();
		mCamera.setRotation(rotation);
		if(mVideoEngine != null){
			mVideoEngine.setCamera(mCamera.getCamera());
			mVideoEngine.setRotation(rotation);
		}
		if(mOnPrepareListener != null){
			mOnPrepareListener.onPrepare(this);
		}
		final String size = XCameraSettings.getVideoSize();
		mCamera.setPreviewSize(size);
	}
	
	public boolean isRecording(){
		return mVideoEngine != null ? mVideoEngine.isVideoRecording() : false;
	}
	
	public void playVideo(){
		String file = mVideoEngine.getVideoFile();
		if(!TextUtils.isEmpty(file)){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://"+file),"video/*");
			mActivity.startActivity(intent);
		}
	}

	@Override
	public void onRecordStart(VideoEngine engine) {
		mIvVideo.setImageResource(R.drawable.animlist_recording_1);
		for(OnVideoListener listener : mActivity.getPlugins(OnVideoListener.class)){
			listener.onRecordStart(engine);
		}
	}
	
	/**
	 * Restarts the preview and resets the button. An OutOfMemoryError while building the thumbnail
	 * still shows the choose view, without an image. The thumb listener gets a null bitmap and the
	 * engine's file.
	 */
	@Override
	public void onRecordEnd(VideoEngine engine) {
		mCamera.restartPreview();
		mIvVideo.setImageResource(R.drawable.btn_recorder);
		if(CameraUtil.isPickVideo(mActivity)){
			try{
				showChooseView(ThumbnailUtils.createVideoThumbnail(getVideoRecordFile(), 
						MediaStore.Images.Thumbnails.MINI_KIND));
			}catch (OutOfMemoryError e) {
				showChooseView(null);
			}
		}
		if(mOnThumbResultListener != null){
			mOnThumbResultListener.onThumbResult(null, engine.getVideoFile());
		}
		for(OnVideoListener listener : mActivity.getPlugins(OnVideoListener.class)){
			listener.onRecordEnd(engine);
		}
	}
	
	@Override
	public void onRecordError(VideoEngine recorder, int what) {
		for(OnVideoListener listener : mActivity.getPlugins(OnVideoListener.class)){
			listener.onRecordError(recorder, what);
		}
	}
	
	public String getVideoRecordFile(){
		return mVideoEngine.getVideoFile();
	}
	
	public void showChooseView(Bitmap bmp){
		if(mChooseViewHelper == null){
			mChooseViewHelper = new ChooseViewHelper(mActivity);
		}
		mChooseView = mChooseViewHelper.showChooseView(bmp, true);
		mChooseView.findViewById(R.id.cancel).setOnClickListener(this);
		mChooseView.findViewById(R.id.done).setOnClickListener(this);
		mChooseView.findViewById(R.id.thumbView).setOnClickListener(this);
		onChooseViewVisiableChanged(true);
	}
	
	protected void onChooseViewVisiableChanged(boolean visiable){
		
	}
	
	public void hideChooseView(){
		if(mChooseViewHelper != null){
			mChooseViewHelper.hideChooseView();
		}
		onChooseViewVisiableChanged(false);
	}

	public VideoCamera2 setOnPrepareListener(OnPrepareListener onPrepareListener) {
		mOnPrepareListener = onPrepareListener;
		return this;
	}
	
	public static interface OnPrepareListener{
		public void onPrepare(VideoCamera2 videoCamera);
	}
	
	public static interface OnVideoListener extends ActivityBasePlugin{
		public void onRecordEnd(VideoEngine engine);
		public void onRecordStart(VideoEngine engine);
		public void onRecordError(VideoEngine engine, int what);
	}
	
	public static interface OnInterceptTakeVideoListener{
		public boolean onIntercepTakeVideo(VideoCamera2 videoCamera);
	}

	@Override
	public void onAttachService(CameraService service) {
		// Switches to the service's engine; setVideoEngine moves the listener over.
		setVideoEngine(service.mVideoServicePlugin);
	}

	@Override
	public void onDeathService(CameraService service) {
		setVideoEngine(null);
	}
}
