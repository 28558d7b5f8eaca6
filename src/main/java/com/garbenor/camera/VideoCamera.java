/*
 * Activity plugin that records video with an XVideoRecorder, using the camera handed over in
 * onCameraOpend. The record button toggles recording, though an optional intercept listener can
 * consume the click first. Before each start, prepare pushes the current device rotation to the
 * camera and the recorder and lets an OnPrepareListener adjust the recorder; the start itself is
 * then posted to the activity. Recorder callbacks swap the button image and show a choose view
 * with a thumbnail when the activity was opened to pick a video. They also report the file to a
 * thumb listener and relay the event to every OnVideoListener plugin. A shutdown broadcast or
 * onDestroy stops an active recording.
 */
package com.garbenor.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.util.XbLog;

public class VideoCamera extends ActivityPlugin<BaseActivity> 
				implements CameraActivityPlugin,View.OnClickListener,XVideoRecorder.OnVideoRecoderListener{
	
	static final String tag = "VideoCamera";
	private static final String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
	
	/**
	 * Null until onCameraOpend runs; onClick ignores the record button while it is null.
	 */
	XCamera mCamera;
	XVideoRecorder mXVideoRecorder;
	ImageView mIvVideo;
	ChooseViewHelper mChooseViewHelper;
	OnPrepareListener mOnPrepareListener;
	
	OnThumbResultListener mOnThumbResultListener;
	OnInterceptTakeVideoListener mOnInterceptTakeVideoListener;
	View mChooseView;
	
	public VideoCamera setOnInterceptTakeVideoListener(OnInterceptTakeVideoListener onInterceptTakeVideoListener) {
		mOnInterceptTakeVideoListener = onInterceptTakeVideoListener;
		return this;
	}
	
	/**
	 * Registered in onAttachActivity for the shutdown action and unregistered in onDestroy.
	 */
	BroadcastReceiver mBroadcastReceiver;
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mXVideoRecorder = new XVideoRecorder(mActivity);
		mXVideoRecorder.addOnVideoRecoderListener(this);
		
		mIvVideo = (ImageView)activity.findViewById(R.id.video);
		if(mIvVideo != null){
			mIvVideo.setOnClickListener(this);
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SHUTDOWN);
		mBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				onExceptionExit();
			}
		};
		mActivity.registerReceiver(mBroadcastReceiver, filter);
	}
	
	/**
	 * Stops only while recording, so calling it when idle does nothing.
	 */
	protected void onExceptionExit() {
		if(isRecording()){
			stopVideo();
		}
	}

	@Override
	protected void onDestroy() {
		// The recording is stopped first, while the recorder listener and the receiver are still
		// attached.
		onExceptionExit();
		super.onDestroy();
		if(mXVideoRecorder != null){
			mXVideoRecorder.removeVideoRecoderListener(this);
		}
		if(mBroadcastReceiver != null){
			mActivity.unregisterReceiver(mBroadcastReceiver);
		}
	}

	public VideoCamera setOnThumbResultListener(OnThumbResultListener onThumbResultListener) {
		mOnThumbResultListener = onThumbResultListener;
		return this;
	}
	
	/**
	 * Clicks from a button set earlier no longer match mIvVideo, so the identity test in onClick
	 * no longer treats them as record clicks.
	 */
	public void setIvVideo(ImageView ivVideo) {
		this.mIvVideo = ivVideo;
		this.mIvVideo.setOnClickListener(this);
	}
	
	@Override
	public void onCameraOpend(XCamera camera) {
		mCamera = camera;
		// Gives the recorder the underlying camera object; onCameraClosed sets it back to null.
		mXVideoRecorder.setCamera(mCamera.getCamera());
	}
	
	@Override
	public void onCameraClosed() {
		mXVideoRecorder.setCamera(null);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if(mIvVideo == v){
			if(mOnInterceptTakeVideoListener != null){
				if(mOnInterceptTakeVideoListener.onIntercepTakeVideo(this)){
					return;
				}
			}
			if(mCamera == null){
				return;
			}
			toggleVideo();
		}else if(id == R.id.thumbView){
			playVideo();
		}else if(id == R.id.cancel){
			mActivity.finish();
		}else if(id == R.id.done){
			setResultVideo();
		}
	}
	
	public void toggleVideo(){
		if(isRecording()){
			stopVideo();
		}else{
			startVideo();
		}
	}
	
	/**
	 * Does nothing while XCamera reports the camera busy. prepare runs at once and needs mCamera
	 * to be set, so direct callers must wait for onCameraOpend. startRecord is posted and runs
	 * later.
	 */
	public void startVideo(){
		if(XCamera.isCameraBusy()){
			XbLog.i("VideoCamera", "startVideo isCameraBusy");
			return;
		}
		prepare();
		mActivity.post(new Runnable() {
			
			@Override
			public void run() {
				mXVideoRecorder.startRecord();
			}
		});
	}
	
	/**
	 * Same as startVideo() but records to the given path.
	 */
	public void startVideo(final String filePath){
		if(XCamera.isCameraBusy()){
			XbLog.i("VideoCamera", "startVideo filePath isCameraBusy");
			return;
		}
		prepare();
		mActivity.post(new Runnable() {
			
			@Override
			public void run() {
				mXVideoRecorder.startRecord(filePath);
			}
		});
	}
	
	public boolean stopVideo(){
		if(mXVideoRecorder.stopRecord()){
			return true;
		}
		return false;
	}
	
	/**
	 * The same rotation value is used for the camera and for the recorder's orientation hint, so
	 * the saved video plays upright. The listener runs last and can override recorder settings.
	 */
	protected void prepare(){
		final int rotation = CameraOrientationManager.get().getRotation();
		mCamera.setRotation(rotation);
		mXVideoRecorder.setOrientationHint(rotation);
		if(mOnPrepareListener != null){
			mOnPrepareListener.onPrepare(this,mXVideoRecorder);
		}
	}
	
	public boolean isRecording(){
		return mXVideoRecorder != null ? mXVideoRecorder.isRecoding() : false;
	}
	
	public void playVideo(){
		String file = mXVideoRecorder.getVideoFile();
		if(!TextUtils.isEmpty(file)){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://"+file),"video/*");
			mActivity.startActivity(intent);
		}
	}
	
	/**
	 * Returns the recorder's result intent with RESULT_OK and closes the activity; this runs when
	 * the choose view's done button is clicked.
	 */
	public void setResultVideo(){
		Intent intent = mXVideoRecorder.getReslutIntent();
		mActivity.setResult(Activity.RESULT_OK, intent);
		mActivity.finish();
	}
	
	@Override
	public void onRecordStart(XVideoRecorder recorder) {
		mIvVideo.setImageResource(R.drawable.animlist_recording_1);
		for(OnVideoListener listener : mActivity.getPlugins(OnVideoListener.class)){
			listener.onRecordStart(recorder);
		}
	}
	
	@Override
	public void onRecordEnd(XVideoRecorder recorder) {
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
			mOnThumbResultListener.onThumbResult(null, getVideoRecordFile());
		}
		for(OnVideoListener listener : mActivity.getPlugins(OnVideoListener.class)){
			listener.onRecordEnd(recorder);
		}
	}
	
	@Override
	public void onRecordError(XVideoRecorder recorder, int what) {
		for(OnVideoListener listener : mActivity.getPlugins(OnVideoListener.class)){
			listener.onRecordError(recorder, what);
		}
	}
	
	public String getVideoRecordFile(){
		return mXVideoRecorder.getVideoFile();
	}
	
	/**
	 * The helper is created once and reused. Its buttons are wired on every show because
	 * showChooseView returns the view to use.
	 */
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
	
	/**
	 * Empty hook that subclasses override to react when the choose view is shown or hidden.
	 */
	protected void onChooseViewVisiableChanged(boolean visiable){
		
	}
	
	public void hideChooseView(){
		if(mChooseViewHelper != null){
			mChooseViewHelper.hideChooseView();
		}
		onChooseViewVisiableChanged(false);
	}

	public XVideoRecorder getVideoRecorder() {
		return mXVideoRecorder;
	}

	public VideoCamera setOnPrepareListener(OnPrepareListener onPrepareListener) {
		mOnPrepareListener = onPrepareListener;
		return this;
	}
	
	/**
	 * Called at the end of prepare, after rotation is set, so the recorder can be adjusted before
	 * recording starts.
	 */
	public static interface OnPrepareListener{
		public void onPrepare(VideoCamera videoCamera,XVideoRecorder videoRecoder);
	}
	
	/**
	 * Activity plugins implementing this are found through getPlugins and receive every recorder
	 * event.
	 */
	public static interface OnVideoListener extends ActivityBasePlugin{
		public void onRecordEnd(XVideoRecorder recorder);
		public void onRecordStart(XVideoRecorder recorder);
		public void onRecordError(XVideoRecorder recorder, int what);
	}
	
	/**
	 * Returning true consumes the record-button click, so recording is not toggled.
	 */
	public static interface OnInterceptTakeVideoListener{
		public boolean onIntercepTakeVideo(VideoCamera videoCamera);
	}
}
