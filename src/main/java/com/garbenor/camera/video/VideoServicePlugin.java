/*
 * Adapts VideoRecorder to the camera service's plugin model. onAttachService creates the recorder
 * for the service and registers this plugin as its listener, and camera open and close callbacks
 * hand the camera on. Each record start, end or error is re-broadcast to every
 * VideoRecoderListenerPlugin the service holds. A shutdown broadcast, camera close or service
 * destroy first stops any running recording. After release the recorder is null and the
 * null-checked calls do nothing.
 */
package com.garbenor.camera.video;

import android.content.Intent;
import android.hardware.Camera;

import com.garbenor.camera.CameraService;
import com.garbenor.camera.CameraServicePlugin;

import java.util.Collection;

public class VideoServicePlugin implements CameraServicePlugin<CameraService>
		,CameraService.OnBroadcastReceiverPlugin
		,CameraService.CameraListenerPlugin
		,VideoEngine
		,VideoRecoderListener{
		
		
		VideoRecorder mVideoRecorder;
		OnPrepareListener mOnPrepareListener;
		CameraService mCameraService;
		
		/**
		 * Must run before other calls, since the recorder and the service reference are created
		 * only here.
		 */
		public void onAttachService(CameraService service){
			
			mCameraService = service;
			mVideoRecorder=new VideoRecorder(service); 
			mVideoRecorder.addVideoRecoderListener(this);
		}
		
		public VideoRecorder getVideoRecorder(){
			return this.mVideoRecorder;
		}
		
		/**
		 * Stops a running recording normally, keeping its file.
		 */
		protected void onExceptionExit(){
			if(isVideoRecording()){
				stopVideo();
			}
			
		}

		@Override
		public void onServiceDestory() {
			onExceptionExit();
			this.release(); 
		}

		@Override
		public boolean clipVideo() {
			if(mVideoRecorder!=null){
				return  mVideoRecorder.clipVideo();
			}
			return false;
		}

		@Override
		public boolean startVideo(String filepath) {
			// This plugin-level listener runs before the recorder is configured, unlike
			// VideoRecorder's own OnPrepareListener, which runs just before MediaRecorder.prepare.
			if(mOnPrepareListener!=null)mOnPrepareListener.onPrepare(this);
			return  mVideoRecorder.startVideo(filepath);
		}

		@Override
		public boolean stopVideo() {
			return  mVideoRecorder.stopVideo();
		}

		@Override
		public boolean isVideoRecording() {
			if(mVideoRecorder!=null){
				return  mVideoRecorder.isVideoRecording();
			}
			return false;
		}

		@Override
		public long getVideoStartTime() {
			if(mVideoRecorder!=null){
				return  mVideoRecorder.getVideoStartTime();
			}
			return 0L;
		}

		@Override
		public void onBroadcastReceive(final CameraService service, Intent intent) {
			 if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
				  onExceptionExit();
			 }
		}

		@Override
		public void onCameraOpend(final Camera camera) {
			if(mVideoRecorder!=null){
				mVideoRecorder.setCamera(camera);
			}
		}

		@Override
		public void onCameraClosed() {
			// Recording stops before the camera reference is dropped, because the recorder still
			// uses that camera.
			onExceptionExit();
			if(mVideoRecorder!=null){
				mVideoRecorder.setCamera(null);
			}
		}

		@Override
		public void setRotation(int orientation) {
			if(mVideoRecorder!=null){
				mVideoRecorder.setRotation(orientation);
			}
			
		}
		@Override
		public String getVideoFile() {
			if(mVideoRecorder!=null){
				return mVideoRecorder.getVideoFile();
			}
			return null;
		}
		@Override
		public void addVideoRecoderListener(VideoRecoderListener l) {
			if(mVideoRecorder!=null){
				mVideoRecorder.addVideoRecoderListener(l);	
			}
			
		}
		@Override
		public void removeVideoRecoderListener(VideoRecoderListener l) {
			if(mVideoRecorder!=null){
				mVideoRecorder.removeVideoRecoderListener(l);
			}
		}

		@Override
		public void setCamera(Camera camera) {
			if(mVideoRecorder!=null){
				mVideoRecorder.setCamera(camera);
			}
		}

		@Override
		public void release() {
			if(mVideoRecorder!=null){
				mVideoRecorder.removeVideoRecoderListener(this);
				mVideoRecorder.release();
				mVideoRecorder=null;
			}
		}

		@Override
		public void onRecordStart(VideoEngine engine) {
			// The engine passed on is the VideoRecorder that raised the event, not this plugin.
			Collection<VideoRecoderListenerPlugin> plugins = mCameraService.getPlugins(VideoRecoderListenerPlugin.class);
			for(VideoRecoderListenerPlugin listener:plugins){
				listener.onRecordStart(engine);
			}
			
		}

		@Override
		public void onRecordEnd(VideoEngine engine) {
			Collection<VideoRecoderListenerPlugin> plugins = mCameraService.getPlugins(VideoRecoderListenerPlugin.class);
			for(VideoRecoderListenerPlugin listener:plugins){
				listener.onRecordEnd(engine);
			}
			
		}

		@Override
		public void onRecordError(VideoEngine engine, int nError) {
			Collection<VideoRecoderListenerPlugin> plugins = mCameraService.getPlugins(VideoRecoderListenerPlugin.class);
			for(VideoRecoderListenerPlugin listener:plugins){
				listener.onRecordError(engine,nError);
			}
			
		}
		public VideoServicePlugin setOnPrepareListener(OnPrepareListener l){
			mOnPrepareListener=l;
			return this;
		}
		
		public interface OnPrepareListener{
			abstract void onPrepare(VideoServicePlugin plugin);
		}
		
		
		 
}
