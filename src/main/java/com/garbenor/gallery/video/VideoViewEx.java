/*
 * A VideoView that rescales its measured size against XApplication's screen dimensions after
 * normal measuring. It scales to the screen width when, in landscape, its height is below the
 * usable screen height, or, in portrait, its width is below the screen width.
 */
package com.garbenor.gallery.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.garbenor.core.XApplication;

public class VideoViewEx extends VideoView {

	public VideoViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VideoViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoViewEx(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int screenW = XApplication.getScreenWidth();
		// The context must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity) getContext();
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;

        int screenH = XApplication.getScreenHeight() - statusBarHeight;
        WindowManager.LayoutParams lpw = window.getAttributes();
        // Compared with ==, so the status bar height is kept out only when FLAG_FULLSCREEN is the
        // only flag set.
        if (lpw.flags == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
        	screenH = XApplication.getScreenHeight();
        } 
		
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && h < screenH) {
			// The h > 0 and w > 0 guards avoid division by zero. Integer division truncates: a
			// measured 800x450 with screenW 1280 becomes 2275x1280 here.
			if (h > 0) {
				setMeasuredDimension(w * screenW / h, screenW);
			}
		} else if(orientation == Configuration.ORIENTATION_PORTRAIT && w < screenW){
			if(w > 0){
				// Example: a measured 640x360 with screenW 1080 becomes 1080x607.
				setMeasuredDimension(screenW, h * screenW / w);
			}
		}
	}
}
