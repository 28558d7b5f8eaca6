/*
 * Callbacks reporting when a camera opens, closes, or fails with an error code.
 */
package com.garbenor.camera;

import android.hardware.Camera;

public interface XCameraListener {
	
	public void onCameraOpend(Camera camera);
	
	public void onCameraClose();
	
	public void onCameraError(int error);
	
}
