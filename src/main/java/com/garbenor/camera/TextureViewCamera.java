/*
 * Makes a TextureView the preview target for SurfaceCameraActivity. The preview starts when the
 * texture becomes available. When the texture is destroyed, the preview stops and the reference is
 * cleared. setCameraView hands the held texture to the activity, which ignores it while the
 * surface is flagged dead.
 */
package com.garbenor.camera;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.TextureView;

import com.garbenor.util.XbLog;

public class TextureViewCamera implements TextureView.SurfaceTextureListener,SurfaceCameraActivity.CameraView{
	
	static final String tag = "TextureViewCamera";
	SurfaceTexture mSurfaceTexture;
	SurfaceCameraActivity mCameraActivity;
	TextureView mTextureView;
	
	public TextureViewCamera(TextureView textureView,SurfaceCameraActivity activity){
		mCameraActivity = activity;
		mTextureView = textureView;
		mTextureView.setSurfaceTextureListener(this);
	}
	
	@SuppressLint("NewApi")
	public void onResume() {
		if(mSurfaceTexture != null && Build.VERSION.SDK_INT >= 16){
			mTextureView.setSurfaceTexture(mSurfaceTexture);
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		XbLog.i(tag, "onSurfaceTextureAvailable");
		mSurfaceTexture = surface;
		mCameraActivity.setSurfaceAlive(true);
		mCameraActivity.startPreview();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		XbLog.i(tag, "onSurfaceTextureSizeChanged");
		mSurfaceTexture = surface;
		mCameraActivity.setSurfaceAlive(true);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		XbLog.i(tag, "onSurfaceTextureDestroyed");
		mCameraActivity.setSurfaceAlive(false);
		mCameraActivity.stopPreview();
		mSurfaceTexture = null;
		// Returning true lets the TextureView release the texture itself, which is why the
		// reference was cleared.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}

	@Override
	public void setCameraView(SurfaceCameraActivity cameraActivity) {
		cameraActivity.setPreviewTextureAsync(mSurfaceTexture);
	}

}
