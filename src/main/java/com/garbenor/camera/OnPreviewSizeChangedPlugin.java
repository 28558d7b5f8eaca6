/*
 * Activity plugin interface that receives a Camera.Size when the preview size changes.
 */
package com.garbenor.camera;

import android.hardware.Camera;

import com.garbenor.core.ActivityBasePlugin;

public interface OnPreviewSizeChangedPlugin extends ActivityBasePlugin{
	
	public void onPreviewSizeChanged(Camera.Size size);
}
