/*
 * Records camera preview frames and microphone audio into a file through the static
 * MediaMuxerRunnable, as a plugin of the live camera activity. startVideo moves the preview to the
 * configured video size when the pixel counts differ, and hands start to XCamera.updateParameters.
 * start runs prepare, which fires the prepare listener, starts the muxer and turns on preview
 * callbacks, then sets the recording flag, starts audio and notifies PreviewVideoListener plugins.
 * While recording, each frame is copied into a pooled buffer and queued, and audio arrives through
 * onReceiveAudioData. stopVideo, also triggered by a system shutdown broadcast, stops audio and
 * the muxer, and onVideoEnd clears both pools, notifies listeners and returns the status to idle.
 */
package com.garbenor.videolive.video.preview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.SurfaceCameraActivity;
import com.garbenor.camera.XCamera;
import com.garbenor.camera.settings.XCameraSettings;
import com.garbenor.camera.video.FileNumber;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.util.XbLog;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;

import java.io.File;

public class PreviewVideoEncoder extends ActivityPlugin<OnLiveCameraActivity> implements SurfaceCameraActivity.PreviewCallBackPlugin,SurfaceCameraActivity.OnPreviewSizeChangedPlugin,AudioRecordWrapter.AudioRecordInterface{
	
	static final String tag = "PreviewVideoEncoder";
	
	/**
	 * Values for mStatus: startVideo returns early while it is Status_Runing, and it goes back to
	 * Status_Idll at the end of onVideoEnd or when stopping the muxer throws.
	 */
	public static int Status_Idll = 1;
	public static int Status_Runing = 2;
	
	private final static String ACTION_SHUTDOWN  ="android.intent.action.ACTION_SHUTDOWN";
	
	BroadcastReceiver mBroadcastReceiver;
	
	public enum DeviceNumType{
		Record,
		VideoBack,
		Record_VideoBack
	}
	
	public interface OnPerpareVideoListener{
		public void onPerpare(PreviewVideoEncoder encoder,Camera camera);
	}
	
	public interface PreviewVideoListener extends ActivityBasePlugin{
		public void onPreviewVideoStart(PreviewVideoEncoder encoder);
		public void onPreviewVideoEnd(PreviewVideoEncoder encoder,String recordPath);
	}
	
	Camera mCamera;
	OnPerpareVideoListener mOnPerpareVideoListener;
	String mFilePath;
	String mRecordPath;
	FileNumber mFileNumber;
	/**
	 * Set only once start runs, unlike mStatus, which startVideo sets before the deferred start;
	 * preview frames are dropped until this is true.
	 */
	boolean mIsRecording;
	boolean mIsAudioRuning;
	int mStatus = Status_Idll;
	int mRotation;
	/**
	 * Passed to startMuxer in prepare; this plugin keeps the default, which covers both audio
	 * recording and video.
	 */
	DeviceNumType mType = DeviceNumType.Record_VideoBack;
	boolean mUseAudio = true;
	
	/**
	 * Preview frame copies come from this pool of 3; when get returns null the frame is dropped
	 * instead of waiting for a buffer.
	 */
	ByteArrayObjectPool mBytePool = new ByteArrayObjectPool(3);
	AudioRecordWrapter audioRecord = new AudioRecordWrapter();
	
	@Override
	protected void onAttachActivity(OnLiveCameraActivity activity) {
		super.onAttachActivity(activity);
		IntentFilter f = new IntentFilter();
		f.addAction(ACTION_SHUTDOWN);
		// A device shutdown broadcast ends any recording in progress so the muxer is stopped and
		// the file handed on.
		mBroadcastReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                onShutDown();
            }
        };
		mActivity.registerReceiver(mBroadcastReceiver, f);
	}
	
	@Override
	protected void onDestroy() {
		// Recording is stopped while the activity and its plugins are still reachable, because
		// onVideoEnd calls back into them.
		destoryVideo();
		super.onDestroy();
		mActivity.unregisterReceiver(mBroadcastReceiver);
	}
	
	protected void onShutDown(){
	    destoryVideo();
	}
	
	public void destoryVideo(){
	    if(isRecording()){
            stopVideo();
        }
	}
	
	public PreviewVideoEncoder setUseAudio(boolean useAudio){
		mUseAudio = useAudio;
		return this;
	}
	
	public PreviewVideoEncoder setCamera(Camera camera){
		// While recording, a new camera is ignored, so frames keep matching the parameters that
		// prepare gave the muxer.
		if(isRecording() == false){
			mCamera = camera;
		}
		return this;
	}
	
	public PreviewVideoEncoder setOnPerpareVideoListener(OnPerpareVideoListener l){
		mOnPerpareVideoListener = l;
		return this;
	}
	
	public PreviewVideoEncoder setRotation(int rotation){
		mRotation = rotation;
		return this;
	}
	
	public void startVideo(){
		if(mStatus == Status_Runing || mCamera == null){
			return;
		}
		mStatus = Status_Runing;
		String sizeString = XCameraSettings.getVideoSize();
		int[] size = CameraUtil.parseSize(sizeString);
		XCamera xcamera = XCamera.get();
		Camera.Parameters parameters = xcamera.getParameters();
		Camera.Size previewSize = parameters.getPreviewSize();
		parameters.setPreviewFormat(ImageFormat.NV21);
		// switch the preview to the configured video size when the pixel count differs
		if(size[0] * size[1] != previewSize.width * previewSize.height){
			// Only pixel counts are compared: a configured 1280x720 (921600 pixels) against a
			// 960x960 preview (921600 pixels) leaves the preview unchanged.
			mActivity.setPreviewSize(sizeString);
		}
		// start is not called directly here but from the Runnable given to updateParameters.
		xcamera.updateParameters(new Runnable() {
            
            @Override
            public void run() {
                start();
            }
        });
	}
	
	public PreviewVideoEncoder setFilePath(String videoName){
		mFilePath = videoName;
		mFileNumber = new FileNumber(videoName);
		return this;
	}
	
	public void start(){
		start(mFilePath);
	}
	
	public void start(String videoName){
		// A second start while recording is ignored, so the muxer is never started twice.
		if(mIsRecording){
			return;
		}
		// prepare turns preview callbacks on before the flag below is set, and onPreviewFrame
		// drops any frames that arrive in between.
		prepare();
		mRecordPath = videoName;
		mIsRecording = true;
		onVideoStart();
	}
	
	public String getRecordPath(){
		return mRecordPath;
	}
	
	public boolean stopVideo(){
		if(canStop()){
			
			try {
				// The flag is cleared first, so onPreviewFrame stops queuing frames before audio
				// and the muxer are stopped.
				mIsRecording = false;
				if(mIsAudioRuning){
					stopAudioRecord();
				}
				// stopMuxer returns the path of the finished file; if it throws, callbacks stop
				// and the status goes idle, but listeners are not notified and the pools are not
				// cleared.
				String recordFile = MediaMuxerRunnable.stopMuxer(true);
				onVideoEnd(recordFile);
				return true;
			} catch (Exception e) {
				XbLog.i(tag, "stopMuxer failed:" + e);
				mActivity.stopPreviewCallBack();
				mStatus = Status_Idll;
				return false;
			}
		}
		return false;
	}
	
	public void startAudioRecord(){
		// Audio chunks come back through onReceiveAudioData on this object.
		audioRecord.startAudioRecord(this);
		mIsAudioRuning = true;
	}
	
	public void stopAudioRecord(){
		audioRecord.stopAudioRecord();
		mIsAudioRuning = false;
	}
	
	public boolean isRecording(){
		return mIsRecording;
	}
	
	public void prepare(){
		
		// The preview size and frame rate given to the muxer come from this snapshot, which is
		// taken before the prepare listener runs.
		Camera.Parameters parameters = mCamera.getParameters();
        if(mOnPerpareVideoListener != null){
        	mOnPerpareVideoListener.onPerpare(this, mCamera);
        }
        
        Camera.Size size = parameters.getPreviewSize();
		MediaMuxerRunnable.startMuxer(mRotation, size, parameters.getPreviewFrameRate(), mBytePool, audioRecord.mBytePool,
				mType, mActivity);
		
		mActivity.startPreviewCallBack();
		
		XbLog.i(tag, "previewSize:width:"+size.width+",height:"+size.height);
	}

	@Override
	public void onPreviewFrame(SurfaceCameraActivity activity, byte[] data, Camera camera) {
		if(mIsRecording){
			// The format is read from the camera on every frame, and the camera id from XCamera
			// rather than from the camera argument.
			Camera.Parameters parameters = camera.getParameters();
			int foramt = parameters.getPreviewFormat();
			onPreviewFrame(data, XCamera.getCameraId(), foramt);
		}
	}
	
	public void onPreviewFrame(byte[] data, int cameraId,int format){
		if(mIsRecording){
			if(data == null || data.length == 0){
				return;
			}
			// Queuing a copy keeps the muxer off the camera's array; both null or empty data and
			// an exhausted pool drop the frame.
			byte[] cacheBuffer = mBytePool.get(data.length);
			if(cacheBuffer == null){
				return;
			}
			System.arraycopy(data, 0, cacheBuffer, 0, data.length);
			MediaMuxerRunnable.addVideoFrameData(cacheBuffer, format, 0);
		}
	}
	
	protected void onVideoStart(){
		if(mUseAudio){
			startAudioRecord();
		}
		for(PreviewVideoListener l : mActivity.getPlugins(PreviewVideoListener.class)){
			l.onPreviewVideoStart(this);
		}
	}
	
	protected void onVideoEnd(String recordFile){
	    // Callbacks stop and both pools are cleared before listeners see the file; the status is
	    // reset last, so startVideo is refused until the whole end sequence has run.
	    mActivity.stopPreviewCallBack();
	    VideoLiveUtil.sendBroadcastScan(mActivity, new File(recordFile));
	    mBytePool.clear();
	    audioRecord.mBytePool.clear();
		for(PreviewVideoListener l : mActivity.getPlugins(PreviewVideoListener.class)){
			l.onPreviewVideoEnd(this,recordFile);
		}
		
		mActivity.onThumbResult(null, recordFile);
		resumePreviewSize();
		mStatus = Status_Idll;
	}

	@Override
	public void onReceiveAudioData(byte[] sampleBuffer,int len) {
		MediaMuxerRunnable.addAudioFrameData(sampleBuffer,len);
	}
	
	/**
	 * stopVideo only goes ahead when this returns true, which it always does here.
	 */
	public boolean canStop(){
		return true;
	}

	@Override
	public void onPreviewSizeChanged(Camera.Size size) {
		
	}
	
	/**
	 * Empty hook, called near the end of onVideoEnd, just before the status is reset.
	 */
	protected void resumePreviewSize(){
	}
}
