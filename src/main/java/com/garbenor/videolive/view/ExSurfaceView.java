package com.garbenor.videolive.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The preview SurfaceView of the plain camera screen, with setKeepSurfaceAlive; the view is
 * com.garbenor.camera.ui.ExSurfaceView.
 */
public class ExSurfaceView extends com.garbenor.camera.ui.ExSurfaceView {

	public ExSurfaceView(Context context) {
		super(context);
	}

	public ExSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
