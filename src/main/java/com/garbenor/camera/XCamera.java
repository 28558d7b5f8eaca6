/*
 * Wraps one shared android.hardware.Camera device behind a lazily created singleton that opens,
 * configures and closes it, and fans preview frames out to registered callbacks. Most device work,
 * such as opening, applying parameters, taking pictures and attaching frame buffers, is posted to
 * a dedicated camera HandlerThread. Open results come back on the main looper through
 * mMainHandler. There, onCameraOpend reads the device parameters, applies stored user settings and
 * notifies XCameraListeners. Setters edit a cached Parameters object that reaches the device only
 * when applyParameters runs, usually through updateParameters. Preview frames arrive in four
 * rotating callback buffers that are handed back to the camera after each dispatch.
 */
package com.garbenor.camera;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.garbenor.camera.settings.XCameraSettings;
import com.garbenor.core.CrashHandler;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class XCamera implements PreviewCallback{
	
	/**
	 * Hook called by updateCameraParameters with the cached parameters after stored settings are
	 * written and before they are applied, so callers can adjust them.
	 */
	public interface UpdateCameraParameters{
		public void onUpdateParameters(Parameters parameters);
	}
	
	public interface SwitchCameraListener{
		public void switchCameraResult(int err,boolean result);
	}
	
	
	public static class CameraHardwareException extends Exception{
        private static final long serialVersionUID = 1L;

        public CameraHardwareException(Throwable throwable) {
            super(throwable);
        }
    }
	
	/**
	 * Error codes carried in the obj of an Error message; a failed open sends Error_Camera.
	 */
	public final static int Error_Camera = 0;
	public final static int Error_Reconnect = 1;
	
	private final static String tag = "XCamera";
	
	/**
	 * Message codes for mMainHandler: Opened after a successful open, and Error with an Integer
	 * error code in obj.
	 */
	public final static int Opened = 1;
	public final static int Error = 3;
	
	static XCamera mXCamera;
	
	/**
	 * Set by onPause and cleared by onResume; while it is set, a device that finishes opening is
	 * closed again in onCameraOpend.
	 */
	boolean mIsPause;
	/**
	 * True from openAsync until open returns, so needOpen does not queue a second open meanwhile.
	 */
	boolean mIsOpening;
	/**
	 * Read by onPreviewFrame on the camera callback thread. Set true once parameters are read
	 * after open and false on close, so frames are ignored while the device is not ready.
	 */
	volatile boolean mCanCamera;
	boolean mEnable = true;
	int mFrameRate = 30;
	
	Camera camera;
	boolean mPreviewing;
	Handler mCameraHandler;
	/**
	 * Whether frame buffers should be attached; startPreview re-attaches them whenever this is
	 * set.
	 */
	boolean mIsPreviewCallBack;
	
	Vector<PreviewCallback> mPreviewCallbacks;
	List<UpdateCameraParameters> mUpdateCameraParameters;
	List<PreviewChangedListener> mPreviewChangedListeners;
	List<XCameraListener> mXCameraListeners;
	
	/**
	 * Copy read from the device on open. Setters change it, and only applyParameters pushes it to
	 * the device.
	 */
	private Parameters mParameters;
	private int mRotation;
	
	/**
	 * Start of the current one-second window and the frames counted in it, for the frame-rate log.
	 */
	private long time,times;
	
	/**
	 * Null until an open reads the device parameters or isSupportWater loads the saved value.
	 */
	Boolean mIsSupportWater;

	/**
	 * Creates the single instance on first call and returns the same one afterwards.
	 */
	public static XCamera get(){
		if(mXCamera == null){
			mXCamera = new XCamera();
		}
		return mXCamera;
	}

	/**
	 * Starts the camera HandlerThread at display priority so posted device work runs off the main
	 * thread. Also registers a crash hook that closes the device and drops all listeners.
	 */
	private XCamera(){
		HandlerThread ht = new HandlerThread("camera thread",Process.THREAD_PRIORITY_DISPLAY);
		XbLog.i("camera thread Priority", ht.getPriority()+"");
		ht.start();
		mCameraHandler = new Handler(ht.getLooper());
		
		// release the camera if the app crashes
		XApplication.addManager(new CrashHandler.OnCrashHandler() {
			
			@Override
			public void onUncaughtException(Thread thread, Throwable ex) {
				try{
					close();
					onDestory();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Enabling queues an async open; disabling closes at once on the caller's thread.
	 */
	public void setCameraEnable(boolean enable) {
		mEnable = enable;
		if (enable) {
			openAsync();
		} else {
			close();
		}
	}

	/**
	 * Reopens only when enabled, no device is open and no open is already pending.
	 */
	public void onResume(){
		XbLog.i(tag, "onResume");
		mIsPause = false;
		if (needOpen()) {
			openAsync();
		}
	}
	
	/**
	 * Drops every queued camera-thread task, including earlier open requests, before queueing a
	 * fresh open, so repeated calls collapse into one open.
	 */
	public void openAsync() {
		mCameraHandler.removeCallbacksAndMessages(null);
		mIsOpening = true;
		mCameraHandler.post(mOpenSyn);
	}
	
	/**
	 * The index is stored before queueing so the later open uses it.
	 */
	public void openAsync(int cameraID) {
		CameraConfig.position = cameraID;
		openAsync();
	}
	
	protected boolean needOpen() {
		return mEnable && !isAlive() && !mIsOpening;
	}
	
	public void onPause(){
		XbLog.i(tag, "onPause");
		mIsPause = true;
		close();
	}
	
	public boolean isClosed(){
		return camera == null;
	}
	
	/**
	 * Only empties the listener and callback lists and leaves the device as it is; the crash hook
	 * calls close before this.
	 */
	public void onDestory(){
		XbLog.i(tag, "onDestory");
		if(mXCameraListeners != null){
			mXCameraListeners.clear();
		}
		if(mPreviewCallbacks != null){
			mPreviewCallbacks.clear();
		}
		if(mUpdateCameraParameters != null){
			mUpdateCameraParameters.clear();
		}
		if(mPreviewChangedListeners != null){
			mPreviewChangedListeners.clear();
		}
	}
	
	public synchronized void open(int cameraID){
		CameraConfig.position = cameraID;
		open();
	}
	
	/**
	 * Opens the device at CameraConfig.position only when none is open. Success posts Opened to
	 * the main thread and failure posts Error with Error_Camera; an already open device causes no
	 * message.
	 */
	public synchronized void open() {
		mIsOpening = true;
		if (camera == null) {
			try {
				XbLog.i(tag, "open start");
				camera = Camera.open(CameraConfig.position);
				XbLog.i(tag, "open end");
			}
			catch (RuntimeException e) {
				// Camera.open threw, so any assigned device is released and cleared before the
				// error is reported.
				if (camera != null){
					camera.release();
					camera = null;
				}
				XbLog.i(tag, "create mCameraDevice null");
			}
			if (camera != null) {
				mMainHandler.sendEmptyMessage(Opened);
			} else {
				cameraError(Error_Camera);
			}
		}
		// Reset on every path, including when a device was already open.
		mIsOpening = false;
	}
	
	private void cameraError(int errorCode){
		Message msg = new Message();
		msg.what = Error;
		msg.obj = errorCode;
		mMainHandler.sendMessage(msg);
	}
	
	/**
	 * Stops preview and discards queued camera-thread work before releasing, so no pending task
	 * runs against the released device. onCameraClose then clears the reference.
	 */
	public synchronized void close(){
		if(camera != null){
			XbLog.i(tag, "close");
			stopPreview();
			mCameraHandler.removeCallbacksAndMessages(null);
			camera.release();
			onCameraClose();
		}
	}
	
	public static boolean isCameraAlive(){
		return XCamera.get().isAlive();
	}
	
	public boolean isAlive(){
		return camera != null;
	}
	
	/**
	 * isCameraBusy is the negation of this, which reports whether a device is open.
	 */
	public static boolean isCameraIdll(){
		return XCamera.get().isAlive();
	}
	
	public static boolean isCameraBusy() {
		return !isCameraIdll();
	}
	
	public boolean isPreviewing(){
		return mPreviewing;
	}
	
	/**
	 * Posted by openAsync so that open runs on the camera thread.
	 */
	Runnable mOpenSyn = new Runnable() {
		
		@Override
		public void run() {
			open();
		}
	};
	
	/**
	 * Runs on the main looper, turning Opened and Error messages from the camera thread into
	 * onCameraOpend and onCameraError calls; other codes are ignored.
	 */
	Handler mMainHandler = new Handler(Looper.getMainLooper()){
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Opened:
				onCameraOpend();
				break;
			case Error:
				onCameraError((Integer) msg.obj);
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * If onPause ran while the open was in flight, the new device is closed right away. Otherwise
	 * parameters are read, mCanCamera is set, stored settings are applied and listeners are told.
	 */
	protected void onCameraOpend() {
		XbLog.i(tag, "onCameraOpend");
		if(mIsPause){
			close();
		}else{
			if(camera == null){
				return;
			}
			mParameters = camera.getParameters();
			mCanCamera = true;
			if(mParameters != null){
				// A non-empty value for this device parameter key marks watermark support, and the
				// result is also saved to settings.
				mIsSupportWater = !TextUtils.isEmpty(mParameters.get("xbcx-watermark-on"));
				XCameraSettings.switchWaterSupport(mIsSupportWater);
				updateCameraParameters();
			}
			if(mXCameraListeners != null){
				for(XCameraListener xcl:mXCameraListeners){
					xcl.onCameraOpend(camera);
				}
			}
		}
	}
	
	/**
	 * Before any open, falls back to the saved setting and caches it.
	 */
	public boolean isSupportWater(){
		if(mIsSupportWater == null){
			mIsSupportWater = XCameraSettings.isSupportWater();
		}
		return mIsSupportWater;
	}

	
	/**
	 * Listeners run before camera is nulled and mCanCamera cleared.
	 */
	protected void onCameraClose() {
		XbLog.i(tag, "onCameraClosed");
		if(mXCameraListeners != null){
			for(XCameraListener xcl:mXCameraListeners){
				xcl.onCameraClose();
			}
		}
		camera = null;
		mCanCamera = false;
	}
	
	protected void onCameraError(int error){
		XbLog.i(tag, "onCameraError");
		if(mXCameraListeners != null){
			for(XCameraListener xcl:mXCameraListeners){
				xcl.onCameraError(error);
			}
		}
	}
	
	/**
	 * Uses camera directly, so it may only be called while a device is open; the same holds for
	 * the surface and texture setters below.
	 */
	public synchronized void setDisplayOrientation(int degrees) {
		camera.setDisplayOrientation(degrees);
	}
	
	public synchronized void setPreviewSurface(SurfaceHolder holder){
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void setPreviewTexture(SurfaceTexture texture){
		try {
			camera.setPreviewTexture(texture);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public final synchronized void stopPreview(){
		if (camera != null) {
			XbLog.i(tag, "stopPreview");
			camera.stopPreview();
			mPreviewing = false;
			if(mIsPreviewCallBack){
				stopPreviewCallBack2();
				// keep the flag so that startPreview re-attaches the frame callback
				mIsPreviewCallBack = true;
			}
		}
	}
	
	/**
	 * Marks the next frame to be skipped. A device failure is only logged and leaves mPreviewing
	 * unchanged.
	 */
	public final synchronized void startPreview() {
		firstFrame = true;
		
		if (camera != null){
			XbLog.i(tag, "startPreview");
			try {
				camera.startPreview();
				mPreviewing = true;
				if(mIsPreviewCallBack){
					// re-attach the frame callback after the preview restarts
					startPreviewCallback2();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void restartPreview(){
		stopPreview();
		startPreview();
	}
	
	/**
	 * On the camera thread, pending parameter edits such as rotation are written to the device
	 * before capture.
	 */
	public synchronized void takePicture(final ShutterCallback shutter,
			final PictureCallback raw, final PictureCallback postview,
			final PictureCallback jpeg) {
		mCameraHandler.post(new Runnable() {
			
			@Override
			public void run() {
				applyParameters();
				camera.takePicture(shutter, raw, postview, jpeg);
			}
		});
	}
	
	public synchronized void autoFocus(AutoFocusCallback callback) {
	}
	
	public Camera getCamera(){
		return camera;
	}
	
	/**
	 * Changes only the cached parameters; the device gets the rotation at the next
	 * applyParameters, for example the one takePicture runs.
	 */
	public synchronized void setRotation(int rotation) {
		mParameters.setRotation(rotation);
		mRotation = rotation;
	}
	
	public synchronized void updateParameters(){
		updateParameters(null);
	}

	/**
	 * Discards unapplied edits by re-reading the parameters from the device.
	 */
	public synchronized void resetParameters() {
		synchronized (mParameters) {
			mParameters = camera.getParameters();
		}
	}
	
	/**
	 * Writes the cached parameters to the device; a rejected set is only logged.
	 */
	public synchronized void applyParameters(){
		synchronized (mParameters) {
			try{
				camera.setParameters(mParameters);				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies on the camera thread, then posts r to the main thread so it runs after the device
	 * has the new values.
	 */
	public synchronized void updateParameters(final Runnable r){
		mCameraHandler.post(new Runnable() {
			
			@Override
			public void run() {
				applyParameters();
				if(r != null){
					mMainHandler.post(r);
				}
			}
		});
	}

	public int getRotation() {
		return mRotation;
	}

	public static int getCameraId() {
		return CameraConfig.position;
	}

	@SuppressLint("InlinedApi")
	public static boolean isFacingbackCamera() {
		return CameraConfig.position == CameraInfo.CAMERA_FACING_BACK;
	}

	/**
	 * Saves and applies a mode only when the device lists it; an unsupported mode returns false
	 * and changes nothing.
	 */
	public synchronized boolean setFlashMode(String flashMode) {
		if (isSupported(flashMode, mParameters.getSupportedFlashModes())) {
			XCameraSettings.setStringSetting("KEY_FLASH_MODE",flashMode);
			mParameters.setFlashMode(flashMode);
			updateParameters();
			return true;
		}
		return false;
	}
	
	/**
	 * Ignored before open or when the device has no zoom; the value is passed on as given.
	 */
	public synchronized void setZoom(int value){
		if(mParameters != null && mParameters.isZoomSupported()){
			mParameters.setZoom(value);
			updateParameters();
		}
	}

	public Parameters getParameters() {
		return mParameters;
	}
	
	/**
	 * Before an open, returns the saved mode, which defaults to auto.
	 */
	public String getFlashMode(){
		if(mParameters == null){
			return XCameraSettings.readStringSetting("KEY_FLASH_MODE",Parameters.FLASH_MODE_AUTO);
		}else{
			return mParameters.getFlashMode();
		}
	}
	
	/**
	 * On API 17 and above, toggles the sound when a device is open. Below 17 it throws, and
	 * updateCameraParameters catches and logs that.
	 */
	@SuppressLint("NewApi")
	public void enableShutterSound(boolean enable)throws Exception{
		if(Build.VERSION.SDK_INT >= 17){
			if(camera != null){
				camera.enableShutterSound(enable);
			}
		}else{
			throw new Exception("SDK_INT must > 17");
		}
	}

	@SuppressLint("NewApi")
	public synchronized void switchCamera() {
		int numberOfCameras = Camera.getNumberOfCameras();
		close();
		CameraConfig.position = CameraConfig.position + 1;
		if (CameraConfig.position >= numberOfCameras) {
			CameraConfig.position = 0;
		}
		openAsync(CameraConfig.position);
	}
	
	/**
	 * Ignores a listener that is already registered.
	 */
	public void addCameraListener(XCameraListener listener){
		if(mXCameraListeners == null){
			mXCameraListeners = new ArrayList<XCameraListener>();
		}
		if(!mXCameraListeners.contains(listener)){
			mXCameraListeners.add(listener);
		}
	}
	
	public void removeCameraListener(XCameraListener listener){
		if(mXCameraListeners != null){
			mXCameraListeners.remove(listener);
		}
	}
	
	/**
	 * The Vector is created lazily. Changes lock on it, the same lock onPreviewFrame holds while
	 * dispatching.
	 */
	public void addPreviewCallBack(PreviewCallback previewcallback){
		if(mPreviewCallbacks == null){
			mPreviewCallbacks = new Vector<Camera.PreviewCallback>();
		}
		synchronized (mPreviewCallbacks) {
			if(!mPreviewCallbacks.contains(previewcallback)){
				mPreviewCallbacks.add(previewcallback);
			}
		}
	}
	
	public void removePreviewCallBack(PreviewCallback previewcallback){
		if(mPreviewCallbacks != null){
			synchronized (mPreviewCallbacks) {
				mPreviewCallbacks.remove(previewcallback);
			}
		}
	}
	
	/**
	 * A null list from the device counts as unsupported.
	 */
	public static boolean isSupported(String value, List<String> supported) {
		return supported == null ? false : supported.indexOf(value) >= 0;
	}
	
	public static boolean isSupportedSize(String size,List<Size>list){
		int[] ss = CameraUtil.parseSize(size);
		return isSupportedSize(ss[0], ss[1], list);
	}
	
	public static boolean isSupportedSize(Camera.Size size,List<Size>list){
		return isSupportedSize(size.width, size.height, list);
	}
	
	/**
	 * Needs an exact width and height match; a null list returns false.
	 */
	public static boolean isSupportedSize(int width, int height,List<Size>list){
		if(list == null){
			return false;
		}else{
			for(Camera.Size si:list){
				if(si.width == width && si.height == height){
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Gates frame dispatch in onPreviewFrame directly.
	 */
	public void camera(boolean b) {
		mCanCamera = b;
	}
	
	/**
	 * Sets a raw key on the cached parameters; nothing reaches the device until applyParameters.
	 */
	public void setParameters(String key,String value){
		mParameters.set(key, value);
	}
	
	/**
	 * Rebuilds the cached parameters from stored settings in this order: picture size, a preview
	 * size matched to its aspect ratio, shutter sound, color effect, exposure, scene, white
	 * balance, flash and JPEG quality 70. Hooks may then adjust them, and the result is applied
	 * asynchronously.
	 */
	public void updateCameraParameters(){
		synchronized (this) {
			updateCameraPictureSize();
			updateCameraPreviewSize();

			try {
				enableShutterSound(XCameraSettings.soundEnable());
			} catch (Exception e) {
				e.printStackTrace();
			}

			String effect = XCameraSettings.readStringSetting("key_color_effect",Parameters.EFFECT_NONE);
			if (isSupported(effect,mParameters.getSupportedColorEffects())) {
				mParameters.setColorEffect(effect);
			}
			// Used only when it parses and lies in the device's compensation range; with a range
			// of -2..2, a stored 3 is ignored.
			String exposureStr = XCameraSettings.readStringSetting("key_exposure","0");
			try {
				int value = Integer.parseInt(exposureStr);
				int max = mParameters.getMaxExposureCompensation();
				if (value >= mParameters.getMinExposureCompensation()
						&& value <= max) {
					mParameters.setExposureCompensation(value);
				}
			} catch (NumberFormatException e) {
			}
			String sceneMode = XCameraSettings.readStringSetting("key_scene_mode",Parameters.SCENE_MODE_AUTO);
			if (isSupported(sceneMode,mParameters.getSupportedSceneModes())) {
				// Set only when it differs from the current scene.
				if (!mParameters.getSceneMode().equals(sceneMode)) {
					mParameters.setSceneMode(sceneMode);
				}

			}

			// white-balance
			String whiteBalance = XCameraSettings.readStringSetting("key_white_balance",Parameters.WHITE_BALANCE_AUTO);
			if (isSupported(whiteBalance,mParameters.getSupportedWhiteBalance())) {
				mParameters.setWhiteBalance(whiteBalance);
			} else {
				// An unsupported stored value leaves the device's current white balance in place;
				// flash below works the same way.
				mParameters.getWhiteBalance();
			}
			String flashMode = XCameraSettings.readStringSetting("KEY_FLASH_MODE",Parameters.FLASH_MODE_AUTO);
			if (isSupported(flashMode,mParameters.getSupportedFlashModes())) {
				mParameters.setFlashMode(flashMode);
			} else {
				mParameters.getFlashMode();
			}
			mParameters.setJpegQuality(70);
			
			if(mUpdateCameraParameters != null){
				for(UpdateCameraParameters ucp:mUpdateCameraParameters){
					ucp.onUpdateParameters(mParameters);
				}
			}
			
			updateParameters();
		}
	}

	/**
	 * Uses the saved picture size when the device lists it, otherwise the largest supported size.
	 */
	private void updateCameraPictureSize(){
		String picSizeString = XCameraSettings.getPictureSize();
		List<Size>supportSizes = mParameters.getSupportedPictureSizes();
		if(!setCameraPictureSize(picSizeString, supportSizes, mParameters)){
			initialCameraPictureSize(mParameters);
		}else{
			for(Camera.Size size:supportSizes){
				XbLog.i(tag, "PictureSize:"+size.width+"x"+size.height);
			}
		}
		Camera.Size size = mParameters.getPictureSize();
		XbLog.i(tag, "current pictureSize:"+size.width+"x"+size.height);
	}
	
	/**
	 * CameraUtil.fixSize picks the preview size from the picture's width-to-height ratio;
	 * 4000x3000 gives 1.333. A null result keeps the current preview size.
	 */
	private Camera.Size updateCameraPreviewSize(){
		
		Camera.Size pictureSize = mParameters.getPictureSize();
		float ratio = (float) pictureSize.width / pictureSize.height;
		List<Size> sizes = mParameters.getSupportedPreviewSizes();
		Size resize = CameraUtil.fixSize(ratio, sizes);
		if(resize != null){
			mParameters.setPreviewSize(resize.width, resize.height);
		}
		for(Camera.Size s:sizes){
			XbLog.i(tag, "previewSize:"+s.width+"x"+s.height);
		}
		if(resize != null){
			XbLog.i(tag, "current previewSize:"+resize.width+"x"+resize.height);
		}
		return resize;
	}

	/**
	 * Splits at the first 'x': "1920x1080" gives width 1920 and height 1080. A string without 'x'
	 * returns false, and non-numeric parts throw NumberFormatException.
	 */
	protected boolean setCameraPictureSize(String str, List<Camera.Size> supported,
            Parameters parameters) {
        int index = str.indexOf('x');
        if (index == -1)
            return false;
        int width = Integer.parseInt(str.substring(0, index));
        int height = Integer.parseInt(str.substring(index + 1));
        for (Camera.Size size : supported) {
            if (size.width == width && size.height == height) {
                parameters.setPictureSize(width, height);
                return true;
            }
        }
        return false;
    }
	
	// falls back to the largest supported picture size
	private void initialCameraPictureSize(Parameters parameters){
		int maxSize = 0;
		int maxWidth = 0,maxHeight = 0;
		for(Camera.Size size:parameters.getSupportedPictureSizes()){
			XbLog.i(tag, "pictureSize:"+size.width+"x"+size.height);
			// Strict greater-than keeps the first of equal-area sizes; an empty list leaves the
			// picture size unchanged.
			if(size.width*size.height > maxSize){
				maxWidth = size.width;
				maxHeight = size.height;
				maxSize = size.width*size.height;
			}
		}
		if(maxSize > 0){
			parameters.setPictureSize(maxWidth, maxHeight);
		}
	}
	
	
	/**
	 * Returns -2 when closed, 0 when the format is already set, 1 when it changed the cached value
	 * and -1 when unsupported. It does not apply the change to the device.
	 */
	public int setPreviewFormat(int format){
		if(isClosed()){
			return -2;
		}else{
			if(format == mParameters.getPreviewFormat()){
				return 0;
			}else{
				List<Integer> formats = mParameters.getSupportedPreviewFormats();
				if(formats.contains(format)){
					mParameters.setPreviewFormat(format);
					return 1;
				}else{
					XbLog.i(tag, " not support format:"+format);
					return -1;
				}
			}
		}
	}
	
	public void addUpdateCameraParameters(UpdateCameraParameters ucp){
		if(mUpdateCameraParameters == null){
			mUpdateCameraParameters = new ArrayList<UpdateCameraParameters>();
		}
		if(!mUpdateCameraParameters.contains(ucp)){
			mUpdateCameraParameters.add(ucp);
		}
	}
	
	public void removeUpdateCameraParameters(UpdateCameraParameters ucp){
		if(mUpdateCameraParameters != null){
			mUpdateCameraParameters.remove(ucp);
		}
	}
	
	/**
	 * The format goes into the cached parameters first. The camera-thread task applies them before
	 * attaching buffers, so the buffers match the applied preview.
	 */
	public synchronized void startPreviewCallback(int formatNV21){
		setPreviewFormat(formatNV21);
		mCameraHandler.post(new Runnable() {
			
			@Override
			public void run() {
				applyParameters();
				startPreviewCallback2();
			}
		});
	}
	
	public synchronized void startPreviewCallback(){
		mCameraHandler.post(new Runnable() {
			
			@Override
			public void run() {
				startPreviewCallback2();
			}
		});
	}
	
	/**
	 * Does nothing while closed or before onCameraOpend has set mCanCamera.
	 */
	private synchronized void startPreviewCallback2(){
		if(isClosed() || !mCanCamera){
			return;
		}
		firstFrame = true;
		XbLog.i(tag, "startPreviewCallback");
		Size previewSize = mParameters.getPreviewSize();
		XbLog.i(tag, "startPreviewCallback: preview"+previewSize.width+"x"+previewSize.height+"format:"+mParameters.getPreviewFormat());
		// reallocate the callback buffers when the frame size changed
		if(buffer == null || buffer.length != previewSize.height*previewSize.width*3/2){
			// The callback is detached before the old buffers are dropped so the camera stops
			// filling them.
			camera.setPreviewCallbackWithBuffer(null);
			buffer = null;
			buffer2 = null;
			buffer3 = null;
			buffer4 = null;
			// Width*height*3/2 bytes fits one 12-bit-per-pixel YUV420 frame such as NV21; 640x480
			// gives 460800 bytes. Four buffers are queued so the camera can fill one while others
			// are processed.
			buffer = new byte[previewSize.height*previewSize.width*3/2];
			buffer2 = new byte[previewSize.height*previewSize.width*3/2];
			buffer3 = new byte[previewSize.height*previewSize.width*3/2];
			buffer4 = new byte[previewSize.height*previewSize.width*3/2];
			camera.addCallbackBuffer(buffer);
			camera.addCallbackBuffer(buffer2);
			camera.addCallbackBuffer(buffer3);
			camera.addCallbackBuffer(buffer4);
			camera.setPreviewCallbackWithBuffer(this);
		}else{
			// The buffers already queued are the right size and are reused.
			camera.setPreviewCallbackWithBuffer(this);
		}
		firstFrame = true;
		mIsPreviewCallBack = true;
	}
	
	/**
	 * Because stopPreviewCallBack2 nulls the buffers, the restart always allocates new ones.
	 */
	public void restartPreviewCallback(){
		mCameraHandler.post(new Runnable() {
			
			@Override
			public void run() {
				stopPreviewCallBack2();
				startPreviewCallback2();
			}
		});
	}
	
	public synchronized void stopPreviewCallBack(){
		mCameraHandler.post(new Runnable() {
			
			@Override
			public void run() {
				stopPreviewCallBack2();
			}
		});
	}
	/**
	 * Detaches frame delivery and drops the buffers, so the next startPreviewCallback2 reallocates
	 * them.
	 */
	private synchronized void stopPreviewCallBack2(){
		if(camera != null){
			camera.setPreviewCallbackWithBuffer(null);
		}
		firstFrame = true;
		buffer = null;
		buffer2 = null;
		buffer3 = null;
		buffer4 = null;
		mIsPreviewCallBack = false;
		XbLog.i(tag, "stopPreviewCallBack");
	}
	
	private void setPreviewCallbackWithBuffer(final PreviewCallback cb){
		mCameraHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(camera != null){
					camera.setPreviewCallbackWithBuffer(cb);
				}
			}
		});
		
	}

	public boolean isPreviewCallBack() {
		return mIsPreviewCallBack;
	}

	/**
	 * Kept so their length can be compared with the current preview size.
	 */
	byte[] buffer,buffer2,buffer3,buffer4;
	private boolean firstFrame = true;
	

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (data == null || !mCanCamera) {
			return;
		}
		// the first frame after (re)starting is skipped
		if (firstFrame) {
			firstFrame = false;
			camera.addCallbackBuffer(data);
			return;
		}
		// Frame rate is frames times 1000 over elapsed milliseconds: 30 frames in 1000 ms logs 30,
		// and then the window resets.
		if (time == 0) {
			time = System.currentTimeMillis();
		}
		times++;
		long time2 = System.currentTimeMillis();
		if (time2 - time >= 1000) {
			XbLog.d(tag, "onPreviewFrame:" + times * 1000 / (time2 - time));
			time = time2;
			times = 0;
		}
		
		if(mPreviewCallbacks != null && !mPreviewCallbacks.isEmpty()){
			synchronized (mPreviewCallbacks) {
				// Iterates a snapshot array, so a callback that removes itself does not disturb
				// the loop.
				for(PreviewCallback pc:mPreviewCallbacks.toArray(new PreviewCallback[0])){
					pc.onPreviewFrame(data, camera);
				}
			}
		}

		// Returning the buffer lets the camera fill it again and keeps the queue of four full.
		camera.addCallbackBuffer(data);
		
	}
	
	public void setPictureSize(String pictureSize){
		int []ps = CameraUtil.parseSize(pictureSize);
		setPictureSize(ps[0], ps[1]);
	}
	
	public void setPictureSize(Camera.Size size){
		setPictureSize(size.width, size.height);
	}
	
	/**
	 * Applies only when a device is open and lists the size, then reruns updateCameraParameters,
	 * which applies the cached parameters.
	 */
	public synchronized void setPictureSize(int width,int height){
		if(isCameraAlive()){
			List<Camera.Size> list = mParameters.getSupportedPictureSizes();
			if(isSupportedSize(width, height, list)){
				mParameters.setPictureSize(width, height);
				updateCameraParameters();
			}else{
				XbLog.i(tag, width+"x"+height+"is not supported");
			}
		}
	}
	
	public int setPreviewSize(String previewSize){
		int []ps = CameraUtil.parseSize(previewSize);
		return setPreviewSize(ps[0], ps[1]);
	}
	
	public int setPreviewSize(Camera.Size size){
		return setPreviewSize(size.width, size.height);
	}
	
	/**
	 * Returns -2 when closed, 0 when unchanged, 1 when changed and -1 when unsupported. Listeners
	 * hear about the new size right away, while the stop, apply and restart of the preview run
	 * later on the camera thread.
	 */
	public synchronized int setPreviewSize(int width,int height){
		if(isClosed()){
			return -2;
		}
		
		Camera.Size oldSize = mParameters.getPreviewSize();
		if(oldSize.width == width && oldSize.height == height){
			XbLog.i(tag, "setPreviewSize is equals old");
			return 0;
		}
		List<Camera.Size> list = mParameters.getSupportedPreviewSizes();
		if(isSupportedSize(width, height, list)){
			XbLog.i(tag, "setPreviewSize"+width+"x"+height);
			mParameters.setPreviewSize(width, height);
			onPreviewChanged(mParameters.getPreviewSize());
			mCameraHandler.post(new Runnable() {
				
				@Override
				public void run() {
					stopPreview();
					applyParameters();
					startPreview();
				}
			});
			return 1;
		}else{
			XbLog.i(tag, width+"x"+height+"is not supported");
			return -1;
		}
	}
	
	/**
	 * Listeners get the size already stored in the cached parameters.
	 */
	protected void onPreviewChanged(Size size){
		XbLog.i(tag, "preview size:"+size.width+"x"+size.height);
		if(mPreviewChangedListeners != null){
			for(PreviewChangedListener pcl:mPreviewChangedListeners){
				pcl.onPreviewChanged(size);
			}
		}
	}
	
	public void addPreviewChangedListener(PreviewChangedListener pcl){
		if(mPreviewChangedListeners == null){
			mPreviewChangedListeners = new ArrayList<PreviewChangedListener>();
		}
		if(!mPreviewChangedListeners.contains(pcl)){
			mPreviewChangedListeners.add(pcl);
		}
	}

	public void removePreviewChangedListener(PreviewChangedListener pcl){
		if(mPreviewChangedListeners != null){
			mPreviewChangedListeners.remove(pcl);
		}
	}
	
	public interface PreviewChangedListener{
		public void onPreviewChanged(Size previewSize);
	}

}
