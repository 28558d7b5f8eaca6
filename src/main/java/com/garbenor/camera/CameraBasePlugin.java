/*
 * Empty base interface for camera plugins, extended by CameraRunChangedPlugin.
 */
package com.garbenor.camera;

public interface CameraBasePlugin{

}
