/*
 * Shows and hides a progress panel inside a BaseActivity, registered as one plugin per activity.
 * showProgress makes the panel visible with a message and records that, so dismissProgress hides
 * it only after a show.
 */
package com.garbenor.videolive.video.videoback;

import android.view.View;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.video.R;
import com.garbenor.videolive.utils.XUtils;

public class VideoBackProgressManager extends ActivityPlugin<BaseActivity> {

	private VideoBackProgressManager(){}
	
	/**
	 * Returns the first instance already registered on this activity, or creates and registers
	 * one, so repeated calls share one manager and its shown flag.
	 */
	public static VideoBackProgressManager get(BaseActivity ba){
		for(VideoBackProgressManager se:ba.getPlugins(VideoBackProgressManager.class)){
			return se;
		}
		VideoBackProgressManager sm = new VideoBackProgressManager();
		ba.registerPlugin(sm);
		return sm;
	}

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
	}
	
	public void showProgress(int res){
		showProgress(mActivity.getString(res));
	}
	
	boolean isProgressShown;
	public void showProgress(String msg){
		View view = mActivity.findViewById(R.id.llprogress);
		view.setVisibility(View.VISIBLE);
		((TextView)view.findViewById(R.id.tvprogress)).setText(XUtils.safeText(msg));
		isProgressShown = true;
	}
	
	public void dismissProgress(){
		if(isProgressShown){
			View view = mActivity.findViewById(R.id.llprogress);
			view.setVisibility(View.GONE);
			isProgressShown = false;
		}
	}
}
