/*
 * Writes encoded audio and video into a VideoMuxer, which produces the record file, and tells
 * registered VideoRecoderListeners when recording starts, ends or fails. startVideo creates the
 * muxer for a path and sets its orientation from getRotation, then calls the inherited start. From
 * then on, codec format callbacks add tracks and frame callbacks pump samples, each only while a
 * muxer exists. stopVideo releases the muxer only when the inherited stop reports success. A
 * recorder error is handled on the main thread by a toast followed by stopVideo.
 */
package com.garbenor.camera.preview;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.garbenor.camera.video.VideoEngine;
import com.garbenor.camera.video.VideoRecoderListener;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.media.Recorder;
import com.garbenor.media.video.VideoFrame;
import com.garbenor.media.video.VideoMuxer;
import com.garbenor.meida.utils.MediaLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PreviewVideoEngine extends PreviewVideo implements VideoEngine{

	final static String Tag = "PreviewVideoEngine";
	
	VideoMuxer mVideoMuxer;
	
	/**
	 * Created lazily by the first addVideoRecoderListener; null means no listeners, and every
	 * notify method checks for that before looping.
	 */
	List<VideoRecoderListener> mVideoRecoderListeners;
	/**
	 * Uptime in milliseconds set by onVideoStart and read by canStop and getVideoStartTime; it
	 * stays zero until the first successful start.
	 */
	long mStartTime;
	
	public PreviewVideoEngine(Context context) {
		super(context);
	}
	
	@Override
	public void setCamera(Camera camera) {
		
	}
	
	@Override
	public void release() {
		super.release();
		if(mVideoMuxer != null){
			mVideoMuxer.release();
		}
	}
	
	@Override
	public void onAudioCodecFrame(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
		MediaLog.d(Tag, "onAudioCodecFrame");
		if(mVideoMuxer != null){
			// The flag is false here and true in onVideoCodecFrame, so the muxer receives audio
			// and video samples under different flags.
			mVideoMuxer.pumpStream(byteBuffer, bufferInfo, false);
		}
	}

	@Override
	public void onAudioCodecFormatChanged(MediaFormat format) {
		MediaLog.d(Tag, "onAudioCodecFormatChanged");
		if(mVideoMuxer != null){
			// Same flag convention as pumpStream: false for the audio track, true for the video
			// track.
			mVideoMuxer.addTrack(format, false);
		}
	}
	
	@Override
	public void onVideoCodecFrame(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
		MediaLog.d(Tag, "onVideoCodecFrame");
		if(mVideoMuxer != null){
			mVideoMuxer.pumpStream(byteBuffer, bufferInfo, true);
		}
	}

	@Override
	public void onVideoCodecFormatChanged(MediaFormat format) {
		MediaLog.d(Tag, "onVideoCodecFormatChanged");
		if(mVideoMuxer != null){
			mVideoMuxer.addTrack(format, true);
		}
	}
	
	@Override
	public void onVideoFrame(VideoFrame frame) {
	}

	@Override
	public boolean startVideo(String filepath) {
		try {
			MediaLog.i(Tag, "startVideo");
			// The muxer is created before start() because every codec callback drops its output
			// while mVideoMuxer is null.
			mVideoMuxer = new VideoMuxer(filepath);
			mVideoMuxer.setOrientationHint(getRotation());
			start();
			onVideoStart();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			MediaLog.i(Tag, "start io exception:"+e.getMessage());
			release();
			onVideoError(1, "start io exception");
		}
		return false;
	}

	@Override
	public boolean stopVideo() {
		// The muxer is released and listeners are told only when the inherited stop returns true;
		// otherwise nothing changes and false is returned.
		if(stop()){
			MediaLog.i(Tag, "stopVideo");
			mVideoMuxer.release();
			onVideoEnd();
			return true;
		}
		return false;
	}
	
	public boolean canStop() {
		// True once more than 1000 ms of uptime have passed since onVideoStart: started at 5000,
		// it is false at 6000 and true at 6001.
		return SystemClock.uptimeMillis() - mStartTime > 1000;
	}
	
	@Override
	public boolean clipVideo() {
		if(mVideoMuxer != null){
			MediaLog.i(Tag, "clipVideo");
			// Splitting is left to the muxer; with no muxer yet, false is returned.
			mVideoMuxer.stopAndRestart();
			return true;
		}
		return false;
	}
	
	@Override
	public long getVideoStartTime() {
		return mStartTime;
	}
	
	@Override
	public String getVideoFile() {
		if(mVideoMuxer != null){
			// Null before the first startVideo; after that, whatever file the muxer reports.
			return mVideoMuxer.getRecordFile();
		}
		return null;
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
	
	protected void onVideoStart(){
		// The timestamp is taken before listeners run, so they can already read it through
		// getVideoStartTime.
		mStartTime = SystemClock.uptimeMillis();
		if(mVideoRecoderListeners != null){
			for(VideoRecoderListener l : mVideoRecoderListeners){
				l.onRecordStart(this);
			}
		}
	}
	
	protected void onVideoEnd(){
		if(mVideoRecoderListeners != null){
			for(VideoRecoderListener l : mVideoRecoderListeners){
				l.onRecordEnd(this);
			}
		}
	}
	
	protected void onVideoError(int error,String msg){
		if(mVideoRecoderListeners != null){
			for(VideoRecoderListener l : mVideoRecoderListeners){
				// Listeners receive only the numeric error code.
				l.onRecordError(this, error);
			}
		}
	}
	
	@Override
	public void onRecoderError(Recorder recorder, int error,String message) {
		super.onRecoderError(recorder, error,message);
		// Posting makes the toast and stopVideo run on the main thread, whichever thread reported
		// the error.
		XApplication.getMainThreadHandler().post(new Runnable() {
			
			@Override
			public void run() {
				ToastManager.getInstance().show("recoder error");
				stopVideo();
			}
		});
	}
}
