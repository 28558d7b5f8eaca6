package com.garbenor.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera preview's SurfaceView. While "keep surface alive" is set it tells SurfaceView its
 * window is always visible, so the surface (and with it the preview and a recording) outlives a
 * hidden window; otherwise it behaves like a plain SurfaceView.
 * (waiqing.vedioback.ExSurfaceView does the same unconditionally; a subclass of it could not
 * switch that off, so this one stands beside it.)
 */
public class ExSurfaceView extends SurfaceView {
	
	boolean mKeepSurfaceAlive;
	int mWindowVisibility = VISIBLE;

	public ExSurfaceView(Context context) {
		super(context);
		init();
	}
	
	public ExSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		// Ignored from API 11, but older devices need it for a camera preview.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	/**
	 * Switching it off while the window is hidden lets the surface go at once.
	 */
	public void setKeepSurfaceAlive(boolean keep){
		mKeepSurfaceAlive = keep;
		if(getWindowToken() != null){
			super.onWindowVisibilityChanged(keep ? VISIBLE : mWindowVisibility);
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		mWindowVisibility = visibility;
		super.onWindowVisibilityChanged(mKeepSurfaceAlive ? VISIBLE : visibility);
	}
}
