package com.garbenor.videolive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garbenor.video.R;

/**
 * The frame shown over the preview while a picture is taken: showSuccess draws the focused frame
 * as the view's background, clear removes it.
 */
public class FocusRectangle extends View {

	public FocusRectangle(Context context) {
		super(context);
	}

	public FocusRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showSuccess() {
		setBackgroundResource(R.drawable.focus_focused);
	}

	public void clear() {
		setBackgroundResource(0);
	}
}
