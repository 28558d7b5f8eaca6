package com.garbenor.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garbenor.camera.R;

/**
 * The frame shown where the camera focuses: white while focusing, green when focused, red when it
 * failed; it goes away a second after the end.
 */
public class FastFocusRectangle extends View {
	
	public FastFocusRectangle(Context context) {
		super(context);
	}
	
	public FastFocusRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void showStart(){
		removeCallbacks(mClear);
		setBackgroundResource(R.drawable.focus_focusing);
	}
	
	public void showEnd(boolean success){
		setBackgroundResource(success ? R.drawable.focus_focused : R.drawable.focus_focus_failed);
		removeCallbacks(mClear);
		postDelayed(mClear, 1000);
	}
	
	private Runnable mClear = new Runnable() {
		
		@Override
		public void run() {
			setBackgroundResource(0);
		}
	};
}
