/*
 * Callbacks that tell activity plugins when the camera service attaches or detaches.
 */
package com.garbenor.camera;

import com.garbenor.core.ActivityBasePlugin;

public interface CameraServiceActivityPlugin extends ActivityBasePlugin{

	public void onAttachService(CameraService service);
	
	public void onDeathService(CameraService service);
}
