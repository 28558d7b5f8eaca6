/*
 * Runs the shared XCamera for one BaseActivity as a plugin registered on that activity. On attach
 * it wraps the layout's preview view in a SurfaceView- or TextureView-based CameraView. open()
 * subscribes this object to camera, parameter and frame callbacks and close() unsubscribes it.
 * Activity resume opens the camera, and pause closes it at once or after a delay unless it is kept
 * alive. Camera events are passed on to the activity's other plugins: CameraActivityPlugin,
 * UpdateCameraParametersPlugin, OnPreviewSizeChangedPlugin and PreviewCallBackPlugin. The preview
 * surface reaches the camera only while the view wrapper reports its surface alive.
 */
package com.garbenor.camera;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.garbenor.camera.ui.SurfaceParent;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;

import java.util.Collections;
import java.util.List;

public class SurfaceCameraActivity extends ActivityPlugin<BaseActivity> implements XCameraListener,
				XCamera.UpdateCameraParameters,View.OnClickListener,
				VideoCamera.OnVideoListener, Camera.PreviewCallback{
	
	private static final String tag = "SurfaceCameraActivity";
	XCamera mXCamera;
	CameraView mCameraView;
	SurfaceParent mSurfaceParent;
	/**
	 * Only stored by setCanVideoPicture and read back by canVideoPicture.
	 */
	boolean mIsVideoPicture;
	/**
	 * Set by the CameraView wrapper from its surface callbacks; it gates handing the surface to
	 * the camera and the preview restart in onCameraOpend.
	 */
	boolean mIsSurfaceAlive;
	/**
	 * When true, onPause leaves the camera open; the delayed close runnable clears it after
	 * closing.
	 */
	boolean mKeepCameraAlive;
	CameraInterceptListener mCameraInterceptListener;
	CameraErrorListener mCameraErrorListener;
	/**
	 * Upper bound in frames per second for the preview rate picked in onUpdateParameters.
	 */
	int mFrameRate = 30;
	/**
	 * Cleared by setCameraEnable(false), which makes onResume skip open and onPause skip close.
	 */
	boolean mUseCamera = true;
	/**
	 * Milliseconds onPause waits before closing; zero or less closes immediately.
	 */
	private long mCameraCloseDelay = 50;
	
	/**
	 * Delayed closes run on this main-thread handler, so the removeCallbacks calls in onCreate,
	 * onResume and open cancel a pending close when the camera is wanted again before the delay
	 * ends.
	 */
	Handler mMainHandler = XApplication.getMainThreadHandler();
	
	private SurfaceCameraActivity(){}
	
	/**
	 * Returns the first SurfaceCameraActivity already registered on the activity; otherwise it
	 * creates one and registers it.
	 */
	public static SurfaceCameraActivity get(BaseActivity activity){
		for(SurfaceCameraActivity cameraActivity : activity.getPlugins(SurfaceCameraActivity.class)){
			return cameraActivity;
		}
		SurfaceCameraActivity cameraActivity = new SurfaceCameraActivity();
		activity.registerPlugin(cameraActivity);
		return cameraActivity;
	}
	
	public void setCameraCloseDelay(long cameraCloseDelay){
		mCameraCloseDelay = cameraCloseDelay;
	}
	
	public SurfaceCameraActivity setCameraErrorListener(CameraErrorListener l){
		mCameraErrorListener = l;
		return this;
	}
	
	public SurfaceCameraActivity setKeepCameraAlive(boolean keep){
		mKeepCameraAlive = keep;
		return this;
	}
	
	public SurfaceCameraActivity setCanVideoPicture(boolean canVideoPicture){
		mIsVideoPicture = canVideoPicture;
		return this;
	}
	
	public boolean canVideoPicture(){
		return mIsVideoPicture;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		onCreate();
		mSurfaceParent = (SurfaceParent)mActivity.findViewById(R.id.cameraLayout);
		View surfaceView = mActivity.findViewById(R.id.surface);
		if(surfaceView instanceof SurfaceView)
			mCameraView = new SurfaceViewCamera((SurfaceView)surfaceView, this);
		else if(surfaceView instanceof TextureView){
			mCameraView = new TextureViewCamera((TextureView)surfaceView, this);
		}
		try{
			activity.findViewById(R.id.flashmode).setOnClickListener(this);
		}catch(Exception e){}
		try{
			activity.findViewById(R.id.cameraid).setOnClickListener(this);
		}catch(Exception e){} 
		CameraOrientationActivityPlugin.get(activity);
		if(mActivity.isResume()){
			onResume();
		}
	}
	
	public int getOrientation(){
		return CameraOrientationManager.get().getOrientation();
	}
	
	public boolean isPortait(){
		return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	public SurfaceCameraActivity video(){
		mActivity.findViewById(R.id.picture).setVisibility(View.GONE);
		mActivity.findViewById(R.id.layoutTop).setVisibility(View.GONE);
		mActivity.findViewById(R.id.video).setVisibility(View.VISIBLE);
		return this;
	}
	
	public SurfaceCameraActivity picture(){
		mActivity.findViewById(R.id.video).setVisibility(View.GONE);
		mActivity.findViewById(R.id.layoutTop).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.picture).setVisibility(View.VISIBLE);
		return this;
	}
	
	public void release(){
		// Closes first so the camera listeners are removed before the plugin is detached.
		XbLog.i(tag, "release");
		close();
		mActivity.removePlugin(this);
	}
	
	public SurfaceCameraActivity addRotateView(RotateView rotateView){
		CameraOrientationActivityPlugin.get(mActivity).addRotateView(rotateView);
		return this;
	}
	
	protected void onCreate(){
		mXCamera = XCamera.get();
		mMainHandler.removeCallbacks(mPauseCamera);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		XbLog.i(tag, "onResume");
		mMainHandler.removeCallbacks(mPauseCamera);
		if(needOpen())
			open();
	}
	
	@Override
	protected void onPause() {
		XbLog.i(tag, "onPause");
		if(colseAble()){
			if(mCameraCloseDelay <= 0){
				close();
			}else{
				closeDelay(mCameraCloseDelay);
			}
		}
		super.onPause();
	}
	
	/**
	 * Removing first means only one close is pending at a time, and each call restarts the timer.
	 */
	public void closeDelay(long delayMillis){
		mMainHandler.removeCallbacks(mPauseCamera);
		mMainHandler.postDelayed(mPauseCamera, delayMillis);
	}
	
	public boolean needOpen(){
		return mUseCamera;
	}
	
	public boolean colseAble(){
		return mUseCamera && !mKeepCameraAlive;
	}
	
	public void open(){
		// Listeners are added before mXCamera.onResume so the open callback reaches this object.
		// The intercept listener's onOpen can make the preview view visible again.
		mSurfaceParent.resume();
		mMainHandler.removeCallbacks(mPauseCamera);
		mXCamera.addCameraListener(this);
		mXCamera.addUpdateCameraParameters(this);
		mXCamera.addPreviewCallBack(this);
		if(mCameraInterceptListener != null){
			mCameraInterceptListener.onOpen();
		}
		mXCamera.onResume();
	}	
	
	public void close(){
		// The camera is paused before the listeners are removed.
		mXCamera.onPause();
		mSurfaceParent.pause();
		if(mCameraInterceptListener != null){
			mCameraInterceptListener.onClose();
		}
		mXCamera.removeCameraListener(this);
		mXCamera.removeUpdateCameraParameters(this);
		mXCamera.removePreviewCallBack(this);
	}
	
	public boolean isAlive(){
		return XCamera.get().isAlive();
	}
	
	/**
	 * Turning on sets the flag before opening. Turning off closes first and then clears the flag,
	 * so later pauses do not close again and resumes do not reopen.
	 */
	public void setCameraEnable(boolean on){
		if(on){
			mUseCamera = true;
			open();
		}else{
			close();
			mUseCamera = false;
		}
	}
	
	/**
	 * Not an override; it only writes a log line.
	 */
	protected void onStop() {
		XbLog.i(tag, "onDestroy");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		XbLog.i(tag, "onDestroy");
		mXCamera.removeCameraListener(this);
		mXCamera.removeUpdateCameraParameters(this);
		mXCamera.removePreviewCallBack(this);
	}
	
	// Delayed camera shutdown posted from onPause
	private Runnable mPauseCamera = new Runnable() {
		
		@Override
		public void run() {
			// Clearing keep-alive after the close makes the next pause follow the normal close
			// rule.
			if(mXCamera != null){
				close();
				mKeepCameraAlive = false;
			}
		}
	};
	
	public void startPreview(){
		// Does nothing while the camera is not alive. The CameraView passes its current surface,
		// which is ignored when the surface is not alive, and then the preview starts.
		if(mXCamera.isAlive()){
			mCameraView.setCameraView(this);
			mXCamera.startPreview();
		}
	}
	
	public void restartPreview(){
		stopPreview();
		startPreview();
	}
	
	public void setPreviewDisplayAsync(SurfaceHolder holder){
		if(mXCamera != null && mIsSurfaceAlive)
			mXCamera.setPreviewSurface(holder);
	}
	
	public void setPreviewTextureAsync(SurfaceTexture texture){
		if(mXCamera != null && mIsSurfaceAlive)
			mXCamera.setPreviewTexture(texture);
	}
	
	public void setSurfaceAlive(boolean alive){
		mIsSurfaceAlive = alive;
	}
	
	public void stopPreview(){
		mXCamera.stopPreview();
	}
	
	public int resetRotation(){
		// Recomputes rotation from the orientation plugin and pushes it to the camera.
		int rotation = getRotation();
		mXCamera.setRotation(rotation);
		return rotation;
	}
	
	public void setRotation(int rotation){
		mXCamera.setRotation(rotation);
	}
	
	@Override
	public void onCameraOpend(Camera camera) {
		XbLog.i(tag, "onCameraOpend");
		setCameraDeviceDisplayOrientation();
		if(mIsSurfaceAlive){
			restartPreview();
		}
		onPreviewChanged(mXCamera.getParameters().getPreviewSize());
		for(CameraActivityPlugin plugin : mActivity.getPlugins(CameraActivityPlugin.class)){
			plugin.onCameraOpend(mXCamera);
		}
	}
	
	public void setCameraDeviceDisplayOrientation(){
		// Above API 8 the angle comes from CameraUtil for the current camera id; otherwise a fixed
		// 90 is used. Any exception is printed and ignored.
		try{
			if(Build.VERSION.SDK_INT > 8){
				mXCamera.setDisplayOrientation(CameraUtil.determineDisplayOrientation(mActivity, XCamera.getCameraId()));
			}else{
				mXCamera.setDisplayOrientation(90);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCameraClose() {
		for(CameraActivityPlugin plugin : mActivity.getPlugins(CameraActivityPlugin.class)){
			plugin.onCameraClosed();
		}
	}
	
	@Override
	public void onCameraError(int error) {
		XbLog.i(tag, "onCameraError" + error);
		// A listener returning true consumes the error. Otherwise a non-cancelable dialog is shown
		// whose button finishes the activity.
		if(mCameraErrorListener != null && mCameraErrorListener.onCameraError(error)){
			return;
		}
		mActivity.showYesNoDialog(R.string.ok, 0, R.string.camera_error, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActivity.finish();
			}
		}).setCancelable(false);
	}

	@Override
	public void onUpdateParameters(Camera.Parameters parameters) {
		parameters.setRotation(getRotation());
		parameters.setRecordingHint(true);
		List<Integer> iPreviewFrameRates = parameters.getSupportedPreviewFrameRates();
		int previewFrameRate = 0;
		if(iPreviewFrameRates != null){
			for(int i : iPreviewFrameRates){
				if(i <= mFrameRate && i >= previewFrameRate){
					previewFrameRate = i;
				}
			}
		}
		if(previewFrameRate == 0){
			if(iPreviewFrameRates != null && iPreviewFrameRates.size() > 0){
				Collections.sort(iPreviewFrameRates);
				previewFrameRate = iPreviewFrameRates.get(iPreviewFrameRates.size() - 1);
			}
		}
		parameters.setPreviewFrameRate(previewFrameRate);
		XbLog.i(tag, "PreviewFrameRate:" + previewFrameRate);
		for(UpdateCameraParametersPlugin plugin : mActivity.getPlugins(UpdateCameraParametersPlugin.class)){
			plugin.onUpdateParameters(parameters);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Flash toggles only between ON and OFF. Any other mode counts as not on, so the next tap
		// sets ON.
		int id = v.getId();
		if(id == R.id.cameraid){
			try {
				switchCamera();
			}catch(XCamera.CameraHardwareException e){
				e.printStackTrace();
			} 	
		}else if(id == R.id.flashmode){
			 if(isFlashOn()){
				 setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			 }else{
				 setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			 }		
			 onFlashModeChanged(isFlashOn());
		}
	}
	
	public void switchCamera() throws XCamera.CameraHardwareException{
		mXCamera.switchCamera();
		onCameraChanged();
	}
	
	protected void onCameraChanged(){
		// The flash button is disabled while a non-back-facing camera is active.
		View flashView = mActivity.findViewById(R.id.flashmode);
		if(flashView != null){
			if(!XCamera.isFacingbackCamera()){
				CameraUtil.setViewEnable(flashView, false);
			}else{
				CameraUtil.setViewEnable(flashView, true);
			}				
		}
	}
	
	public void setFlashMode(String flashMode){
		mXCamera.setFlashMode(flashMode);
	}
	
	public boolean isFlashOn(){
		return Camera.Parameters.FLASH_MODE_ON.equals(mXCamera.getFlashMode());
	}
	
	/**
	 * Ignores its argument and reads the flash state from the camera again.
	 */
	protected void onFlashModeChanged(boolean isFlashOn){
		((ImageView)mActivity.findViewById(R.id.flashmode)).setImageResource(isFlashOn()?R.drawable.camera_light:R.drawable.camera_light_d);
	}
	
	public Camera getCamera(){
		return mXCamera.getCamera();
	}
	
	@SuppressLint("NewApi")
	public int getRotation(){
		return CameraOrientationActivityPlugin.get(mActivity).getRotation();
	}

	@Override
	public void onRecordStart(XVideoRecorder recorder) {}

	@Override
	public void onRecordEnd(XVideoRecorder recorder) {
		XbLog.i(tag, "onRecordEnd");
	}

	@Override
	public void onRecordError(XVideoRecorder recorder, int type) {
		// Only type 0 is handled; other types are ignored.
		switch(type){
			case 0:
				mActivity.showYesNoDialog(R.string.camera_video_error, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				}).setCancelable(false);
				break;
		}
	}
	
	public int setPreviewSize(String size){
		// parseSize's result is read as width at index 0 and height at index 1.
		int[] sizes = CameraUtil.parseSize(size);
		return setPreviewSize(sizes[0], sizes[1]);
	}
	
	public int setPreviewSize(Camera.Size size){
		return setPreviewSize(size.width, size.height);
	}
	
	public int setPreviewSize(int w,int h){
		// Returns 0 on success and -1 when the camera is not alive or the size is unsupported.
		// Preview is stopped around the change and restarted afterwards.
		if(mXCamera.isAlive()){
			XbLog.i(tag, "setPreviewSize" + w + "x" + h);
			Camera.Parameters parameter = mXCamera.getParameters();
			if(XCamera.isSupportedSize(w, h, parameter.getSupportedPreviewSizes())){
				stopPreview();
				parameter.setPreviewSize(w, h);
				startPreview();
				onPreviewChanged(parameter.getPreviewSize());
				return 0;
			}else{
				XbLog.i(tag, w + "x" + h + "is not supported");
				return -1;
			}
		}
		return -1;
	}
	
	protected void onPreviewChanged(Camera.Size size){
		XbLog.i(tag, "preview size:" + size.width + "x" + size.height);
		for(OnPreviewSizeChangedPlugin plugin : mActivity.getPlugins(OnPreviewSizeChangedPlugin.class)){
			plugin.onPreviewSizeChanged(size);
		}
	}
	
	public void startPreviewCallback(int format){
		mXCamera.setPreviewFormat(format);
		startPreviewCallback();
	}
	
	public void startPreviewCallback(){
		XbLog.i(tag, "startPreviewCallback");
		mXCamera.startPreviewCallback();
	}
	
	public void restartPreviewCallback(){
		stopPreviewCallBack();
		startPreviewCallback();
	}
	
	public void stopPreviewCallBack(){
		XbLog.i(tag, "stopPreviewCallBack");
		mXCamera.stopPreviewCallBack();
	}
	
	public boolean isPreviewCallBack(){
		return mXCamera.isPreviewCallBack();
	}
	
	public boolean isCameraClosed(){
		return mXCamera.isClosed();
	}

	@Override
	public void onPreviewFrame(byte[] bytes, Camera camera) {
		// Drops null buffers and frames that arrive after the camera has closed.
		if(bytes == null || isCameraClosed())
			return;
		for(PreviewCallBackPlugin plugin : mActivity.getPlugins(PreviewCallBackPlugin.class)){
			plugin.onPreviewFrame(this, bytes, camera);
		}
	}
	
	public void enableShutterSound(boolean enabled) throws Exception{
		mXCamera.enableShutterSound(enabled);
	}
	
	public boolean canCamera(){
		return isAlive();
	}
	
	public void setPictureSize(String size){
		int[] sizes = CameraUtil.parseSize(size);
		setPictureSize(sizes[0], sizes[1]);
	}
	
	public void setPictureSize(Camera.Size size){
		setPictureSize(size.width, size.height);
	}
	
	public void setPictureSize(int w,int h){
		// Unsupported sizes, or a camera that is not alive, only leave a log line or nothing. A
		// supported size is applied through updateCameraParameters.
		if(mXCamera.isAlive()){
			Camera.Parameters parameter = mXCamera.getParameters();
			if(XCamera.isSupportedSize(w, h, parameter.getSupportedPictureSizes())){
				parameter.setPictureSize(w, h);
				mXCamera.updateCameraParameters();
			}else{
				XbLog.i(tag, w + "x" + h + "is not supported");
			}
		}
	}
	
	public SurfaceCameraActivity setCameraInterceptListener(CameraInterceptListener l){
		mCameraInterceptListener = l;
		return this;
	}
	
	/**
	 * Implemented by the view wrappers to give their current surface to the camera.
	 */
	public interface CameraView{
		public void setCameraView(SurfaceCameraActivity cameraActivity);
	}
	
	/**
	 * onOpen runs before the camera resumes, and onClose runs after it pauses.
	 */
	public interface CameraInterceptListener{
		public void onOpen();
		public void onClose();
	}
	
	public interface UpdateCameraParametersPlugin extends ActivityBasePlugin{
		public void onUpdateParameters(Camera.Parameters parameters);
	}
	
	public interface PreviewCallBackPlugin extends ActivityBasePlugin{
		public void onPreviewFrame(SurfaceCameraActivity cameraActivity,byte[] bytes, Camera camera);
	}
	
	public interface OnOrientationchangedPlugin extends ActivityBasePlugin{
		public void onOrientationchanged(SurfaceCameraActivity cameraActivity,int orientation);
	}
	
	public interface OnPreviewSizeChangedPlugin extends ActivityBasePlugin{
		public void onPreviewSizeChanged(Camera.Size size);
	}
	
	public interface CameraErrorListener{
		public boolean onCameraError(int error);
	}
}
