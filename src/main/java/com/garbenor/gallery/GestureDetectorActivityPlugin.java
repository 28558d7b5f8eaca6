/*
 * Turns single taps on an activity into a shown/hidden toggle. The GestureDetector is built when
 * the plugin attaches, and dispatchTouchEvent feeds it every touch. On each single tap the flag
 * flips, and every plugin of the activity that implements OnTounchToggleListener is told the new
 * state. The detector exists only after onAttachActivity, so attachment must come before any touch
 * reaches the plugin.
 */
package com.garbenor.gallery;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;

public class GestureDetectorActivityPlugin extends ActivityPlugin<BaseActivity>{
	
	GestureDetector mGestureDetector;
	/**
	 * Current shown state, flipped on every single tap. The no-argument constructor starts it as
	 * true.
	 */
	boolean mIsShown;
	
	public static interface OnTounchToggleListener extends ActivityBasePlugin{
		public void onTounchToggle(boolean bShown);
	}
	
	public GestureDetectorActivityPlugin(){
		this(true);
	}
	
	public GestureDetectorActivityPlugin(boolean bShown){
		mIsShown = bShown;
	}
	
	@Override
	protected void onAttachActivity(final BaseActivity activity) {
		super.onAttachActivity(activity);
		// The detector needs mActivity as its context, which is why it is created on attach and
		// not in the constructor.
		mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// each tap flips the shown state and reports it to every listener
				mIsShown ^= true;
				for(OnTounchToggleListener p : activity.getPlugins(OnTounchToggleListener.class)){
					p.onTounchToggle(mIsShown);
				}
				// Returns the default result, so the tap is not reported as consumed.
				return super.onSingleTapUp(e);
			}
		});
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector only observes the event, which is then passed on unchanged.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

}
