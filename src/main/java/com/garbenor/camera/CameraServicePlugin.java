/*
 * Service-side plugin notified on service attach and on service destruction.
 */
package com.garbenor.camera;

public interface CameraServicePlugin<T extends CameraService> extends CameraBasePlugin{

	public void onAttachService(T cameraService);
	
	public void onServiceDestory();
}
