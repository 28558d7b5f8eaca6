/*
 * Encodes preview frames and audio with separate VideoCodec and AudioCodec2 instances that both
 * write into one EasyMuxer. startVideo creates the muxer for the path, starts the video codec at
 * the camera's current preview size and then the audio codec, and notifies listeners. Frames and
 * audio are passed on only while the matching codec field is non-null, so input before start or
 * after stop is dropped. stopVideo makes both codecs exit, releases the muxer and notifies
 * listeners. setCamera must come before startVideo, because the video codec reads its size from
 * that camera.
 */
package com.garbenor.videolive.video.preview;

import android.content.Context;
import android.hardware.Camera;

import com.garbenor.camera.video.VideoRecoderListener;
import com.garbenor.videolive.audio.AudioCodec2;
import com.garbenor.videolive.video.VideoCodec;
import com.garbenor.videolive.video.codec.EasyMuxer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PreviewVideoRecoder2 implements PreviewVideoEngine{
	
	AudioCodec2 mAudioCodec;
	VideoCodec mVideoCodec;
	EasyMuxer mEasyMuxer;
	boolean isRuning;
	int mRotation = 90;
	
	Context mContext;
	Camera mCamera;
	
	List<VideoRecoderListener> mVideoRecoderListeners;
	
	public PreviewVideoRecoder2(Context context){
		mContext = context;
	}

	@Override
	public boolean startVideo(String videoPath){
		try
		{
			mEasyMuxer = new EasyMuxer(videoPath,900000L);
			startVideoCodec();
			startAudioCodec();
			onVideoStart();
			return true;
		}catch(IOException e){
			e.printStackTrace();
			onVideoError(0,"io exception check file");
			return false;
		}
	}

	@Override
	public boolean stopVideo() {
		stopVideoCodec();
		stopAudioCodec();
		// Both codecs are told to exit before the muxer they write into is released.
		releaseMuxer();
		onVideoEnd();
		return true;
	}

	/**
	 * Returns null if no recording was ever started; the muxer reference is kept after release, so
	 * getVideoFile still answers.
	 */
	public File releaseMuxer() {
		if (mEasyMuxer != null) {
			mEasyMuxer.release();
			return mEasyMuxer.getRecordFile();
		}
		return null;
	}
	
	@Override
    public boolean isVideoRecording(){
		return isRuning;
	}

	@Override
	public long getVideoStartTime() {
		// Needs an earlier startVideo, because mEasyMuxer is assigned only there.
		return mEasyMuxer.getStartTime();
	}

	@Override
	public void setRotation(int rotation) {
		mRotation = rotation;
	}
	
	@Override
    public String getVideoFile(){
        return mEasyMuxer.getRecordFilePath();
    }

	@Override
	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	public void startVideoCodec(){
		Camera.Size previewSize =  mCamera.getParameters().getPreviewSize();
		mVideoCodec = new VideoCodec(previewSize.width, previewSize.height);
		// Rotation (90 by default) is fixed when the codec is built, so setRotation during a
		// recording affects only the next one.
		mVideoCodec.setRotation(mRotation);
		mVideoCodec.setMuxer(mEasyMuxer);
		mVideoCodec.start();
	}
	
	public void stopVideoCodec(){
		if(mVideoCodec != null){
			mVideoCodec.exit();
			mVideoCodec = null;
		}
	}
	
	public void startAudioCodec(){
		mAudioCodec = new AudioCodec2();
		mAudioCodec.setMuxer(mEasyMuxer);
		mAudioCodec.start();
	}
	
	public void stopAudioCodec(){
		if(mAudioCodec != null){
			mAudioCodec.exit();
			mAudioCodec = null;
		}
	}
	
	@Override
	public void onPreviewFrame(byte[] data, int cameraId, int format) {
	    if(mVideoCodec != null){
	        mVideoCodec.addVideo(data, cameraId,format);
	    }
	}

	@Override
	public void onAudio(byte[] audioData,int length) {
		if(mAudioCodec != null){
			mAudioCodec.addAudio(audioData, length);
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
		if(mVideoRecoderListeners != null){
			mVideoRecoderListeners.clear();
		}
	}
	
	protected void onVideoStart(){
		isRuning = true;
		if(mVideoRecoderListeners != null){
			for(VideoRecoderListener l : mVideoRecoderListeners){
				l.onRecordStart(this);
			}
		}
	}
	
	protected void onVideoError(int errorCode,String errorStr){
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
		if(mVideoRecoderListeners != null){
			for(VideoRecoderListener l : mVideoRecoderListeners){
				l.onRecordEnd(this);
			}
		}
	}

}
