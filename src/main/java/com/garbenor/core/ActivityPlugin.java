package com.garbenor.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * A piece of activity behaviour that lives beside the activity. The host attaches it at
 * registration and forwards its life cycle, back key, touches and activity results to it.
 */
public class ActivityPlugin<T extends Activity> implements ActivityBasePlugin {

	protected T mActivity;

	/**
	 * Attaches the plugin at once; onAttachActivity runs before this returns.
	 */
	public void setActivity(T activity) {
		onAttachActivity(activity);
	}

	protected void onAttachActivity(T activity) {
		mActivity = activity;
	}

	protected void onPostCreate(Bundle savedInstanceState) {
	}

	protected void onResume() {
	}

	protected void onPause() {
	}

	protected void onDestroy() {
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * @return true when the plugin has handled the back key, so the host does nothing more
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Sees every touch before the activity's views do.
	 * 
	 * @return true to consume the event, so it never reaches the views
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return false;
	}
}
