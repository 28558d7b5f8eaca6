/*
 * Records preview frames and microphone audio through the static MediaMuxerRunnable, as a
 * standalone PreviewVideoEngine rather than an activity plugin. startVideo starts the muxer with
 * the preview size at a fixed 30 fps, passing itself as the LocationProvider argument. It
 * optionally starts AudioRecordWrapper with this object as the receiver and then sets isRuning.
 * Frames are copied into a five-buffer pool and queued, and audio flows from onReceiveAudioData
 * through onAudio to the muxer. stopVideo stops audio, stops the muxer and keeps the returned file
 * path, and onVideoEnd clears both pools and notifies listeners. A low-memory listener registered
 * in the constructor calls clipVideo while recording, which here returns false.
 */
package com.garbenor.videolive.video.preview;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;

import com.garbenor.camera.video.VideoRecoderListener;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.OnLowMemoryListener;
import com.garbenor.map.XLocation;
import com.garbenor.waiqing.vediolive.LocationProvider;

import java.util.ArrayList;
import java.util.List;

public class PreviewVideoRecoder3 implements PreviewVideoEngine,LocationProvider,AudioRecordWrapter.AudioRecordInterface{
	
	String mFilePath;
	boolean isRuning;
	int mRotation = 90;
	long mVideoStartTime;
	
	Context mContext;
	Camera mCamera;
	
	ByteArrayObjectPool mBytePool;
	AudioRecordWrapter mAudioRecordWrapper;
	
	List<VideoRecoderListener> mVideoRecoderListeners;
	
	LocationProvider mLocationProvider;
	boolean mIsAudioRuning;
	
	public PreviewVideoRecoder3(Context context){
		mContext = context;
		mBytePool = new ByteArrayObjectPool(5);
		mAudioRecordWrapper = new AudioRecordWrapter();
		// Each construction registers another listener with XApplication, and release does not
		// remove it.
		XApplication.addManager(new OnLowMemoryListener() {
            
            @Override
            public void onLowMemory() {
                if(isVideoRecording()){
                    clipVideo();
                }
            }
        });
	}
	
	public PreviewVideoRecoder3 setLocationProvider(LocationProvider locationProvider){
		mLocationProvider = locationProvider;
		return this;
	}

	@Override
	public boolean startVideo(String videoPath) {
		return startVideo(videoPath, true);
	}
	
	public boolean startVideo(String videoPath,boolean useAudio){
		mFilePath = videoPath;
		// Without audio the muxer gets VideoBack; with audio it gets Record_VideoBack.
		PreviewVideoEncoder.DeviceNumType type = PreviewVideoEncoder.DeviceNumType.VideoBack;
		if(useAudio){
			type = PreviewVideoEncoder.DeviceNumType.Record_VideoBack;
		}
		Camera.Size previewSize =  mCamera.getParameters().getPreviewSize();
		// The frame rate is fixed at 30 instead of being read from the camera parameters; the
		// previewSize read needs setCamera first.
		MediaMuxerRunnable.startMuxer(mRotation, previewSize, 30, mBytePool,
				mAudioRecordWrapper.mBytePool, type, this);
		if(useAudio){
			startAudioRecord();
		}
		onVideoStart();
		return true;
	}

	@Override
	public boolean stopVideo() {
	    if(isAudioRuning()){
            stopAudioRecord();
        }
		// mFilePath holds the requested path until here, then the path returned by stopMuxer, so
		// getVideoFile reports the finished file after a stop.
		mFilePath = MediaMuxerRunnable.stopMuxer(true);
		onVideoEnd();
		return true;
	}
	
	@Override
    public boolean isVideoRecording(){
		return isRuning;
	}

	@Override
	public long getVideoStartTime() {
		return mVideoStartTime;
	}

	@Override
	public void setRotation(int rotation) {
		mRotation = rotation;
	}
	
	@Override
    public String getVideoFile(){
        return mFilePath;
    }

	@Override
	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	@Override
	public void onPreviewFrame(byte[] data, int cameraId, int format) {
	    if(isRuning){
            if(data == null || data.length == 0){
                return;
            }
            // Copies come from the pool of 5; an exhausted pool, null data or empty data drops the
            // frame.
            byte[] cacheBuffer = mBytePool.get(data.length);
            if(cacheBuffer == null){
                return;
            }
            System.arraycopy(data, 0, cacheBuffer, 0, data.length);
            MediaMuxerRunnable.addVideoFrameData(cacheBuffer, cameraId, 0);
        }
	}

	@Override
	public void onAudio(byte[] audioData,int length) {
		// Audio recording starts before onVideoStart sets isRuning, so any chunk delivered in that
		// gap is dropped here.
		if(isRuning){
			MediaMuxerRunnable.addAudioFrameData(audioData,length);
		}
	}
	
	@Override
	public boolean clipVideo() {
		return false;
	}
	
	@Override
	public void addVideoRecoderListener(VideoRecoderListener l) {
		if(mVideoRecoderListeners == null){
			mVideoRecoderListeners = new ArrayList<VideoRecoderListener>();
		}
		mVideoRecoderListeners.add(l);
	}

	@Override
	public void removeVideoRecoderListener(VideoRecoderListener l) {
		if(mVideoRecoderListeners != null){
			mVideoRecoderListeners.remove(l);
		}
	}
	
	@Override
	public void release() {
		// Clears pools and listeners but does not stop a recording in progress.
		mBytePool.clear();
		mAudioRecordWrapper.mBytePool.clear();
		if(mVideoRecoderListeners != null){
			mVideoRecoderListeners.clear();
		}
	}
	
	protected void onVideoStart(){
		isRuning = true;
		// uptimeMillis does not advance during deep sleep; getVideoStartTime returns 0 again after
		// onVideoEnd.
		mVideoStartTime = SystemClock.uptimeMillis();
		if(mVideoRecoderListeners != null){
			for(VideoRecoderListener l : mVideoRecoderListeners){
				l.onRecordStart(this);
			}
		}
	}
	
	protected void onVideoError(int errorCode,String errorStr){
		// stopVideo runs first, so listeners get onRecordEnd before onRecordError.
		stopVideo();
		isRuning = false;
		if(mVideoRecoderListeners != null){
			for(VideoRecoderListener l : mVideoRecoderListeners){
				l.onRecordError(this, errorCode);
			}
		}
	}
	
	protected void onVideoEnd(){
		isRuning = false;
		mVideoStartTime = 0;
		mBytePool.clear();
		mAudioRecordWrapper.mBytePool.clear();
		if(mVideoRecoderListeners != null){
			for(VideoRecoderListener l : mVideoRecoderListeners){
				l.onRecordEnd(this);
			}
		}
	}

	@Override
	public XLocation getLocation() {
		// With no delegate provider set, the muxer is given a null location.
		if(mLocationProvider != null){
			return mLocationProvider.getLocation();
		}
		return null;
	}
	
	public void startAudioRecord(){
		mAudioRecordWrapper.startAudioRecord(this);
		mIsAudioRuning = true;
	}
	
	public void stopAudioRecord(){
		mAudioRecordWrapper.stopAudioRecord();
		mIsAudioRuning = false;
	}
	
	public boolean isAudioRuning(){
		return mIsAudioRuning;
	}

	@Override
	public void onReceiveAudioData(byte[] sampleBuffer, int len) {
		// Chunks from AudioRecordWrapper go through onAudio, so they are dropped while isRuning is
		// false.
		onAudio(sampleBuffer, len);
	}
}
