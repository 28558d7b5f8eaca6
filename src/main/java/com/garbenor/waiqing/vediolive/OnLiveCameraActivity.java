/*
 * Hosts the live-camera screen: it registers a set of activity plugins at creation, holds the
 * bound VideoLiveService, and forwards recording, back-streaming and picture requests to
 * VideoLiveManager or XPreviewTakePicture, answering false when those are null. Camera close is
 * deferred on the main-thread handler by mCloseDelayTime so a resume inside that window cancels
 * it, and mIsKeepCameraAlive blocks service stop and surface detach while set. Location is
 * requested on demand and re-requested every three minutes until cancelLocation, cached in
 * location and, during local recording with watermarking on, written into the camera parameters.
 * Storage changes toggle the picture and video buttons.
 */
package com.garbenor.waiqing.vediolive;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.garbenor.camera.CameraService;
import com.garbenor.camera.CameraServiceActivity;
import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.RotateImageView;
import com.garbenor.camera.RotateView;
import com.garbenor.camera.XCamera;
import com.garbenor.camera.ui.ExSurfaceView;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.map.MapException;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.update.CheckUpdate;
import com.garbenor.util.XbLog;
import com.garbenor.vediolive.InfraredLamp.InfraredLamp;
import com.garbenor.video.R;
import com.garbenor.videolive.BroadcastActivityPlugin;
import com.garbenor.videolive.InfraredHelper;
import com.garbenor.videolive.OneKeyActivityPlugin;
import com.garbenor.videolive.PowerManagerActivityPlugin;
import com.garbenor.videolive.SettingsActivityPlugin;
import com.garbenor.videolive.ThumbActivityPlugin;
import com.garbenor.videolive.VideoLiveTopView;
import com.garbenor.videolive.X1App;
import com.garbenor.videolive.picture.XPicturePlugin;
import com.garbenor.videolive.settings.VideoLiveSettings;
import com.garbenor.videolive.utils.XUtils;
import com.garbenor.videolive.video.OnVideoListenerPlugin;
import com.garbenor.videolive.video.StorageManager;
import com.garbenor.videolive.video.StoragePlugin;
import com.garbenor.videolive.video.VideoLiveManager;
import com.garbenor.videolive.video.preview.XPreviewTakePicture;

import java.util.Iterator;

public class OnLiveCameraActivity extends CameraServiceActivity
		implements LocationProvider, XLocationManager.OnGetLocationListener2, StoragePlugin.OnStorageChangedPlugin,
		XPreviewTakePicture.OnTakePictureListener, OnVideoListenerPlugin{

	final static String tag = "OnLiveCameraActivity";
	
	/**
	 * Takes photos from preview frames: single shots while back-streaming or local recording is
	 * active, and burst shots on long press of the picture view.
	 */
	XPreviewTakePicture mPreviewTakePicture;
	/**
	 * Set in onAttachService and cleared in onDeathService; while null, the getters below fall
	 * back to local values or false.
	 */
	VideoLiveService mVideoLiveService;
	
	VideoLiveManager mVideoLiveManager;
	ThumbActivityPlugin mThumbActivityPlugin;
	OneKeyActivityPlugin mOneKeyActivityPlugin;
	/**
	 * Last location from onGetLocationFinished; getLocation returns it only while no service is
	 * bound.
	 */
	private XLocation location;
	
	/**
	 * Calls requestGetLocation, which posts this runnable again, so it loops every three minutes
	 * until cancelLocation removes it.
	 */
	Runnable mRefreshLocation = new Runnable() {
		
		@Override
		public void run() {
			requestGetLocation();
		}
	};
	
	/**
	 * Last state applied by enableButton, starting false; a repeat call with the same value skips
	 * the view updates.
	 */
	boolean buttonEnbale;
	/**
	 * Milliseconds between onPauseCamera and the real close, 200 by default, changed through
	 * setCameraCloseDelayTime.
	 */
	long mCloseDelayTime = 200L;
	/**
	 * Calls the base-class onPauseCamera directly, bypassing this class's override, which only
	 * schedules this runnable.
	 */
	Runnable mCloseDelay = new Runnable() {
		
		@Override
		public void run() {
			OnLiveCameraActivity.super.onPauseCamera();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so any base-class use during creation already sees false.
		mDestroyWhenLoginActivityLaunch = false;
		super.onCreate(savedInstanceState);
		XbLog.i(tag, "onCreate");
		// Non-device builds check for updates at once; on the device the check waits for login
		// unless already logged in, finishing in onEventRunEnd on the Logined event.
		if(X1App.isXbDevice() == false){
			requestUpdate();
		}else{
			if(X1App.isLogin()){
				requestUpdate();
			}else{
				addAndManageEventListener(VedioLiveApplication.Logined);
			}
		}
		registerPlugin(this);
		registerPlugin(new SettingsActivityPlugin());
		registerPlugin(new PowerManagerActivityPlugin());
		registerPlugin(new XPicturePlugin(getPictureCamera()).setLocationProvider(this));
		registerPlugin(mThumbActivityPlugin = new ThumbActivityPlugin());
		registerPlugin(new VideoLiveTopView());
		registerPlugin(new ChangeUserPlugin());		
		VedioLiveLogin.get(this);		
		StoragePlugin.get(this);
		registerPlugin(new InfraredLamp());
		
		registerPlugin(mPreviewTakePicture = new XPreviewTakePicture());
		// The camera is handed over only if it is already open; otherwise the preview taker starts
		// here without one.
		if(XCamera.isCameraAlive()){
			mPreviewTakePicture.setCamera(getCamera());
		}
		mPreviewTakePicture.setProvider(this);
		mPreviewTakePicture.setOnTakePictureListener(this);
		RotateImageView rotateImageView = (RotateImageView)findViewById(R.id.picture);
		// Long press starts burst capture only when the preview taker reports it can take a
		// picture, and reports false otherwise; release stops the burst.
		rotateImageView.setListener(new RotateImageView.RotateImageViewLongPressListener() {
			
			@Override
			public void stopLongPress() {
				mPreviewTakePicture.stopContinueTakePhoto();
			}
			
			@Override
			public boolean startLongPress() {
				if(mPreviewTakePicture.isCanTakePicture()){
					return mPreviewTakePicture.startContinueTakePhoto();
				}else{
					return false;
				}
			}
		});
		registerPlugin(mVideoLiveManager = new VideoLiveManager());
		registerPlugin(mOneKeyActivityPlugin = new OneKeyActivityPlugin());
		((VedioLiveApplication)this.getApplication()).onAttachCameraActivity(this);
	}

	@Override
	public Class<?> getServiceClass() {
		return VideoLiveService.class;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets callers start the activity from a non-activity context such as a
	 * service or receiver.
	 */
	public static void resumeActivity(Context context){
		Intent intent = new Intent(context,OnLiveCameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mActivityLayoutId = R.layout.activity_videolive;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		BroadcastActivityPlugin.get(this)
				.addAction("com.garbenor.waiqing.vediolive.settings")
				.addAction("com.garbenor.xlockscreen.broadcast.keyguard_locked")
				.addAction("com.garbenor.xlockscreen.broadcast.keyguard_unlocked")
				.addAction("com.garbenor.xdeamon.broadcast.open_video")
				.start();
		addRotateView((RotateView)findViewById(R.id.picture));
		addRotateView((RotateView)findViewById(R.id.video));
		addRotateView((RotateView)findViewById(R.id.thumbbg));
		addRotateView((RotateView)findViewById(R.id.thumbPicture));
		addRotateView((RotateView)findViewById(R.id.thumbVideo));
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Null until onCreate reaches the OneKeyActivityPlugin registration.
		if(mOneKeyActivityPlugin != null){
			mOneKeyActivityPlugin.onNewIntent(intent);
		}
	}
	
	@Override
	protected void onResume() {
		XbLog.i(tag, "onResume");
		super.onResume();
	}
	
	public void requestGetLocation(){
		// Times out after 60000 ms and asks for an address description unless the app version is
		// XJ.
		XLocationManager.requestGetLocation(this, new XLocationManager.LocateParamBuilder()
		.setBackgroundPause(false).setAutoClear(true).setTimeOut(60000L).setNeedDesc(VedioLiveApplication.mVersion != VedioLiveApplication.Version.XJ));		
		// Removing before posting keeps at most one refresh pending, however often this is called.
		removeCallbacks(mRefreshLocation);
		postDelayed(mRefreshLocation, 3*60*1000L);
	}
	
	@Override
	protected void onPause() {
		InfraredHelper.reset();
		super.onPause();
		XbLog.i(tag, "onPause");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		XbLog.i(tag, "onDestroy");
	}
	
	@Override
	protected void onResumeCamera() {
		// Drops a close still scheduled by onPauseCamera before reopening.
		XApplication.getMainThreadHandler().removeCallbacks(mCloseDelay);
		super.onResumeCamera();
	}
	
	// The camera is closed after a short delay so a quick resume can cancel it
	@Override
	protected void onPauseCamera() {
		// Removing first makes repeated pauses restart the timer instead of queuing several
		// closes: pauses at 0 ms and 150 ms with the 200 ms default give one close at 350 ms.
		XApplication.getMainThreadHandler().removeCallbacks(mCloseDelay);
		XApplication.getMainThreadHandler().postDelayed(mCloseDelay, mCloseDelayTime);
	}
	
	@Override
	public void stopCameraService() {
		XbLog.i(tag, "stopCameraService isVideoRuning"+mIsKeepCameraAlive);
		// While keep-alive is set, service and surface stay up; clearing it with
		// setKeepCameraAlive(false) does not stop them by itself.
		if(mIsKeepCameraAlive){
			return;
		}
		superSurfaceDetachedActivity();
		super.stopCameraService();
	}
	
	public void setCameraCloseDelayTime(long delayTime){
		mCloseDelayTime = delayTime;
	}
	
	public void cancelLocation(){
		XLocationManager.cancelLocationListener(this);
		removeCallbacks(mRefreshLocation);
	}
	
	public boolean isLockScreen(){
		return XUtils.app_preview_status(this);
	}
	
	public boolean startVideoRecord(){
		if(mVideoLiveManager != null){
			return mVideoLiveManager.startVideoRecord();
		}
		return false;
	}
	
	public void startVideoBack(){
		if(mVideoLiveManager != null){
			mVideoLiveManager.startVideoBack(true);
		}
	}
	
	public boolean isVideoBackRuning(){
		if(mVideoLiveManager != null){
			return mVideoLiveManager.isVideoBackRuning();
		}
		return false;
	}
	
	public boolean closeVideo(){
		if(mVideoLiveManager != null){
			return mVideoLiveManager.stopVideo();
		}
		return false;
	}
	
	@Override
	public boolean isVideoRuning(){
		if(mVideoLiveService != null){
			return mVideoLiveService.isRuning();
		}
		return false;
	}
	
	@Override
	public boolean isVideoRecording(){
		if(mVideoLiveManager != null){
			return mVideoLiveManager.isVideoRecording();
		}
		return false;
	}
	
	public boolean isLocalVideoRecording(){
		if(mVideoLiveManager != null){
			return mVideoLiveManager.isLocalVideoRecording();
		}
		return false;
	}
	
	public boolean isPreviewVideoRecording() {
		if (mVideoLiveManager != null) {
			return mVideoLiveManager.isPreviewVideoRecording();
		}
		return false;
	}
	
	public boolean isVideoBackRun(){
		if(mVideoLiveManager != null){
			// Counts the opening phase as well as the running phase, unlike isVideoBackRuning.
			return mVideoLiveManager.isVideoBackOpening() || mVideoLiveManager.isVideoBackRuning();
		}
		return false;
	}	
	
	@Override
	public synchronized void takePicture() {
		// The camera's own capture is used only when neither back-streaming nor local recording is
		// active; otherwise a frame is taken from the preview.
		if (isVideoBackRuning() == false && isLocalVideoRecording() == false){
			getPictureCamera().takePicture();
		}else{
			mPreviewTakePicture.takePhoto();
		}
	}
	
	public void checkPower(){
		// Does nothing once finishing; uses the first registered PowerManagerActivityPlugin, the
		// one added in onCreate.
		if(isFinishing()){
			return ;
		}
		//检查电量
		getPlugins(PowerManagerActivityPlugin.class).iterator().next().checkPower();
		XbLog.i(tag, "checkPower");
	}

	@Override
	public void onGetLocationFinished(XLocation xlocation, boolean isNew) {
		XbLog.i(tag, "onGetLocationFinished");
		// A stale or null result cancels the listener, but the three-minute refresh stays posted.
		if (isNew && xlocation != null) {
			resetLocation(xlocation);
			XbLog.i(tag, new StringBuilder("location: Lat").append(xlocation.getLatitude()).append(",Longitude:")
					.append(xlocation.getLongitude()).toString());
		} else {
			XLocationManager.cancelLocationListener(this);
		}
	}

	public void resetLocation(final XLocation xlocation) {
		// The cached location is replaced even with null; the camera watermark's second string
		// gets the address only when local recording, ROM support and the watermark setting all
		// hold.
		location = xlocation;
		if (isLocalVideoRecording() && VedioLiveApplication.isRomSupportRecordWater()
				&& VideoLiveSettings.isCameraWaterOn()) {
			if (xlocation != null) {
				XCamera.get().setParameters("xbcx-watermark-string2", "" + xlocation.getAddress());
			}
		}
	}
	
	@Override
	public void onGetLocationFail(MapException e) {
		XbLog.i(tag, "onGetLocationFail");
	}
	
	@Override
	public XLocation getLocation() {
		// A bound service's location takes precedence over the cached one.
		if(mVideoLiveService != null){
			return mVideoLiveService.getLocation();
		}
		return location;
	}
	
	public void showVideoView(String path){
		if(mVideoLiveManager != null){
			mVideoLiveManager.showVideoView(path);
		}	
	}
	public void hideVideoView(){
		if(mVideoLiveManager != null){
			mVideoLiveManager.hideVideoView();
		}
	}
	
	public void resumeVideo(){
		// Notifies each registered ResumeVideoActivityPlugin; onAttachService calls this once the
		// service is bound.
		for(Iterator<ResumeVideoActivityPlugin> iterator = this.getPlugins(ResumeVideoActivityPlugin.class).iterator();
				iterator.hasNext();){
			ResumeVideoActivityPlugin p = iterator.next();
			p.onResumeVideo();
		}
	}

	@Override
	public void onStorageChanged(StoragePlugin storagePlugin) {
		// On a storage error the buttons are disabled and a running recording stopped;
		// isVideoRecording is false when mVideoLiveManager is null, so the stop call only runs
		// with a manager present.
		if (StorageManager.get().isStorageError()) {
			enableButton(false);
			if(isVideoRecording()){
				mVideoLiveManager.stopVideoRecord();
			}
		} else {
			enableButton(true);
		}
	}
	
	public boolean isStorageEnable() {		
		return StorageManager.get().isStorageEnable();
	}
	
	public void enableButton(){
		enableButton(isStorageEnable());
	}
	
	public void enableButton(boolean enable){
		// Because buttonEnbale starts false, a first call with false returns here without touching
		// the views.
		if(buttonEnbale == enable)
			return;
		CameraUtil.setViewEnable(findViewById(R.id.picture), enable);
		CameraUtil.setViewEnable(findViewById(R.id.video), enable);
		buttonEnbale = enable;
	}
	
	@Override
	public void setThumb(Bitmap bitmap,String path){
		// Ignored once the activity is finishing or destroyed, so the thumb plugin is not used
		// after teardown.
		if(isFinishing() || isDestroyed()){
			return ;
		}
		mThumbActivityPlugin.hanldeThumb(bitmap,path);
	}
	
	/**
	 * While true, stopCameraService and superSurfaceDetachedActivity return early; the value is
	 * also passed to the surface view when it is an ExSurfaceView.
	 */
	boolean mIsKeepCameraAlive;
	public void setKeepCameraAlive(boolean isKeepCameraAlive){
		mIsKeepCameraAlive = isKeepCameraAlive;
		View v = getSurfaceView();
		if(v instanceof ExSurfaceView){
			((ExSurfaceView)v).setKeepSurfaceAlive(isKeepCameraAlive);
		}
	}

	public XPreviewTakePicture getPreviewTakePicture() {
		return mPreviewTakePicture;
	}
	
	public void requestUpdate(){
		new CheckUpdate(this).check();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Completes the update check deferred in onCreate until login.
		if(event.getEventCode() == VedioLiveApplication.Logined){
			requestUpdate();
		}
	}

	public boolean isTencentVideoBackRuning() {
		return ((VedioLiveApplication)getApplication()).isTencentSdk()
				&& isVideoBackRuning();
	}
	
	@Override
	public void stopPreviewCallBack() {
		// Preview callbacks are kept while back-streaming or preview recording is active.
		if(isVideoBackRuning() || isPreviewVideoRecording()){
			return ;
		}
		super.stopPreviewCallBack();
	}
	
	@Override
	public void onVideoRuning(boolean isRuning) {
		
	}

	@Override
	public void onTakeStart(XPreviewTakePicture taker) {
		
	}

	@Override
	public void onTakeEnd(XPreviewTakePicture taker) {
		
	}
	
	@Override
	protected void onAttachService(CameraService service) {
		// Assigned before the super call so isVideoRuning, getLocation and resumeVideo already see
		// the new service.
		mVideoLiveService = (VideoLiveService)service;
		super.onAttachService(service);	
		resumeVideo();
		if (mOneKeyActivityPlugin != null) {
			mOneKeyActivityPlugin.onTakePhotoResume();
		}
	}
	
	@Override
	protected void onDeathService(CameraService service) {
		super.onDeathService(service);
		// Cleared after the super call; from then on the getters fall back to local values.
		mVideoLiveService = null;
	}

	public long getVideoStartTime() {
		if (mVideoLiveService != null) {
			return mVideoLiveService.getVideoStartTime();
		} else {
			// Without a service, the current uptime is returned, as if video started now.
			return SystemClock.uptimeMillis();
		}
	}

	public boolean isKeyCanTake() {
		// Key-triggered capture is allowed only while a service is bound.
		return mVideoLiveService != null;
	}
	
	/**
	 * Prevents attaching the surface twice; reset only in superSurfaceDetachedActivity.
	 */
	boolean isSurfaceInActivty;
	@Override
	protected void onSurfaceAttachActivity() {
		if(isSurfaceInActivty == false){
			super.onSurfaceAttachActivity();
			isSurfaceInActivty = true;	
		}
	}
	
	/**
	 * Left empty so the base detach path does nothing; detaching happens only through
	 * superSurfaceDetachedActivity, called from stopCameraService.
	 */
	@Override
	protected void onSurfaceDetachedActivity() {
		
	}
	
	protected void superSurfaceDetachedActivity(){
		if(mIsKeepCameraAlive){
			return ;
		}
		super.onSurfaceDetachedActivity();
		isSurfaceInActivty = false;
	}
}
