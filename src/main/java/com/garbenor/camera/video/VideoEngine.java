package com.garbenor.camera.video;

import android.hardware.Camera;

import com.garbenor.camera.CameraBasePlugin;

/**
 * A recorder that writes what the camera sees to a file. It is a CameraBasePlugin, so a
 * CameraService can hold it and find it by type.
 */
public interface VideoEngine extends CameraBasePlugin{

	/**
	 * @return true when the recording has started
	 */
	public boolean startVideo(String filePath);
	
	/**
	 * @return true when a running recording was stopped
	 */
	public boolean stopVideo();
	
	/**
	 * Ends the current file and goes on recording into the next one.
	 */
	public boolean clipVideo();
	
	public boolean isVideoRecording();
	
	public long getVideoStartTime();
	
	public String getVideoFile();
	
	public void setRotation(int degrees);
	
	public void setCamera(Camera camera);
	
	public void addVideoRecoderListener(VideoRecoderListener l);
	
	public void removeVideoRecoderListener(VideoRecoderListener l);
	
	public void release();
}
