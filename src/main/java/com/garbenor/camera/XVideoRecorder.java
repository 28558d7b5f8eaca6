package com.garbenor.camera;

import android.app.Activity;

import com.garbenor.camera.video.VideoEngine;
import com.garbenor.camera.video.VideoRecoderListener;
import com.garbenor.camera.video.VideoRecorder;

import java.util.ArrayList;
import java.util.List;

/**
 * The MediaRecorder recorder of a camera screen: VideoRecorder under the names the screen's
 * plugins use, with listeners that get this recorder.
 */
public class XVideoRecorder extends VideoRecorder implements VideoRecoderListener{
	
	public interface OnVideoRecoderListener{
		public void onRecordStart(XVideoRecorder recorder);
		public void onRecordEnd(XVideoRecorder recorder);
		/**
		 * what 0: the recording could not start; 1: the file or the recorder could not be prepared
		 */
		public void onRecordError(XVideoRecorder recorder, int what);
	}
	
	List<OnVideoRecoderListener> mOnVideoRecoderListeners = new ArrayList<OnVideoRecoderListener>();

	public XVideoRecorder(Activity activity) {
		super(activity);
		addVideoRecoderListener(this);
	}
	
	public void addOnVideoRecoderListener(OnVideoRecoderListener l){
		mOnVideoRecoderListeners.add(l);
	}
	
	public void removeVideoRecoderListener(OnVideoRecoderListener l){
		mOnVideoRecoderListeners.remove(l);
	}
	
	public void setOrientationHint(int degrees){
		setRotation(degrees);
	}
	
	/**
	 * Records into a new file of VideoRecorder's folder.
	 */
	public boolean startRecord(){
		return startVideo();
	}
	
	public boolean startRecord(String filePath){
		return startVideo(filePath);
	}
	
	public boolean stopRecord(){
		return stopVideo();
	}
	
	public boolean isRecoding(){
		return isVideoRecording();
	}

	@Override
	public void onRecordStart(VideoEngine engine) {
		for(OnVideoRecoderListener l : new ArrayList<OnVideoRecoderListener>(mOnVideoRecoderListeners)){
			l.onRecordStart(this);
		}
	}

	@Override
	public void onRecordEnd(VideoEngine engine) {
		for(OnVideoRecoderListener l : new ArrayList<OnVideoRecoderListener>(mOnVideoRecoderListeners)){
			l.onRecordEnd(this);
		}
	}

	@Override
	public void onRecordError(VideoEngine engine, int errorCode) {
		for(OnVideoRecoderListener l : new ArrayList<OnVideoRecoderListener>(mOnVideoRecoderListeners)){
			l.onRecordError(this, errorCode);
		}
	}
}
