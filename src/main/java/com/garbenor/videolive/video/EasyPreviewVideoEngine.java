/*
 * Records camera preview into files through an EasyVideoRecorder that startVideo creates anew each
 * time, setting its camera, rotation, path and audio listener before prepare sizes it from the
 * preview. Preview frames reach the recorder only while mIsRecording is set, while tracks and
 * encoded buffers are passed on whenever a recorder exists. Start, end and error are reported to
 * the registered VideoRecoderListeners, and clipVideo rolls over to the next numbered file without
 * those callbacks.
 */
package com.garbenor.videolive.video;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.garbenor.camera.video.FileNumber;
import com.garbenor.camera.video.VideoRecoderListener;
import com.garbenor.util.XbLog;
import com.garbenor.videolive.video.preview.VideoLiveUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EasyPreviewVideoEngine  implements EasyVideoEngine{

	public interface OnPerpareVideoListener{
		public void onPerpare(EasyPreviewVideoEngine easyPreviewVideoEngine);
	}
	
	public interface AudioStreamProvider {
		public void onAudio(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);
	}
	static final String tag = "EasyPreviewVideoEngine";
	
	String mRecordPath;
	EasyVideoRecorder mEasyVideoRecorder;
	Camera mCamera;
	int mRotation;
	boolean mIsRecording;
	List<VideoRecoderListener> mVideoRecoderListeners;
	FileNumber mVideoFileNumber;
	
	Context mContext;
	EasyVideoRecorder.VideoAudioListener mVideoAudioListener;
	boolean mUseAudio = true;
	/**
	 * Set only inside clipVideo; while true, onVideoStart and onVideoEnd skip listeners and keep
	 * mVideoFileNumber.
	 */
	boolean mCliping;
	OnPerpareVideoListener mOnPerpareVideoListener;
	
	public EasyPreviewVideoEngine(Context context,boolean useAudio) {
		mContext = context;
		mUseAudio = useAudio;
	}
	/**
	 * Needs a prior startVideo, which built mVideoFileNumber; stops the current file and starts
	 * the next path from it, and the finally block clears mCliping even on an exception.
	 */
	@Override
	public synchronized boolean clipVideo(){
		if (mVideoFileNumber == null){
			return false;
		}
		mCliping = true;
		try {
			if (isVideoRecording()){
				stopVideo();
			}
			return startVideo(mVideoFileNumber.nextFilePath());
		} finally {
			mCliping = false;
		}
	}

	public EasyPreviewVideoEngine setVideoAudioListener(
			EasyVideoRecorder.VideoAudioListener videoAudioListener) {
		mVideoAudioListener = videoAudioListener;
		return this;
	}
	
	/**
	 * Stops only if recording, so an idle engine reports no error.
	 */
	public void destoryVideo(){
		if (isVideoRecording()){
			stopVideo();
		}
	}
	
	public EasyPreviewVideoEngine setOnPerpareVideoListener(
			OnPerpareVideoListener onPerpareVideoListener) {
		mOnPerpareVideoListener = onPerpareVideoListener;
		return this;
	}

	@Override
	public long getVideoStartTime(){
		return 0l;
	}
	
	@Override
	public void setRotation(int rotation) {
		this.mRotation = rotation;
	}
	
	public boolean canStop(){
		return true;
	}
	
	@Override
	public boolean stopVideo(){
		if (canStop()){
			try {
				// Cleared before stopRecord so onPreviewFrame stops feeding frames; with no
				// recorder yet, the exception is caught and reported as error 0.
				mIsRecording = false;
				mEasyVideoRecorder.stopRecord();
				String path = getVideoFile();
				if (!TextUtils.isEmpty(path)){
					File file = new File(path);
					// A zero-length file is deleted, so only a file with data is broadcast for
					// scanning.
					cleanupEmptyFile(file);
					if ( file.exists() ) {
						VideoLiveUtil.sendBroadcastScan(mContext, file);
					}
				}
				onVideoEnd(path);
				return true;
			} catch (Exception e) {
				onVideoError(0);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Requires mCamera and a recorder, as set up by startVideo; the prepare listener runs after
	 * the resolution is set.
	 */
	public void prepare(){
		boolean swappedDimensions = false;
		// Rotations of 90 or 270 swap width and height, e.g. a 1280x720 preview at 90 gives
		// updateResolution(720, 1280).
		switch (mRotation) {
		case 90:
		case 270:
			swappedDimensions = true;
			break;
		}
		
		Camera.Size sz_p = mCamera.getParameters().getPreviewSize();
		if (!swappedDimensions){
			mEasyVideoRecorder.updateResolution(sz_p.width, sz_p.height);
		}else{
			mEasyVideoRecorder.updateResolution(sz_p.height, sz_p.width);
		}
		
		if (mOnPerpareVideoListener != null){
			mOnPerpareVideoListener.onPerpare(this);
		}
		
		XbLog.i(tag, "previewSize:width:"+sz_p.width+",height:"+sz_p.height);
	}
	
	protected void onVideoStart(){
		if (mCliping){
			return;
		}
		mRecordPath = getVideoFile();
		// mVideoFileNumber, built from this path, supplies the next paths used by clipVideo.
		mVideoFileNumber = new FileNumber(mRecordPath);
		if (mVideoRecoderListeners != null){
			for (VideoRecoderListener listener : mVideoRecoderListeners) {
				listener.onRecordStart(this);
			}
		}
	}
	protected void onVideoEnd(String path){
		if (mCliping){
			return;
		}
		if (mVideoRecoderListeners != null){
			for (VideoRecoderListener listener : mVideoRecoderListeners) {
				listener.onRecordEnd(this);
			}
		}
	}
	
	protected void onVideoError(int what){
		if (mVideoRecoderListeners != null){
			for (VideoRecoderListener listener : mVideoRecoderListeners) {
				listener.onRecordError(this, what);
			}
		}
	}
	
	private void cleanupEmptyFile(final File file) {
        if (file.exists() && file.length() == 0) deleteVideoFile(file.getAbsolutePath());
    }
	private void deleteVideoFile(final String fileName) {
        new File(fileName).delete();
    }
	
	@Override
	public void addTrack(MediaFormat format,boolean isAudio){
		if (mEasyVideoRecorder != null){
			mEasyVideoRecorder.addTrack(format, isAudio);
		}
	}
	
	@Override
	public void recordBuffer(ByteBuffer encodedData,MediaCodec.BufferInfo bufferInfo,boolean isAudio){
		if (mEasyVideoRecorder != null){
			mEasyVideoRecorder.recordBuffer(encodedData,bufferInfo,isAudio);
		}
	}
	
	
	@Override
	public boolean startVideo(String videoPath) {
		mEasyVideoRecorder = new EasyVideoRecorder();
		mEasyVideoRecorder.setCamera(mCamera);
		mEasyVideoRecorder.setRotation(mRotation);
		mEasyVideoRecorder.setRecordPath(mRecordPath = videoPath);
		mEasyVideoRecorder.setVideoAudioListener(mVideoAudioListener);
		// Only IOException is caught: it clears mIsRecording, reports error 0 and returns false;
		// mIsRecording becomes true only after startRecord returns.
		try {
			prepare();
			mEasyVideoRecorder.startRecord(mUseAudio);
			mIsRecording = true;
			onVideoStart();
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			mIsRecording = false;
			onVideoError(0);
			return false;
		}
	}
	
	
	@Override
	public boolean isVideoRecording() {
		return mIsRecording;
	}
	
	@Override
	public void setCamera(Camera camera){
		mCamera = camera;
	
	}
	
	@Override
	public String getVideoFile() {
		// Prefers the current recorder's path; before any start it falls back to mRecordPath.
		if (mEasyVideoRecorder != null){
			return mEasyVideoRecorder.getRecordPath();
		}
		
		return mRecordPath;
	}
	
	@Override
	public void addVideoRecoderListener(VideoRecoderListener listener){
		// Created on first add; the same listener added twice is notified twice.
		if (mVideoRecoderListeners == null){
			mVideoRecoderListeners = new ArrayList<VideoRecoderListener>();
		}
		mVideoRecoderListeners.add(listener);
	}
	@Override
	public void removeVideoRecoderListener(VideoRecoderListener listener){
		if (mVideoRecoderListeners != null){
			mVideoRecoderListeners.remove(listener);
		}
	}
	
	@Override
	public void release(){
		// Only empties the listener list; recording state and the recorder are left as they are.
		if (mVideoRecoderListeners != null){
			mVideoRecoderListeners.clear();
		}
	}
	
	@Override
	public void onPreviewFrame(int flag,byte[] data){
		if (isVideoRecording()){
			mEasyVideoRecorder.onPreviewFrame(flag, data);
		}
	}
	
	
}
