/*
 * Hosts the camera preview that a separately started and bound CameraService owns, and forwards
 * camera events to registered plugins. On resume it registers with the shared XCamera, starts and
 * binds the service, and once connected moves the service's SurfaceView into the root layout and
 * notifies service plugins. Pause undoes this in reverse: unbind and detach, stop the service,
 * then unregister. A timed lock spaces out picture and video requests, and preview frames and
 * parameter updates fan out to matching plugins.
 */
package com.garbenor.camera;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garbenor.camera.video.RestartManager;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.util.XbLog;

public class CameraServiceActivity extends CameraBaseActivity
		implements XCameraListener,
		ServiceConnection,
		OnThumbResultListener,
		PictureCamera.OnInterceptTakePictureListener,
		LockListener,
		VideoCamera2.OnInterceptTakeVideoListener,
		Camera.PreviewCallback,
		XCamera.UpdateCameraParameters{
	
	private static final String Tag = "CameraServiceActivity";
	
	protected RelativeLayout mRootView;

	protected CameraService mCameraService;
	/**
	 * Shared instance from XCamera.get(); listeners added in onResumeCamera must be removed in
	 * onPauseCamera so a paused activity stops getting callbacks.
	 */
	public XCamera mCamera = XCamera.get();
	
	PictureCamera mPictureCamera;
	VideoCamera2 mVideoCamera;
    /**
     * Null until onAttachService takes it from the connected service, so setCameraEnable and
     * getSurfaceView rely on a connected service.
     */
    SurfaceView mSurfaceView;
    
    boolean mIsLock;
    /**
     * Set right after bindService is called, before any connection, so unbindCameraService can
     * release a binding that is still pending.
     */
    boolean mIsBound;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XbLog.i(Tag, "onCreate");
		RestartManager.reset();
		mRootView = (RelativeLayout)findViewById(R.id.rootView);
		
		CameraOrientationActivityPlugin.get(this);
		
		// The activity is the thumb listener and the interceptor, so every capture request first
		// passes through checkAndLocked.
		registerPlugin(mPictureCamera = new PictureCamera()
											.setOnThumbResultListener(this)
											.setOnInterceptTakePictureListener(this));
		registerPlugin(mVideoCamera = new VideoCamera2()
											.setOnThumbResultListener(this)
											.setOnInterceptTakeVideoListener(this));
		// The zoom plugin is added only when the inflated layout contains the zoom panel.
		if(findViewById(R.id.layoutZoom) != null){
			registerPlugin(new AdjustZoomSizePlugin());
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mActivityLayoutId = R.layout.activity_camera2;
	}
	
	public Class<?> getServiceClass(){
		return CameraService.class;
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		onPauseCamera();
	}
	
	protected void onResumeCamera(){
		// Listeners are registered before the service starts so camera events raised during
		// start-up reach this activity.
		mCamera.addCameraListener(this);
		mCamera.addUpdateCameraParameters(this);
		startCameraService();
		bindCameraService();
	}
	
	protected void onPauseCamera(){
		// Unbinding first runs the detach steps while mCameraService is still set; stopping comes
		// after.
		unbindCameraService();
		stopCameraService();
		mCamera.removeCameraListener(this);
		mCamera.removeUpdateCameraParameters(this);
	}
	
	public void setCameraEnable(boolean enable){
		mSurfaceView.setVisibility(enable ? View.VISIBLE : View.GONE);
		if(mCamera != null){
			mCamera.setCameraEnable(enable);
		}
	}

	@Override
	public void onCameraOpend(Camera camera) {
		XbLog.i(Tag, "onCameraOpend");
		// Orientation is applied before plugins hear of the open camera, so they see the final
		// display orientation.
		mCamera.setDisplayOrientation(getCameraDeviceDisplayOrientation());
		for(CameraActivityPlugin plugin : getPlugins(CameraActivityPlugin.class)){
			plugin.onCameraOpend(mCamera);
		}
	}
	
	public synchronized void takePicture(){
		mPictureCamera.takePicture();
	}

	@Override
	public void onCameraClose() {
		XbLog.i(Tag, "onCameraClose");
		for(CameraActivityPlugin plugin : getPlugins(CameraActivityPlugin.class)){
			plugin.onCameraClosed();
		}
	}

	@Override
	public void onCameraError(int error) {
		XbLog.i(Tag, "onCameraError");
		showYesNoDialog(R.string.ok, 0, R.string.camera_error, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		XbLog.i(Tag, "onServiceConnected");
		// The binder must be CameraService's own binder type; another binder would make this cast
		// fail.
		mCameraService = ((CameraService.CameraServiceBinder)service).getService();
		mCameraService.onAttachActivity(this);
		onAttachService(mCameraService);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only logs; mCameraService is cleared in onDeathService when unbinding, not here.
		XbLog.i(Tag, "onServiceDisconnected");
	}

	public void startCameraService(){
		XbLog.i(Tag, "startCameraService");
		startService(new Intent(this,getServiceClass()));
	}
	
	public void stopCameraService(){
		XbLog.i(Tag, "stopCameraService");
		stopService(new Intent(this,getServiceClass()));
	}
	
	public void bindCameraService(){
		XbLog.i(Tag, "bindCameraService");
		bindService(new Intent(this,getServiceClass()),this,67108864);
		mIsBound = true;
	}
	
	public void unbindCameraService(){
		// The binding is released whenever a bind is pending, even before the service connects.
		// The detach steps run only for a connected service, so a repeated call does nothing.
		// Exceptions from unbindService are swallowed so the detach steps below still run.
		if(mIsBound){
			mIsBound = false;
			XbLog.i(Tag, "unbindCameraService");
			try{
				unbindService(this);
			}catch (Exception e) {}
		}
		if(mCameraService != null){
			mCameraService.onDeathActivity(this);
			onDeathService(mCameraService);
		}
	}
	
	protected void onAttachService(CameraService cameraService){
		// The surface belongs to the service, and this activity only borrows it while connected.
		mSurfaceView = cameraService.getSurfaceView();
		onSurfaceAttachActivity();
		for(CameraServiceActivityPlugin plugin : this.<CameraServiceActivityPlugin>getPlugins(CameraServiceActivityPlugin.class)){
			plugin.onAttachService(cameraService);
		}
	}
	
	protected void onSurfaceAttachActivity(){
		// A view can have just one parent, so the surface is taken off any earlier layout before
		// being added here, or addView would throw.
		ViewGroup parent = (ViewGroup)mSurfaceView.getParent();
		if(parent != null){
			parent.removeView(mSurfaceView);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mRootView.addView(mSurfaceView, lp);
	}
	
	protected void onSurfaceDetachedActivity(){
		mRootView.removeView(mSurfaceView);
	}
	
	protected void onDeathService(CameraService cameraService){
		onSurfaceDetachedActivity();
		for(CameraServiceActivityPlugin plugin : this.<CameraServiceActivityPlugin>getPlugins(CameraServiceActivityPlugin.class)){
			plugin.onDeathService(cameraService);
		}
		// Clearing the reference keeps a repeated unbindCameraService from running the detach
		// steps again.
		mCameraService = null;
	}
	
	public int getCameraDeviceDisplayOrientation(){
		// Only API levels above 8 compute the orientation from the active camera id; older levels
		// get a fixed 90.
		if(Build.VERSION.SDK_INT > 8){
			return CameraUtil.determineDisplayOrientation(this, XCamera.getCameraId());
		}
		return 90;
	}
	
	Runnable mLockRunnable = new Runnable() {
		
		@Override
		public void run() {
			mIsLock = false;
		}
	};
	
	@Override
	public void setLock(long time) {
		// Any earlier pending unlock is removed first, so the lock always lasts the full new time
		// from this call.
		mIsLock = true;
		removeCallbacks(mLockRunnable);
		postDelayed(mLockRunnable, time);
	}
	
	@Override
	public boolean isLocked() {
		return mIsLock;
	}
	
	@Override
	public boolean checkAndLocked(long time){
		if(isLocked()){
			return true;
		}
		setLock(time);
		return false;
	}
	
	@Override
	public boolean onIntercepTakePicture(PictureCamera pictureCamera) {
		// Pictures use a 200 lock and videos 500, and both share the one mIsLock flag.
		return checkAndLocked(200);
	}
	
	@Override
	public boolean onIntercepTakeVideo(VideoCamera2 videoCamera) {
		return checkAndLocked(500);
	}
	
	public boolean isPickVideo(){
		return CameraUtil.isPickVideo(this);
	}
	
	public boolean isPickImage(){
		return CameraUtil.isPickImage(this);
	}
	
	public View getSurfaceView(){
		return mSurfaceView;
	}

	public void addRotateView(RotateView rotateView){
		CameraOrientationActivityPlugin.get(this).addRotateView(rotateView);
	}

	@Override
	public Camera getCamera() {
		// Reads XCamera.get() directly instead of the mCamera field.
		return XCamera.get().getCamera();
	}
	
	/**
	 * Empty hook that subclasses override to show the latest thumbnail.
	 */
	public void setThumb(Bitmap bitmap,String filePath){}
	
	@Override
	public boolean onThumbResult(Bitmap bitmap, String path) {
		setThumb(bitmap, path);
		return true;
	}
	
	public PictureCamera getPictureCamera(){
		return mPictureCamera;
	}
	
	public VideoCamera2 getVideoCamera(){
		return mVideoCamera;
	}
	
	public boolean startVideo(){
		// Needs a connected service, because mCameraService is dereferenced with no check; each
		// recording gets a newly generated file path.
		return mCameraService.startVideo(CameraFile.generateCameraFilePath());
	}
	
	public boolean stopVideo(){
		return mCameraService.stopVideo();
	}
	
	public boolean isVideoRecording(){
		return mCameraService.isVideoRecording();
	}
	
	public int resetRotation(){
		// Reads the current rotation from the orientation manager, applies it to the camera, and
		// returns the value so callers can use it too.
		int rotation = CameraOrientationManager.get().getRotation();
		mCamera.setRotation(rotation);
		return rotation;
	}
	
	@Override
	public void startPreviewCallBack() {
		// Does nothing while the camera is not alive, so a preview callback is never attached to a
		// closed camera.
		if(mCamera.isAlive()){
			mCamera.addPreviewCallBack(this);
			mCamera.startPreviewCallback();
		}
	}

	@Override
	public void stopPreviewCallBack() {
		if(mCamera.isAlive()){
			mCamera.removePreviewCallBack(this);
			mCamera.stopPreviewCallBack();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Each frame is passed in turn to every registered PreviewCallBackPlugin2.
		for(PreviewCallBackPlugin2 plugin : getPlugins(PreviewCallBackPlugin2.class)){
			plugin.onPreviewFrame(data, camera);
		}
	}
	
	/**
	 * Plugins that take raw preview frames once startPreviewCallBack has been called.
	 */
	public interface PreviewCallBackPlugin2 extends ActivityBasePlugin{
		public void onPreviewFrame(byte[] data, Camera camera);
	}

	@Override
	public void onUpdateParameters(Camera.Parameters parameters) {
		// Every parameter update is sent to the update-parameters plugins that
		// SurfaceCameraActivity declares.
		for(SurfaceCameraActivity.UpdateCameraParametersPlugin plugin : getPlugins(SurfaceCameraActivity.UpdateCameraParametersPlugin.class)){
			plugin.onUpdateParameters(parameters);
		}
	}

	/**
	 * All three overloads forward to the shared XCamera and return its result unchanged.
	 */
	public int setPreviewSize(String supportedSize){
		return mCamera.setPreviewSize(supportedSize);
	}
	
	public int setPreviewSize(Camera.Size size){
		return mCamera.setPreviewSize(size);
	}
	
	public int setPreviewSize(int with,int height){
		return mCamera.setPreviewSize(with, height);
	}
	
	
}
