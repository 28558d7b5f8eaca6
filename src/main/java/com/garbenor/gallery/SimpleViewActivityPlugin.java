/*
 * Shows a caller-supplied view in the gallery activity's root FrameLayout and tears it down on
 * back or destroy. get returns the registered plugin or registers one, setViewAdapter installs the
 * ViewAdapter, and show asks it for the view, passing the previous one for reuse. destory hides
 * and removes the view, hides the root and unregisters the plugin.
 */
package com.garbenor.gallery;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;

public class SimpleViewActivityPlugin extends ActivityPlugin<BaseGalleryActivity>{
	
	public interface ViewAdapter{
		public View getView(View convertView,ViewGroup parent,Object... params);
	}

	ViewAdapter mViewAdapter;
	View mContentView;
	FrameLayout mRootView;
	
	@Override
	protected void onAttachActivity(BaseGalleryActivity activity) {
		super.onAttachActivity(activity);
		
		mRootView = activity.getRootView();
	}
	
	@Override
	public boolean onBackPressed() {
		// Back is consumed to close the shown view instead of leaving the activity.
		if(isShown()){
			destory();
			return true;
		}
		return super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		destory();
		super.onDestroy();
	}
	
	public SimpleViewActivityPlugin setViewAdapter(ViewAdapter adapter){
		// Dropping the view means a different adapter never receives one built by the previous
		// adapter.
		if(mViewAdapter != null && mViewAdapter != adapter){
			destoryView();
		}
		mViewAdapter = adapter;
		return this;
	}
	
	public void show(Object... params){
		mContentView = mViewAdapter.getView(mContentView, mRootView, params);
		if(mContentView == null){
			throw new NullPointerException("getView return null");
		}
		// Clearing the root detaches the reused view too, so it is added back and the root is made
		// visible.
		mRootView.removeAllViews();
		if(mContentView.getParent() == null){
			mRootView.addView(mContentView);
			mRootView.setVisibility(View.VISIBLE);
		}
		mContentView.setVisibility(View.VISIBLE);
	}
	
	public void hide(){
		mContentView.setVisibility(View.GONE);
	}
	
	public boolean isShown(){
		return mContentView != null && (mContentView.isShown() == true);
	}
	
	public void destory(){
		destoryView();
		mRootView.setVisibility(View.GONE);
		mRootView = null;
		mActivity.removePlugin(this);
	}
	
	public void destoryView(){
		if(mContentView != null){
			hide();
			mRootView.removeView(mContentView);
		}
		mContentView = null;
	}
	
	public static SimpleViewActivityPlugin get(BaseActivity activity){
		for(SimpleViewActivityPlugin plugin:activity.getPlugins(SimpleViewActivityPlugin.class)){
			return plugin;
		}
		SimpleViewActivityPlugin instance = new SimpleViewActivityPlugin();
		activity.registerPlugin(instance);
		return instance;
	}
}
