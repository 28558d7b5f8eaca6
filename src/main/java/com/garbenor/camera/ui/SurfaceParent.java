package com.garbenor.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the camera preview view. While the camera is paused the preview is hidden (a hidden
 * SurfaceView gives up its surface); resume shows it again, so a new surface is made for the
 * camera.
 */
public class SurfaceParent extends FrameLayout {

	public SurfaceParent(Context context) {
		super(context);
	}
	
	public SurfaceParent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void resume(){
		for(int i = 0; i < getChildCount(); i++){
			getChildAt(i).setVisibility(View.VISIBLE);
		}
	}
	
	public void pause(){
		for(int i = 0; i < getChildCount(); i++){
			getChildAt(i).setVisibility(View.GONE);
		}
	}
}
