/*
 * Camera-service plugin that runs a video-back session: it wraps an engine built by the subclass,
 * keeps a VideoBackStatus code, and passes engine, HTTP and heartbeat callbacks on to the
 * service's plugins and to VideoBackListener2 listeners. onAttachService must run first, since it
 * creates the engine and registers this object with both the engine and the shared VideoBackHttp.
 * When the engine reports a start, a preview frame is saved as the cover and uploaded, and the
 * returned URL is sent to the HTTP open call with room id, video URL and location. The HTTP reply
 * moves the status from Opening to Runing or Http_Fail, a heartbeat timeout sets Http_TimeOut, and
 * a stop sets Closed.
 */
package com.garbenor.videolive.video.videoback;

import android.hardware.Camera;
import android.text.TextUtils;

import com.garbenor.camera.CameraFile;
import com.garbenor.camera.CameraOrientationManager;
import com.garbenor.camera.CameraService;
import com.garbenor.camera.CameraServicePlugin;
import com.garbenor.camera.XCamera;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.map.XLocation;
import com.garbenor.media.image.PreviewTakePicture;
import com.garbenor.util.XbLog;
import com.garbenor.waiqing.vediolive.LocateServicePlugin;
import com.garbenor.waiqing.vediolive.VideoLiveService;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoBackServicePlugin implements CameraServicePlugin<VideoLiveService>,
														CameraService.ServicePreviewCallBackPlugin,
														VideoBackListener,
														VideoBackEngine,
														VideoBackHttp.VideoBackHttpListener,
														VideoBackHttp.HeartBeatListener,
														LocateServicePlugin.LocationChangedServicePlugin{
	
	private final static String Tag = "VideoBackServicePlugin";
	protected VideoLiveService mCameraService;
	VideoBackEngine mVideoBackEngine;
	VideoBackHttp mVideoBackHttp;
	/**
	 * {@link VideoBackStatus}
	 */
	int mStatus;
	/**
	 * Created on the first VideoBackListener2 added and null until then, so every loop over it
	 * checks for null first.
	 */
	List<VideoBackListener2> mVideoBackListener2s;
	@Override
	public void onAttachService(VideoLiveService service) {
		XbLog.i(Tag, "onAttachService");
		mCameraService = service;
		mVideoBackEngine = onCreateVideoBackEngine();
		mVideoBackEngine.addVideoBackListener(this);
		mVideoBackHttp = VideoBackHttp.getInstance();
		mVideoBackHttp.setVideoBackHttpListener(this);
		mVideoBackHttp.setHeartBeatListener(this);
	}
	
	@Override
	public void onServiceDestory() {
		XbLog.i(Tag, "onServiceDestory");
		release();
		mVideoBackHttp.release();
		if(mPreviewTakePicture != null){
			mPreviewTakePicture.cancelTake();
		}
	}
	
	@Override
	public String getRoomId() {
		if(mVideoBackEngine != null){
			return mVideoBackEngine.getRoomId();
		}
		return null;
	}

	public VideoLiveService getCameraService(){
		return mCameraService;
	}
	
	@Override
	public String getVideoUrl() {
		if(mVideoBackEngine != null){
			return mVideoBackEngine.getVideoUrl();
		}
		return null;
	}
	
	public VideoBackEngine getVideoBackEngine(){
		return mVideoBackEngine;
	}
	
	@Override
	public boolean startVideoBack() {
		XbLog.i(Tag, "startVideoBack");
		int rotation = CameraOrientationManager.get().getRotation();
		mVideoBackEngine.setRotation(rotation);
		// Status becomes Opening before the engine starts, so onVideoHttp, which acts only in
		// Opening, will accept the open reply; on failure the old value comes back, e.g. Closed
		// (4) goes to Opening (1) and back to 4.
		int oldStatus = mStatus;
		mStatus = VideoBackStatus.Opening;
		if(!mVideoBackEngine.startVideoBack()){
			mStatus = oldStatus;
			return false;
		}
		return true;
	}

	@Override
	public boolean stopVideoBack() {
		XbLog.i(Tag, "stopVideoBack");
		// The HTTP session is closed and Closed set only when the engine confirms the stop;
		// otherwise both stay unchanged.
		if(mVideoBackEngine.stopVideoBack()){
			mVideoBackHttp.close();
			mStatus = VideoBackStatus.Closed;
			return true;
		}
		return false;
	}

	@Override
	public boolean isVideoBackOpening() {
		if(mVideoBackEngine != null){
			return mVideoBackEngine.isVideoBackOpening() 
					|| mStatus == VideoBackStatus.Opening;
		}
		return false;
	}

	@Override
	public boolean isVideoBackRuning() {
		if(mVideoBackEngine != null){
			// The opening phase counts as running, so a session waiting for its HTTP reply already
			// reports as running.
			return isVideoBackOpening() ||
					mVideoBackEngine.isVideoBackRuning() ||
					mStatus == VideoBackStatus.Runing;
		}
		return false;
	}
	
	@Override
	public int getStatus(){
		if(isVideoBackRuning()){
			return mStatus;
		}
		return mStatus;
	}

	@Override
	public long getStartTime() {
		if(mVideoBackEngine != null){
			return mVideoBackEngine.getStartTime();
		}
		return 0;
	}

	@Override
	public void addVideoBackListener(VideoBackListener listener) {
		if(mVideoBackEngine != null){
			mVideoBackEngine.addVideoBackListener(listener);
		}
		// VideoBackListener2 listeners are also kept here because the HTTP and heartbeat callbacks
		// come from this class, not the engine; adding one twice adds it twice.
		if(listener instanceof VideoBackListener2){
			if(mVideoBackListener2s == null){
				mVideoBackListener2s = new ArrayList<VideoBackListener2>();
			}
			mVideoBackListener2s.add((VideoBackListener2) listener);
		}
	}

	@Override
	public void removeVideoBackListener(VideoBackListener listener) {
		if(mVideoBackEngine != null){
			mVideoBackEngine.removeVideoBackListener(listener);
		}
		if(listener instanceof VideoBackListener2){
			if(mVideoBackListener2s != null){
				mVideoBackListener2s.remove(listener);
			}
		}
	}

	@Override
	public void release() {
		if(mVideoBackEngine != null){
			mVideoBackEngine.removeVideoBackListener(this);
			mVideoBackEngine.release();
			mVideoBackEngine = null;
		}
	}

	@Override
	public void setAudioEnable(boolean enable) {
		if(mVideoBackEngine != null){
			mVideoBackEngine.setAudioEnable(enable);
		}
	}

	@Override
	public void onVideoBackStart(final VideoBackEngine engine) {
		XbLog.i(Tag, "onVideoBackStart");
		// A stop before this callback skips the cover upload, and the check repeats after the
		// upload because a stop can come while it runs.
		if(mStatus == VideoBackStatus.Closed){
			return;
		}
		postVideoBackCover(new EventManager.OnEventListener() {
			
			@Override
			public void onEventRunEnd(Event event) {
				XbLog.i(Tag, "postVideoBackCover end");
				// Clearing the helper makes onPreviewFrame stop passing frames on; the next
				// postVideoBackCover creates a new one.
				mPreviewTakePicture = null;
				if(mStatus == VideoBackStatus.Closed){
					return;
				}
				String url = (String) event.getReturnParamAtIndex(0);
				mVideoBackHttp.open(getRoomId(), url, getVideoUrl(), mCameraService.getLocation());
			}
		});
		for(VideoBackListenerPlugin p:mCameraService.getPlugins(VideoBackListenerPlugin.class)){
			p.onVideoBackStart(engine);
		}
	}

	@Override
	public void onProgress(VideoBackEngine engine,String key, int progress) {
		
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are needed only while a cover capture is pending.
		if(mPreviewTakePicture != null){
			mPreviewTakePicture.onPreviewFrame(data, camera);
		}
	}

	PreviewTakePicture mPreviewTakePicture;
	public void postVideoBackCover(final EventManager.OnEventListener listener){
		XbLog.i(Tag, "postVideoBackCover");
		String path = CameraFile.generateCameraTempFilePath();
		if(mPreviewTakePicture == null){
			mPreviewTakePicture = new PreviewTakePicture();
		}
		// Cancelling first means only the latest request's picture, taken from the current
		// camera's preview frames, is posted with HTTP_PostFile, and the result goes to the given
		// listener.
		mPreviewTakePicture.cancelTake();
		mPreviewTakePicture.setCamera(XCamera.get().getCamera());
		mPreviewTakePicture.takePicture(path, new PreviewTakePicture.TakePictureCallBack() {
			
			@Override
			public void onTakeComplete(String path) {
				XbLog.i(Tag, "onTakeComplete");
				AndroidEventManager.getInstance().pushEventEx(EventCode.HTTP_PostFile, 
						listener, "3",path);
			}
		});
	}
	
	@Override
	public void onVideoBackEnd(VideoBackEngine engine) {
		XbLog.i(Tag, "onVideoBackEnd");
		for(VideoBackListenerPlugin p:mCameraService.getPlugins(VideoBackListenerPlugin.class)){
			p.onVideoBackEnd(engine);
		}
	}

	@Override
	public void onVideoBackError(VideoBackEngine engine, int error,String msg) {
		XbLog.i(Tag, "onVideoBackError");
		// Stops the session first, which marks it Closed if the engine agrees, and then tells the
		// plugins.
		stopVideoBack();
		for(VideoBackListenerPlugin p:mCameraService.getPlugins(VideoBackListenerPlugin.class)){
			p.onVideoBackError(engine, error,msg);
		}
	}

	@Override
	public void setRotation(int rotation) {
		if(mVideoBackEngine != null){
			mVideoBackEngine.setRotation(rotation);
		}
	}

	@Override
	public void onVideoHttp(int error,String msg) {
		// Replies are dropped unless a start is pending, so one arriving after a stop or timeout
		// does not change the status.
		if(mStatus == VideoBackStatus.Opening){
			onVideoBackHttp(error,msg);
		}
	}
	
	protected void onVideoBackHttp(int error,String msg){
		// Success needs error 0 and a non-empty msg; error 0 with an empty msg still gives
		// Http_Fail.
		mStatus = (error == 0 && !TextUtils.isEmpty(msg)) ? 
				VideoBackStatus.Runing : VideoBackStatus.Http_Fail;
		mCameraService.requestLocation();
		for(VideoBackListenerPlugin p:mCameraService.getPlugins(VideoBackListenerPlugin.class)){
			p.onVideoBackHttp(error,msg);
		}
		if(mVideoBackListener2s != null){
			for(VideoBackListener2 l2:mVideoBackListener2s){
				l2.onVideoBackHttp(this, error, msg);
			}
		}
	}

	@Override
	public void onHeartBeatTimeOut() {
		// Set whatever the current status is, then reported to plugins and VideoBackListener2
		// listeners.
		mStatus = VideoBackStatus.Http_TimeOut;
		for(VideoBackListenerPlugin p:mCameraService.getPlugins(VideoBackListenerPlugin.class)){
			p.onHeartBeatTimeOut(this);
		}
		if(mVideoBackListener2s != null){
			for(VideoBackListener2 l2:mVideoBackListener2s){
				l2.onHeartBeatTimeOut(this);
			}
		}
	}

	@Override
	public void clipVideo() {
		if(mVideoBackEngine != null){
			mVideoBackEngine.clipVideo();
		}
	}
	
	/**
	 * Called once from onAttachService, which uses the result at once, so it must not return null.
	 */
	protected abstract VideoBackEngine onCreateVideoBackEngine();

	@Override
	public void onLocationChanged(XLocation location) {
		// There is no status check here: every location change is passed to postEdit.
		mVideoBackHttp.postEdit(location);
	}
}
