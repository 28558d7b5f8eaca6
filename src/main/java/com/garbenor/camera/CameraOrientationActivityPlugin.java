/*
 * Connects an activity to the shared CameraOrientationManager. While the activity is resumed, it
 * listens for orientation changes, rotates the registered RotateViews, and forwards the degrees to
 * every OnOrientationchangedPlugin on the activity. get returns the plugin already registered on
 * the activity or registers a new one.
 */
package com.garbenor.camera;

import android.annotation.SuppressLint;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.util.XbLog;

import java.util.Collection;
import java.util.Vector;

public class CameraOrientationActivityPlugin extends ActivityPlugin<BaseActivity> 
	implements CameraOrientationManager.OrientationchangedListener{

	static final String tag = CameraOrientationActivityPlugin.class.getSimpleName();
	
	/**
	 * Returns the first registered instance in iteration order; one is created and registered only
	 * when none exists.
	 */
	public static CameraOrientationActivityPlugin get(BaseActivity activity){
		Collection<CameraOrientationActivityPlugin> c = activity.getPlugins(CameraOrientationActivityPlugin.class);
		for(CameraOrientationActivityPlugin plugin:c){
			return plugin;
		}
		CameraOrientationActivityPlugin plugin = new CameraOrientationActivityPlugin();
		activity.registerPlugin(plugin);
		return plugin;
	}
	
	CameraOrientationManager mCameraOrientationManager = CameraOrientationManager.get();
	Vector<RotateView> mRotateViews;
	
	private CameraOrientationActivityPlugin(){}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listening is limited to the resumed state; onPause removes this listener and turns the
		// sensor off.
		mCameraOrientationManager.enable(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCameraOrientationManager.disable(this);
	}
	
	public void addRotateView(RotateView view){
		if(mRotateViews == null){
			mRotateViews = new Vector<RotateView>();
		}
		mRotateViews.add(view);
	}
	
	public void removeRotateView(RotateView view){
		if(mRotateViews != null){
			mRotateViews.remove(view);
		}
	}
	
	@Override
	public void onOrientationchanged(int degrees) {
		XbLog.i(tag, "onOrientationchanged"+degrees);
		if(mRotateViews != null){
			for(RotateView view:mRotateViews){
				// Views are set 90 degrees below the reported value: 180 gives 90, and 0 gives
				// -90.
				view.setDegree(degrees - 90);
			}
		}
		// Other plugins receive the unshifted degrees.
		for(OnOrientationchangedPlugin plugin:mActivity.getPlugins(OnOrientationchangedPlugin.class)){
			plugin.onOrientationchanged(degrees);
		}
	}
	
	public int getOrientation(){
		return mCameraOrientationManager.getOrientation();
	}
	
	@SuppressLint("NewApi")
	public int getRotation(){
		return mCameraOrientationManager.getRotation();
	}
	
	public interface OnOrientationchangedPlugin extends ActivityBasePlugin{
		void onOrientationchanged(int degrees);
	}
}
