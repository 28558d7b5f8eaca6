/*
 * Runs a long-lived Android service that owns the shared XCamera, its preview surface and a
 * floating camera window, and passes camera, broadcast, preview-frame and activity events on to
 * registered plugins. onCreate registers the service itself, a VideoServicePlugin and plugins from
 * XApplication factories, hooks a broadcast receiver, then wires the camera listeners and the
 * surface view. Preview needs both a surface holder and a live camera, so onCameraOpend and
 * surfaceChanged each restart preview when the other condition already holds, and may then resume
 * recording via RestartManager. Being "running" means recording video, and the camera is not
 * paused while recording. onPreviewChanged resizes the surface view so the preview keeps its
 * aspect ratio and covers its parent.
 */
package com.garbenor.camera;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.garbenor.camera.ui.ExSurfaceView;
import com.garbenor.camera.ui.GLCameraView;
import com.garbenor.camera.video.RestartManager;
import com.garbenor.camera.video.VideoEngine;
import com.garbenor.camera.video.VideoRecoderListenerPlugin;
import com.garbenor.camera.video.VideoServicePlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.CrashHandler;
import com.garbenor.core.PluginHelper;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class CameraService extends Service implements SurfaceHolder.Callback,
		XCameraListener, VideoRecoderListenerPlugin, Camera.PreviewCallback,GLCameraView.OnSurfaceCallBack,XCamera.PreviewChangedListener {

	/**
	 * Receiving this action stops any recording through onExceptionExit.
	 */
	public final static String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
	protected AndroidEventManager mEventManager = AndroidEventManager
			.getInstance();
	/**
	 * Shared camera instance; this service adds itself as a listener in onCreateCamera and removes
	 * itself in onDestoryCamera.
	 */
	protected XCamera mCamera = XCamera.get();
	protected CameraWindowManager mCameraWindowManager;

	/**
	 * Called from the service's own camera callbacks; on open, plugins run before preview is
	 * restarted.
	 */
	public static interface CameraListenerPlugin extends CameraBasePlugin {
		public void onCameraOpend(Camera camera);

		public void onCameraClosed();
	}

	/**
	 * Gets every broadcast the receiver's filter matches; addBroadcastAction widens that filter.
	 */
	public static interface OnBroadcastReceiverPlugin extends CameraBasePlugin {
		public void onBroadcastReceive(CameraService service, Intent intent);
	}

	public static interface ServicePreviewCallBackPlugin extends CameraBasePlugin {
		public void onPreviewFrame(byte[] data, Camera camera);
	}
	
	public static interface BindActivityPlugin extends CameraBasePlugin{
		public void onAttachActivity(Activity activity);
		public void onDeathActivity(Activity activity);
	}
	
	static final String Tag = "CameraService";
	CameraServiceBinder mCameraServiceBinder;

	IntentFilter mIntentFilter;
	BroadcastReceiver mBroadcastReceiver;

	/**
	 * Rotation of the bound activity, used by getCameraDeviceDisplayOrientation; stays 90 until an
	 * activity attaches.
	 */
	int mWindowOrientation = 90;
	/**
	 * Last orientation passed to the camera, stored in startPreview.
	 */
	int mCameraDisplayOrientation = 90;

	@Override
	public IBinder onBind(Intent intent) {
		// One binder is created lazily and reused, so every bound client reaches this same
		// service.
		if (mCameraServiceBinder == null) {
			mCameraServiceBinder = new CameraServiceBinder();
		}
		return mCameraServiceBinder;
	}

	public class CameraServiceBinder extends Binder {
		public CameraService getService() {
			return CameraService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after it is killed; onCreate then runs
		// again and needRestart can resume recording.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		XbLog.i(Tag, "onCreate");
		
		// Registering the service itself lets lookups by plugin interface find the callbacks it
		// implements.
		registerPlugin(this);
		
		// Must exist before onCreateCamera, which calls needRestart, isRuning and finally
		// isVideoRecording on this plugin.
		mVideoServicePlugin = new VideoServicePlugin();
		registerPlugin(mVideoServicePlugin);
		
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(ACTION_SHUTDOWN);
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onBroadcastReceive(intent);
			}
		};
		registerReceiver(mBroadcastReceiver, mIntentFilter);

		for (CameraServicePluginImp imp : XApplication
				.getManagers(CameraServicePluginImp.class)) {
			registerPlugin(imp.createServicePlugin());
		}
		
		// Camera setup comes after every plugin is registered, so camera callbacks reach all of
		// them.
		onCreateCamera();

		// Stops any recording when an uncaught exception is reported.
		XApplication.addManager(new CrashHandler.OnCrashHandler() {
			
			@Override
			public void onUncaughtException(Thread thread, Throwable ex) {
				if(isRuning()){
					stopRun();
				}
			}
		});
	}

	protected void onCreateCamera() {
		CameraOrientationManager.get().enable();
		mCamera.addCameraListener(this);
		mCamera.addPreviewCallBack(this);
		mCamera.addPreviewChangedListener(this);
		// The camera is resumed before any surface exists; preview only starts once surfaceChanged
		// stores a holder.
		onResumeCamera();

		mCameraWindowManager = new CameraWindowManager(this);
		mSurfaceView = onCreateSurfaceView();
		mSurfaceView.getHolder().addCallback(this);
		mCameraWindowManager.setSurfaceView(mSurfaceView);
		// When an earlier recording should resume, the surface view is shown in a 100 by 50 window
		// and then dismissCamera is called; recording itself resumes later in onCameraPerpared.
		if (needRestart()) {
			window(100, 50);
			mCameraWindowManager.dismissCamera();
		}
	}

	SurfaceView mSurfaceView;
	SurfaceHolder mSurfaceHolder;
	GLCameraView mGlCameraView;

	protected SurfaceView onCreateSurfaceView() {
		return new ExSurfaceView(this);
	}
	
	protected void window(int width,int height){
		mCameraWindowManager.showWindow(width, height);
	}
	
	protected void dismiss(){
		mCameraWindowManager.dismiss();
	}
	
	/**
	 * The activity's rotation is stored for the next startPreview, then the camera is resumed, the
	 * floating window dismissed and plugins told.
	 */
	protected void onAttachActivity(Activity activity){
		XbLog.i(Tag, "onAttachActivity");
		mWindowOrientation = CameraUtil.getRotationAngle(activity);
		onResumeCamera();
		dismiss();
		for(BindActivityPlugin plugin : this.<BindActivityPlugin>getPlugins(BindActivityPlugin.class)){
			plugin.onAttachActivity(activity);
		}
	}
	
	protected void onDeathActivity(Activity activity){
		XbLog.i(Tag, "onDeathActivity");
		// A recording still going when the activity dies sets the restart flag; onPauseCamera
		// below then leaves the camera open.
		if(isRuning()){
			RestartManager.setRestart(true);
		}
		for(BindActivityPlugin plugin : this.<BindActivityPlugin>getPlugins(BindActivityPlugin.class)){
			plugin.onDeathActivity(activity);
		}
		onPauseCamera();
	}
	
	public SurfaceView getSurfaceView() {
		return mSurfaceView;
	}
	
	public SurfaceHolder getSurfaceHolder(){
		return mSurfaceHolder;
	}
	
	public GLCameraView getGLCameraView(){
		return mGlCameraView;
	}

	public void addBroadcastAction(String action) {
		// Must be called after onCreate, since mIntentFilter is null before it.
		mIntentFilter.addAction(action);
		// the system holds a copy of the filter the receiver was registered with
		unregisterReceiver(mBroadcastReceiver);
		registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	protected void onBroadcastReceive(Intent intent) {
		// Shutdown is handled before plugins run, so recording is already stopped when they see
		// the intent.
		if(ACTION_SHUTDOWN.equals(intent.getAction())){
			onExceptionExit();
		}
		for (OnBroadcastReceiverPlugin plugin : this
				.<OnBroadcastReceiverPlugin> getPlugins(OnBroadcastReceiverPlugin.class)) {
			plugin.onBroadcastReceive(this, intent);
		}
	}

	protected void onResumeCamera() {
		mCamera.onResume();
	}

	protected void onPauseCamera() {
		XbLog.i(Tag, "onPauseCamera");
		// While recording, the camera stays open so recording continues without an activity.
		if(isRuning()){
			return ;
		}
		mCamera.onPause();
	}

	protected void onDestoryCamera() {
		XbLog.i(Tag, "onDestoryCamera");
		// Recording is stopped before listeners are removed and the camera is destroyed.
		if(isRuning()){
			stopRun();
		}
		CameraOrientationManager.get().disable();
		
		mCamera.removePreviewCallBack(this);
		mCamera.removeCameraListener(this);
		mCamera.removePreviewChangedListener(this);
		mCamera.onDestory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		XbLog.i(Tag, "onDestroy");

		onDestoryCamera();

		unregisterReceiver(mBroadcastReceiver);
		
		// Every plugin gets onServiceDestory before the helper is cleared.
		if(mPluginHelper != null){
			for(CameraServicePlugin plugin : getPlugins(CameraServicePlugin.class)){
				plugin.onServiceDestory();
			}
			mPluginHelper.clear();
		}
	}

	private PluginHelper<CameraBasePlugin> mPluginHelper;

	protected void onExceptionExit(){
		if(isRuning()){
			stopRun();
		}
		
	}
	
	public void registerPlugin(CameraBasePlugin plugin) {
		// The helper is created on first registration; a CameraServicePlugin is attached to this
		// service right after it is added.
		if (mPluginHelper == null) {
			mPluginHelper = new PluginHelper<CameraBasePlugin>();
		}
		mPluginHelper.addManager(plugin);
		
		if(plugin instanceof CameraServicePlugin){
			((CameraServicePlugin) plugin).onAttachService(this);
		}
	}

	public <T extends CameraBasePlugin> Collection<T> getPlugins(Class<T> cls) {
		if (mPluginHelper == null) {
			// Before any registration, lookups return an empty set instead of failing.
			return Collections.emptySet();
		}
		return mPluginHelper.getManagers(cls);
	}

	/**
	 * Returns the first plugin of the given type in the helper's order, or null if none is
	 * registered.
	 */
	public <T extends CameraBasePlugin>T get(Class<T> cls){
		Iterator<T> iterator = getPlugins(cls).iterator();
		if(iterator.hasNext()){
			return iterator.next();
		}else{
			return null;
		}
	}
	
	@Override
	public void onCameraOpend(Camera camera) {
		XbLog.i(Tag, "onCameraOpend");
		for (CameraListenerPlugin plugin : getPlugins(CameraListenerPlugin.class)) {
			plugin.onCameraOpend(camera);
		}

		// Without a holder, preview waits for surfaceChanged, which repeats this step once the
		// camera is alive.
		if (mSurfaceHolder != null) {
			restartPreview();
			onCameraPerpared();
		}
	}

	@Override
	public void onCameraClose() {
		XbLog.i(Tag, "onCameraClose");
		for (CameraListenerPlugin plugin : getPlugins(CameraListenerPlugin.class)) {
			plugin.onCameraClosed();
		}
	}

	@Override
	public void onCameraError(int arg0) {
		// Errors are only logged; no plugin is told.
		XbLog.i(Tag, "onCameraError");
	}

	/**
	 * Default hook resumes a pending recording once preview is running.
	 */
	protected void onCameraPerpared(){
		checkAndRestartVideo();
	}
	
	// //////////////////////////////video

	VideoServicePlugin mVideoServicePlugin;

	public boolean startVideo(String videoFile) {
		return mVideoServicePlugin.startVideo(videoFile);
	}

	public boolean stopVideo() {
		return mVideoServicePlugin.stopVideo();
	}
	
	public boolean isVideoRecording(){
		return mVideoServicePlugin.isVideoRecording();
	}
	
	/**
	 * Returns the plugin's recording start time.
	 */
	public long getVideoTime(){
		return mVideoServicePlugin.getVideoStartTime();
	}

	@Override
	public void onRecordStart(VideoEngine videoEngine) {
		onVideoRuningChanged(true);
	}

	@Override
	public void onRecordEnd(VideoEngine videoEngine) {
		onVideoRuningChanged(false);
		// The finished file's path is stored as the thumbnail source.
		ThumbHelper.saveThumbPath(videoEngine.getVideoFile());
	}

	@Override
	public void onRecordError(VideoEngine videoEngine, int errorCode) {
		onVideoRuningChanged(false);
	}
	
	/**
	 * The restart flag follows recording state: true while recording so a recreated service or new
	 * activity can resume, false after end or error so nothing restarts.
	 */
	protected void onVideoRuningChanged(boolean run){
		RestartManager.setRestart(run);
		for(CameraRunChangedPlugin plugin : this.<CameraRunChangedPlugin>getPlugins(CameraRunChangedPlugin.class)){
			plugin.onRunChanged(run);
		}
	}

	/**
	 * Running means recording; stopRun, startRun and restartRun all go through VideoServicePlugin.
	 */
	public boolean isRuning() {
		return isVideoRecording();
	}

	public void stopRun() {
		stopVideo();
	}

	public void startRun() {
		startVideo(CameraFile.generateVideoFilePath());
	}
	
	public void restartRun(){
		if(isRuning()){
			stopRun();
		}
		// Each start uses a freshly generated file path.
		startRun();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		for(ServicePreviewCallBackPlugin plugin : 
			CameraService.this.<ServicePreviewCallBackPlugin>
			getPlugins(ServicePreviewCallBackPlugin.class)){
			plugin.onPreviewFrame(data, camera);
		}
	}

	public void startPreview() {
		// Order matters: surface first, then orientation is computed and stored, then preview
		// starts.
		mCamera.setPreviewSurface(mSurfaceHolder);
		mCamera.setDisplayOrientation(mCameraDisplayOrientation = getCameraDeviceDisplayOrientation());
		mCamera.startPreview();
	}
	
	public void stopPreview(){
		mCamera.stopPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		XbLog.i(Tag, "surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		XbLog.i(Tag, "surfaceChanged");
		// The holder is stored here rather than in surfaceCreated, so preview starts only once the
		// surface has a size.
		mSurfaceHolder = holder;
		if(mCamera.isAlive()){
			restartPreview();
			onCameraPerpared();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		XbLog.i(Tag, "surfaceDestroyed");
		// Cleared so a later onCameraOpend does not start preview on a destroyed surface.
		mSurfaceHolder = null;
		stopPreview();
	}

	public int getCameraDeviceDisplayOrientation() {
		// Above API 8 the angle comes from the window rotation and camera id; older devices always
		// get 90.
		if(Build.VERSION.SDK_INT > 8){
			return CameraUtil.determineDisplayOrientation(
					mWindowOrientation,
					XCamera.getCameraId());
		}else{
			return 90;
		}
	}
	
	SurfaceTexture mSurface;
	
	@Override
	public void onSurfaceCreated(SurfaceTexture surface) {
		mSurface = surface;
	}

	@Override
	public void onSurfaceChanged(SurfaceTexture surface, int width, int height) {
		mSurface = surface;
		// On the GL path, preview starts when the texture gets its size.
		startPreview();
	}
	
	public void restartPreview(){
		stopPreview();
		startPreview();
	}
	
	public void checkAndRestartVideo(){
		if(needRestart()){
			restartRun();
		}
	}
	
	public boolean needRestart(){
		// True only when not recording and the flag is set, so restartRun's stop branch is never
		// taken from checkAndRestartVideo.
		return !isRuning() && RestartManager.needRestart();
	}

	@Override
	public void onPreviewChanged(Camera.Size size) {
		XbLog.i(Tag, "preview size:"+size.width+"x"+size.height);
		
		View surfaceView = getSurfaceView();
		
		View parent = (View) surfaceView.getParent();
		if(parent != null){
			// Preview width over height is compared with parent height over width, treating the
			// preview as turned 90 degrees.
			float previewHVRatio = ((float)size.width) / size.height;
			
			int parentWidth = parent.getWidth();
			int parentHeight =  parent.getHeight();
			
			int tempHeight = (int) (parentWidth * previewHVRatio);
			// Example: preview 640x480 gives ratio 1.333; a 1080x1920 parent gives tempHeight
			// 1440, which is below 1920, so this branch runs.
			if(tempHeight < parentHeight){
				//fill the parent height, center horizontally
				int tempWidth = (int) (parentHeight / previewHVRatio);
				
				// The view's layout params must be MarginLayoutParams, or this cast throws.
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
				mlp.width = tempWidth;
				mlp.height = parentHeight;
				
				mlp.topMargin = mlp.bottomMargin = 0;
				// Continuing the example, width is 1920 / 1.333 = 1440, so each side margin is
				// (1080 - 1440) / 2 = -180 and the view overflows the parent evenly, cropping the
				// sides.
				mlp.leftMargin = mlp.rightMargin = (parentWidth - tempWidth) / 2;
				
				surfaceView.setLayoutParams(mlp);
			}else{
				//fill the parent width, center vertically
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
				mlp.width = parentWidth;
				mlp.height = tempHeight;
				
				// Example: a 1080x1080 parent gives tempHeight 1440, so top and bottom margins are
				// -180 and the view is cropped vertically instead.
				mlp.topMargin = mlp.bottomMargin = (parentHeight - tempHeight) / 2;
				mlp.leftMargin = mlp.rightMargin = 0;
				
				surfaceView.setLayoutParams(mlp);
			}
		}
		
	}
}
