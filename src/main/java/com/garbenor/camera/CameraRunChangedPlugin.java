/*
 * Camera plugin contract that receives a boolean when the run state changes.
 */
package com.garbenor.camera;

public interface CameraRunChangedPlugin extends CameraBasePlugin{

	void onRunChanged(boolean run);
}
