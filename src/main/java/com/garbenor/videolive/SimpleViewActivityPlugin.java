/*
 * Shows one view, made by a ViewAdapter, inside a cover view that the activity adds on the first
 * show. get returns the plugin already registered on the activity or registers a new one. destory
 * tears down the view and unregisters the plugin, so the next get builds a fresh one. While the
 * view is shown and mIsCheckBack holds, a back press destroys it instead of reaching the activity.
 */
package com.garbenor.videolive;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;

import java.util.Collection;

public class SimpleViewActivityPlugin extends ActivityPlugin<BaseActivity>{
	
	FrameLayout mRootView;
	View mContentView;
	ViewAdapter mViewAdapter;
	boolean mIsCheckBack = true;
	
	public SimpleViewActivityPlugin setIsCheckBack(boolean isCheckBack){
		mIsCheckBack=isCheckBack;
		return this;
	}
	
	@Override
	public boolean onBackPressed() {
		if(mIsCheckBack&&isShown()){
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
	
	/**
	 * Switching to a different adapter drops the old view, so the new adapter receives a null
	 * convertView; setting the same adapter keeps the view. An adapter must be set before show.
	 */
	public SimpleViewActivityPlugin setViewAdapter(ViewAdapter adapter){
		if(mViewAdapter!=null&&mViewAdapter!=adapter)
			destoryView();
		mViewAdapter=adapter;
		return this;
	}
	
	public void show(Object...args){
		if(mRootView == null){
			mRootView = mActivity.addCoverView();
		}
		// Passes the previous view back so the adapter can reuse it; SimpleViewAdapter returns it
		// unchanged.
		mContentView = mViewAdapter.getView(mContentView, mRootView,args);
		if(mContentView==null)
			throw new NullPointerException("getView return null");
		// Clears the cover, then re-adds the view only if it has no parent. After removeAllViews
		// this holds for a view that was under the cover.
		mRootView.removeAllViews();
		if(mContentView.getParent() == null){
			mRootView.addView(mContentView);
			mRootView.setVisibility(View.VISIBLE);
		}
		
		mContentView.setVisibility(View.VISIBLE);
	}
	
	public void hide(){
		if(mContentView != null){
			mContentView.setVisibility(View.GONE);
		}
	}
	
	public boolean isShown(){
		return mContentView!=null&&mContentView.isShown();
	}
	
	public void destory(){
    	if(mRootView != null){
    		// destoryView runs before mRootView is nulled, because it removes the view from
    		// mRootView.
    		destoryView();
			mRootView.setVisibility(View.GONE);
			mRootView = null;
		}
    	mActivity.removePlugin(this);
	}
	
	public void destoryView(){
		if(mContentView!=null){
        	hide();
        	mRootView.removeView(mContentView);
        	mContentView = null;
		}
	}
	
	public static SimpleViewActivityPlugin get(BaseActivity activity){
		Collection<SimpleViewActivityPlugin> plugins = activity.getPlugins(SimpleViewActivityPlugin.class);
		if(plugins.iterator().hasNext()){
			return plugins.iterator().next();
		}else{
			SimpleViewActivityPlugin plugin = new SimpleViewActivityPlugin();
			activity.registerPlugin(plugin);
			return plugin;
		}
	}
	
	public static interface ViewAdapter{
		public View getView(View convertView,ViewGroup parent,Object...args);
	}
	
	public static class SimpleViewAdapter implements ViewAdapter{
		int layoutId;
		public SimpleViewAdapter(int layoutId){
			this.layoutId=layoutId;
		}
		@Override
		public View getView(View convertView, ViewGroup parent, Object... args) {
			// Inflates the layout once and returns the same view on later calls.
			return convertView!=null?convertView:SystemUtils.inflate(parent.getContext(), layoutId);
		}
	}
}
