/*
 * Owns the single android.hardware.Camera device for the app: it opens it, switches between the
 * rear camera (position 0) and the front camera (position 1), and releases it. open either opens a
 * device at the stored position, retrying on failure, or reconnects a device already held and
 * restores the saved parameters. switchCamera releases the current device and opens the other one,
 * falls back when that fails, and reports the outcome to an optional listener. The open, switch
 * and release methods all synchronize on the holder, so they do not interleave.
 */
package com.garbenor.camera;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.Build;
import android.os.HandlerThread;
import android.util.Log;

import com.garbenor.util.XbLog;

import java.io.IOException;

public class CameraHolder {
	private static final String TAG = "CameraHolder";
	/**
	 * Parameters read after each switch or first open, and reapplied when open reconnects an
	 * existing device.
	 */
	private Camera.Parameters mParameters;
	private Camera mCameraDevice;
	private static CameraHolder sHolder;
	/**
	 * Camera id used by open; switchCamera flips it between 0 and 1.
	 */
	private int positon = 0;// 0 后置摄像头,1前置摄像头
	private CameraHolderListener listener;

	private CameraHolder() {
		new HandlerThread(TAG).start();
	}

	/**
	 * Synchronized so that concurrent first calls do not create two holders.
	 */
	public synchronized static CameraHolder instance() {
		if (sHolder == null) {
			sHolder = new CameraHolder();
		}
		return sHolder;
	}

	public interface CameraHolderListener {
		/** @param flag 0 后置摄像头 1前置摄像头 */
		void switchCameraResult(int flag, boolean success);
	}

	public void setListener(CameraHolderListener listener) {
		this.listener = listener;
	}

	public Camera getCamera() {
		return mCameraDevice;
	}

	public int getCameraId() {
		return positon;
	}

	@SuppressLint("NewApi")
	public Camera open(boolean retry) throws com.garbenor.camera.XCamera.CameraHardwareException {
		synchronized (this) {
			// With no device held, a new one is opened; otherwise the else branch reconnects the
			// existing device.
			if (mCameraDevice == null) {
				int retryCount = 0;
				RuntimeException ex = null;
				do {
					try {
						// Before API 9, Camera.open takes no id, so the default camera is used and
						// the position is forced to 0.
						if (Build.VERSION.SDK_INT > 8) {
							XbLog.i(TAG, "Camera open()");
							mCameraDevice = Camera.open(positon);
							XbLog.i(TAG, "Camera open() end");
						} else {
							mCameraDevice = Camera.open();
							positon = 0;
						}
						mParameters = mCameraDevice.getParameters();
					} catch (RuntimeException e) {
						ex = e;
						XbLog.i(TAG, "create mCameraDevice null");
						// With retry, each failure waits 300 ms, for up to 16 attempts or about
						// 4.8 s in all. Without retry, the loop makes a single attempt.
						if (retry) {
							try {
								Thread.sleep(300);
							} catch (InterruptedException ex2) {
								// ignore
							}
							++retryCount;
						}
					}
				} while (retryCount < 16 && retry && mCameraDevice == null);

				// Wraps the last failure from the loop so that callers see a
				// CameraHardwareException.
				if (mCameraDevice == null && ex != null) {
					throw new XCamera.CameraHardwareException(ex);
				}
			} else {
				try {
					// Regains access to the device still held, then reapplies the saved
					// parameters.
					mCameraDevice.reconnect();
				} catch (IOException e) {
					Log.e(TAG, "reconnect failed.");
					throw new XCamera.CameraHardwareException(e);
				}
				mCameraDevice.setParameters(mParameters);
			}
			return mCameraDevice;
		}
	}

	/** 切换摄像头 */
	@SuppressLint("NewApi")
	public synchronized Camera.Parameters switchCamera() throws com.garbenor.camera.XCamera.CameraHardwareException {
		// Returns null without touching the device when below API 9, when there is at most one
		// camera, or when no device is open.
		if (Build.VERSION.SDK_INT < 9) {
			return null;
		}
		if (Camera.getNumberOfCameras() <= 1) { // 只有一个摄像头则不切换
			return null;
		}
		if (mCameraDevice == null) {
			return null;
		}
		if (positon == 0) {
			// The current device is stopped and released before the other camera is opened.
			mCameraDevice.setPreviewCallbackWithBuffer(null);
			mCameraDevice.stopPreview();
			mCameraDevice.release();
			mCameraDevice.setZoomChangeListener(null);

			try {
				// The position is updated before opening, so a success leaves it pointing at the
				// front camera.
				positon = 1;
				mCameraDevice = Camera.open(positon);
				if (listener != null) {
					listener.switchCameraResult(1, true);
				}
			} catch (RuntimeException ex) {
				try {
					// If the front camera fails, the default camera is opened and the position
					// reset to 0, and the listener hears that the switch to 1 failed.
					mCameraDevice = Camera.open();
					positon = 0; // 默认用后置摄像头
					if (listener != null) {
						listener.switchCameraResult(1, false);
					}
				} catch (RuntimeException e2) {
					mCameraDevice = null;
					Log.e(TAG, "fail to connect Camera", e2);
					throw new XCamera.CameraHardwareException(e2);
				}
			}
			// Parameters from the newly opened device become the saved set returned to the caller.
			mParameters = mCameraDevice.getParameters();
		} else if (positon == 1) {
			mCameraDevice.setPreviewCallbackWithBuffer(null);
			mCameraDevice.stopPreview();
			mCameraDevice.release();
			mCameraDevice.setZoomChangeListener(null);

			try {
				positon = 0;
				mCameraDevice = Camera.open(positon);
				if (listener != null) {
					listener.switchCameraResult(0, true);
				}
			} catch (RuntimeException ex) {
				try {
					positon = 1;
					// If the rear camera fails, the front camera is reopened, and the listener
					// hears that the switch to 0 failed.
					mCameraDevice = Camera.open(positon);
					if (listener != null) {
						listener.switchCameraResult(0, false);
					}
				} catch (RuntimeException e2) {
					// When both opens fail, no device is held and the caller receives the
					// exception.
					mCameraDevice = null;
					Log.e(TAG, "fail to connect Camera", e2);
					throw new XCamera.CameraHardwareException(e2);
				}
			}
			mParameters = mCameraDevice.getParameters();
		}
		return mParameters;
	}

	public synchronized void release() {
		if (mCameraDevice != null) {
			// Preview is stopped before the device is released.
			mCameraDevice.stopPreview();
		}
		releaseCamera();
	}

	private synchronized void releaseCamera() {
		if (mCameraDevice == null) {
			return;
		}
		mCameraDevice.release();
		mCameraDevice = null;
	}
}
