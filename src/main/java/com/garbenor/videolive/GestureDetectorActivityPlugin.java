/*
 * Turns single taps anywhere in the activity into a shown/hidden toggle. Every touch event is fed
 * to a gesture detector, and each single tap flips mIsShown and tells every OnTounchToggleListener
 * plugin the new state.
 */
package com.garbenor.videolive;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;

public class GestureDetectorActivityPlugin extends ActivityPlugin<BaseActivity>{
	
	GestureDetector mGestureDetector;
	boolean mIsShown;

	public GestureDetectorActivityPlugin() {
		this(true);
	}
	
	public GestureDetectorActivityPlugin(boolean initValue) {
		mIsShown = initValue;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// The detector is created on attach, so touch dispatch relies on the plugin already being
		// attached.
		mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// XOR with true flips the flag: starting from the default true, the first tap
				// reports false.
				mIsShown ^= true;
				for(OnTounchToggleListener p:mActivity.getPlugins(OnTounchToggleListener.class)){
					p.onTounchToggle(mIsShown);
				}
				return super.onSingleTapUp(e);
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}



	public interface OnTounchToggleListener extends ActivityBasePlugin{
		public void onTounchToggle(boolean isShow);
	}
}
