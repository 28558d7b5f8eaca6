/*
 * Connects the camera service to a recorder that builds video from preview frames and audio.
 * onAttachService creates the recorder, gives it the service as location provider and registers
 * this plugin as its listener. release undoes those links. Camera open and close pass the Camera
 * to the recorder, and frames and audio are forwarded only while recording. The recorder's start,
 * end and error callbacks are passed on to each VideoRecoderListenerPlugin the service holds.
 * startVideo and stopVideo also switch XCamera's preview callback on and off, and they need
 * onAttachService to have run first because they do not null-check the recorder.
 */
package com.garbenor.videolive.video.preview;

import android.content.Intent;
import android.hardware.Camera;

import com.garbenor.camera.CameraService;
import com.garbenor.camera.CameraServicePlugin;
import com.garbenor.camera.XCamera;
import com.garbenor.camera.video.VideoEngine;
import com.garbenor.camera.video.VideoRecoderListener;
import com.garbenor.camera.video.VideoRecoderListenerPlugin;
import com.garbenor.waiqing.vediolive.VideoLiveService;

import java.util.Iterator;

public class PreviewVideoServicePlugin implements CameraServicePlugin<VideoLiveService>,
		CameraService.OnBroadcastReceiverPlugin,CameraService.CameraListenerPlugin,
		PreviewVideoEngine,VideoRecoderListener,CameraService.ServicePreviewCallBackPlugin{
	
	/**
	 * Stays null until onAttachService runs; most methods here check for null and fall back to
	 * false, 0 or null.
	 */
	PreviewVideoRecoder3 mPreviewVideoRecoder;
	VideoLiveService mCameraService;

	@Override
	public void onAttachService(VideoLiveService service) {
		mCameraService = service;
		mPreviewVideoRecoder = new PreviewVideoRecoder3(service);
        mPreviewVideoRecoder.setLocationProvider(service);
		// The recorder's callbacks land in this plugin, which passes them on to the service's
		// plugins in onRecordStart, onRecordEnd and onRecordError.
		mPreviewVideoRecoder.addVideoRecoderListener(this);
	}
	
	public PreviewVideoRecoder3 getVideoRecorder() {
		return mPreviewVideoRecoder;
	}
	
	/**
	 * Stops a running recording; called on service destroy, on shutdown broadcast and on camera
	 * close.
	 */
	protected void onExceptionExit() {
    	if(isVideoRecording()) {
    		stopVideo();
    	}
    }

	@Override
	public void onServiceDestory() {
		// Recording is stopped before release so the recorder is not released while recording.
		onExceptionExit();
		release();
	}

	@Override
	public boolean clipVideo() {
		return mPreviewVideoRecoder!=null?mPreviewVideoRecoder.clipVideo():false;
	}

	public boolean startVideo(String videoName,boolean hasAudio) {
		// The preview callback is enabled before the recorder starts.
		XCamera.get().startPreviewCallback();
		return mPreviewVideoRecoder.startVideo(videoName,hasAudio);
	}

	@Override
	public boolean startVideo(String videoName) {
		// The one-argument form always records with audio.
		return startVideo(videoName, true);
	}

	@Override
	public boolean stopVideo() {
		// Preview frames are stopped before the recorder itself is stopped.
		XCamera.get().stopPreviewCallBack();
		return mPreviewVideoRecoder.stopVideo();
	}

	@Override
	public boolean isVideoRecording() {
		return mPreviewVideoRecoder!=null?mPreviewVideoRecoder.isVideoRecording():false;
	}

	@Override
	public long getVideoStartTime() {
		return mPreviewVideoRecoder!=null?mPreviewVideoRecoder.getVideoStartTime():0;
	}

	@Override
	public void onBroadcastReceive(CameraService service, Intent intent) {
		// Only the device shutdown action is handled; other intents are ignored.
		if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            onExceptionExit();
        }
	}

	@Override
	public void onCameraOpend(Camera camera) {
		setCamera(camera);
	}

	@Override
	public void onCameraClosed() {
		// Recording is stopped before the camera is detached from the recorder.
		onExceptionExit();
		if(mPreviewVideoRecoder!=null)
			mPreviewVideoRecoder.setCamera(null);
	}

	@Override
	public void setRotation(int rotation) {
		if(mPreviewVideoRecoder!=null)
			mPreviewVideoRecoder.setRotation(rotation);
	}

	@Override
	public String getVideoFile() {
		return mPreviewVideoRecoder!=null?mPreviewVideoRecoder.getVideoFile():null;
	}

	@Override
	public void addVideoRecoderListener(VideoRecoderListener listener) {
		if(mPreviewVideoRecoder!=null)
			mPreviewVideoRecoder.addVideoRecoderListener(listener);
	}

	@Override
	public void removeVideoRecoderListener(VideoRecoderListener listener) {
		if(mPreviewVideoRecoder!=null)
			mPreviewVideoRecoder.removeVideoRecoderListener(listener);
	}

	@Override
	public void setCamera(Camera camera) {
		if(mPreviewVideoRecoder!=null)
			mPreviewVideoRecoder.setCamera(camera);
	}

	@Override
	public void onRecordStart(VideoEngine engine) {
		// Takes the plugin list from the service on each call, so plugins added or removed later
		// are picked up.
		for (Iterator iterator = mCameraService.getPlugins(VideoRecoderListenerPlugin.class).iterator(); iterator.hasNext();) {
        	VideoRecoderListenerPlugin plugin = (VideoRecoderListenerPlugin) iterator.next();
        	plugin.onRecordStart(engine);
        }
	}

	@Override
	public void onRecordEnd(VideoEngine engine) {
		for (Iterator iterator = mCameraService.getPlugins(VideoRecoderListenerPlugin.class).iterator(); iterator.hasNext();) {
        	VideoRecoderListenerPlugin plugin = (VideoRecoderListenerPlugin) iterator.next();
        	plugin.onRecordEnd(engine);
        }
	}

	@Override
	public void onRecordError(VideoEngine engine,int errorCode) {
		for (Iterator iterator = mCameraService.getPlugins(VideoRecoderListenerPlugin.class).iterator(); iterator.hasNext();) {
        	VideoRecoderListenerPlugin plugin = (VideoRecoderListenerPlugin) iterator.next();
        	plugin.onRecordError(engine,errorCode);
        }
	}

	@Override
	public void release() {
		if(mPreviewVideoRecoder!=null){
            // Clears the location provider and this listener, both set in onAttachService, before
            // releasing the recorder.
            mPreviewVideoRecoder.setLocationProvider(null);
			mPreviewVideoRecoder.removeVideoRecoderListener(this);
			mPreviewVideoRecoder.release();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, int previewType,int rotation) {
		// Frames that arrive outside a recording are dropped; isVideoRecording is also false when
		// there is no recorder.
		if(isVideoRecording())
			mPreviewVideoRecoder.onPreviewFrame(data, previewType,rotation);
	}

	@Override
	public void onAudio(byte[] data, int length) {
		if(isVideoRecording())
			mPreviewVideoRecoder.onAudio(data, length);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Adapts the Camera callback: the format comes from XCamera's current parameters, and
		// XCamera's camera id is passed in the rotation parameter.
		onPreviewFrame(data, XCamera.get().getParameters().getPreviewFormat(),XCamera.getCameraId());
	}
}
