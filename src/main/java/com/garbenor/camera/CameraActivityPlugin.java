/*
 * Activity plugin contract called when the shared camera opens and closes.
 */
package com.garbenor.camera;

import com.garbenor.core.ActivityBasePlugin;

public interface CameraActivityPlugin extends ActivityBasePlugin{

	abstract void onCameraOpend(XCamera camera);
	abstract void onCameraClosed();
}
