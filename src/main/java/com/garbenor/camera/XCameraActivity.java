/*
 * Hosts the camera screen and picks its plugins from CameraUtil's pick-video and pick-image
 * checks: video only, picture only, or both cameras at once. In the combined mode, both cameras
 * send thumbnails to setThumb and ask this activity before each capture. Each such request passes
 * through checkAndLocked, whose short timed lock turns away taps that come too soon after the last
 * one. The activity also hides its top and bottom bars while a choose view shows, and it sizes the
 * surface view to the preview's aspect ratio.
 */
package com.garbenor.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.garbenor.core.BaseActivity;

public class XCameraActivity extends CameraBaseActivity implements OnThumbResultListener, OnChooseViewListener,
		LockListener, PictureCamera.OnInterceptTakePictureListener,VideoCamera.OnInterceptTakeVideoListener,SurfaceCameraActivity.OnPreviewSizeChangedPlugin{

	PictureCamera mPictureCamera;
	VideoCamera mVideoCamera;
	
	boolean mIsLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The video check runs first, so if both checks are true, only the video camera is
		// registered.
		if(isVideo()){
			registerPlugin(mVideoCamera = new VideoCamera());
			SurfaceCameraActivity.get(this).video().setCameraCloseDelay(0);
		}else if(isPicture()){
			registerPlugin(mPictureCamera = new PictureCamera().setOnChooseViewListener(this));
			SurfaceCameraActivity.get(this).picture().setCameraCloseDelay(0);
		}else{
			registerPlugin(mPictureCamera = new PictureCamera()
				.setOnThumbResultListener(this)
				.setOnInterceptTakePictureListener(this));
			registerPlugin(mVideoCamera = new VideoCamera()
				.setOnThumbResultListener(this)
				.setOnInterceptTakeVideoListener(this));
			SurfaceCameraActivity.get(this);
		}
		
		registerPlugin(this);
		registerPlugin(new AdjustZoomSizePlugin());
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mHasTitle = false;
		ba.mActivityLayoutId = R.layout.activity_camera;
	}
	
	public boolean isPicture(){
		return isPickImage();
	}
	
	public boolean isVideo(){
		return isPickVideo();
	}
	
	public boolean isPickVideo(){
		return CameraUtil.isPickVideo(this);
	}
	
	public boolean isPickImage(){
		return CameraUtil.isPickImage(this);
	}
	
	public SurfaceView getSurfaceView(){
		return (SurfaceView) findViewById(R.id.surface);
	}
	
	public void addRotateView(RotateView view){
		SurfaceCameraActivity.get(this).addRotateView(view);
	}
	
	@Override
	public void takePicture(){
		if(mPictureCamera != null){
			mPictureCamera.takePicture();
		}
	}
	
	@Override
	public void setThumb(Bitmap bitmap, String path) {
	}

	@Override
	public boolean onThumbResult(Bitmap bitmap, String path) {
		setThumb(bitmap, path);
		return true;
	}

	public PictureCamera getPictureCamera() {
		return mPictureCamera;
	}

	public VideoCamera getVideoCamera() {
		return mVideoCamera;
	}

	public int getRotation(){
    	return SurfaceCameraActivity.get(this).getRotation();
    }

	@Override
	public void onChooseViewVisiableChanged(boolean isShown) {
		if(isShown){
			findViewById(R.id.layoutBottom).setVisibility(View.GONE);
			findViewById(R.id.layoutTop).setVisibility(View.GONE);
		}else{
			findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutTop).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Posted by setLock, this clears the lock once its delay has passed.
	 */
	Runnable mLockRunnable = new Runnable() {
		
		@Override
		public void run() {
			mIsLock = false;
		}
	};

	@Override
	public void setLock(long time) {
		mIsLock = true;
		
		// Any pending unlock is removed before the new one is posted, so an earlier, shorter lock
		// cannot end the new one too soon.
		removeCallbacks(mLockRunnable);
		postDelayed(mLockRunnable, time);
	}

	@Override
	public boolean isLocked() {
		return mIsLock;
	}

	/**
	 * Returns true while a lock is active; otherwise it starts a lock of time milliseconds and
	 * returns false.
	 */
	@Override
	public boolean checkAndLocked(long time) {
		if(isLocked()){
			return true;
		}else{
			setLock(time);
			return false;
		}
	}

	@Override
	public boolean onIntercepTakePicture(PictureCamera pictureCamera) {
		// A picture blocks further captures for 200 ms; a video, in the method below, for 500 ms.
		return checkAndLocked(200);
	}
	
	@Override
	public boolean onIntercepTakeVideo(VideoCamera videoCamera) {
		return checkAndLocked(500);
	}

	/**
	 * The preview's width/height ratio is applied against the root's width to get the height. For
	 * a 1280x720 preview on a 1080x2340 root, nh is 1920, which is below 2340. The width then
	 * becomes 2340/1.78, about 1316, with left and right margins of -118, so the view overflows
	 * both sides equally.
	 */
	@Override
	public void onPreviewSizeChanged(Camera.Size size) {
		View surfaceView = findViewById(R.id.surface);
		View root = surfaceView.getRootView();
		float pw = (float)size.width / (float)size.height;
		int rw = root.getWidth();
		int rh = root.getHeight();
		int nh = (int) ((float)rw * pw);
		if(nh < rh){
			nh = (int) ((float)rh / pw);
			
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
			params.width = nh;
			params.height = rh;
			
			params.topMargin = 0;
			params.bottomMargin = 0;
			
			params.leftMargin = (rw - nh) / 2;
			params.rightMargin = params.leftMargin;
			
			surfaceView.setLayoutParams(params);
		}else{
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
			params.width = rw;
			params.height = nh;
			
			params.leftMargin = 0;
			params.rightMargin = 0;
			
			params.topMargin = (rh - nh) / 2;
			params.bottomMargin = params.topMargin;
			
			surfaceView.setLayoutParams(params);
		}
	}
	
}
