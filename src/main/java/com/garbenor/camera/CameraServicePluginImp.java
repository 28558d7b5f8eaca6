/*
 * Listener that creates the camera plugin a service should host.
 */
package com.garbenor.camera;

import com.garbenor.core.module.AppBaseListener;

public interface CameraServicePluginImp extends AppBaseListener{

	public CameraBasePlugin createServicePlugin();
}
