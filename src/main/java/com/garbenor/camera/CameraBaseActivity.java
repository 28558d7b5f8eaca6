/*
 * Base activity for camera screens that holds the shared XCamera and forwards preview-callback
 * start and stop to it. Subclasses supply picture taking and thumbnail display. isVideoRuning
 * reports false unless a subclass overrides it.
 */
package com.garbenor.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;

import com.garbenor.core.BaseActivity;

public abstract class CameraBaseActivity extends BaseActivity {

	protected XCamera mCamera = XCamera.get();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public XCamera getXCamera(){
		return mCamera;
	}
	
	public Camera getCamera(){
		return mCamera.getCamera();
	}

	public abstract void takePicture();

	public abstract void setThumb(Bitmap bitmap, String path);

	// -----------------previewcallback--------------//
	public void startPreviewCallBack() {
		mCamera.startPreviewCallback();
	}

	public void stopPreviewCallBack() {
		mCamera.stopPreviewCallBack();
	}

	public boolean isVideoRuning() {
		return false;
	}
}
