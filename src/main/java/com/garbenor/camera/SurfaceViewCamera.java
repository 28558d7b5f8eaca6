/*
 * Makes a SurfaceView the preview target for SurfaceCameraActivity. Holder callbacks set the
 * activity's surface-alive flag and start or stop the preview. The open and close callbacks show
 * or hide the view, and setCameraView passes on the latest holder. Hiding a SurfaceView destroys
 * its surface and showing it recreates it, so surfaceChanged restarts the preview after each
 * reopen.
 */
package com.garbenor.camera;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.garbenor.util.XbLog;

public class SurfaceViewCamera implements SurfaceHolder.Callback, SurfaceCameraActivity.CameraInterceptListener, SurfaceCameraActivity.CameraView{
	
	static final String tag = "SurfaceViewCamera";
	SurfaceView mSurfaceView;
	SurfaceCameraActivity mCameraActivity;
	SurfaceHolder mSurfaceHolder;

	public SurfaceViewCamera(SurfaceView surface, SurfaceCameraActivity activity) {
		mCameraActivity = activity;
		mSurfaceView = surface;
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// Push buffers were required for camera preview on old API levels; newer ones ignore this
		// setting.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Replaces any intercept listener set earlier on the activity.
		activity.setCameraInterceptListener(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		XbLog.i(tag, "surfaceCreated");
		mSurfaceHolder = holder;
		mCameraActivity.setSurfaceAlive(true);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		XbLog.i(tag, "surfaceChanged");
		mSurfaceHolder = holder;
		mCameraActivity.setSurfaceAlive(true);
		mCameraActivity.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Preview stops before the surface goes away.
		XbLog.i(tag, "surfaceDestroyed");
		mCameraActivity.setSurfaceAlive(false);
		mCameraActivity.stopPreview();
	}

	@Override
	public void onOpen() {
		mSurfaceView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClose() {
		mSurfaceView.setVisibility(View.GONE);
	}

	@Override
	public void setCameraView(SurfaceCameraActivity cameraActivity) {
		cameraActivity.setPreviewDisplayAsync(mSurfaceHolder);
	}

}
