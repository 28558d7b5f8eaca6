/*
 * Shows a centered placeholder view on the activity's cover layer when there is no media to list,
 * and hides it again. The static get returns the plugin already registered on the activity or
 * registers a new one, and onAttachActivity obtains the cover FrameLayout that the view is added
 * to. show asks a ViewProvider for the view, falling back to a built-in provider that inflates a
 * text layout with the no-media string. The same view is handed back to the provider as
 * convertView on every show, so the default provider inflates once and reuses it until
 * setViewProvider or onDestroy drops it.
 */
package com.garbenor.gallery;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.gallery.R;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;

public class NoResultViewActivityPlugin extends ActivityPlugin<BaseActivity>{

	public interface ViewProvider{
		public View getView(ViewGroup root,View convertView,Object... params);
	}
	
	private static class SimpleNoResultViewProvider implements ViewProvider{

		@Override
		public View getView(ViewGroup root,View convertView,Object... params){
			// Inflation happens only on the first call; later calls return the passed-in view
			// unchanged.
			if(convertView == null){
				convertView = SystemUtils.inflate(root.getContext(), R.layout.gallery_no_image);
				((TextView)convertView).setText(root.getContext().getString(R.string.gallery_no_media));
			}
			return convertView;
		}
	}
	
	FrameLayout mParentView;
	View mNoReslutView;
	ViewProvider mViewProvider;
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mParentView = mActivity.addCoverView();
	}
	
	@Override
	protected void onDestroy() {
		mNoReslutView = null;
		mViewProvider = null;
		super.onDestroy();
	}
	
	public void show(Object... params){
		if(mViewProvider == null){
			mViewProvider = new SimpleNoResultViewProvider();
		}
		mNoReslutView = mViewProvider.getView(mParentView,mNoReslutView, params);
		// The view is attached only once, because a reused view already sits in the cover and
		// adding a view that has a parent throws.
		if(mNoReslutView.getParent() == null){
			mParentView.addView(mNoReslutView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
																			ViewGroup.LayoutParams.WRAP_CONTENT,
																			Gravity.CENTER));
		}
		mNoReslutView.setVisibility(View.VISIBLE);
	}
	
	public void hide(){
		if(mNoReslutView != null){
			mNoReslutView.setVisibility(View.GONE);
		}
	}
	
	public static NoResultViewActivityPlugin get(BaseActivity activity){
		for(NoResultViewActivityPlugin plugin:activity.getPlugins(NoResultViewActivityPlugin.class)){
			return plugin;
		}
		NoResultViewActivityPlugin instance = new NoResultViewActivityPlugin();
		activity.registerPlugin(instance);
		return instance;
	}

	public NoResultViewActivityPlugin setViewProvider(ViewProvider viewProvider) {
		// The old view is removed from the cover and dropped so the new provider inflates its own
		// view instead of receiving one built by the previous provider.
		if(mNoReslutView != null){
			mParentView.removeView(mNoReslutView);
		}
		mNoReslutView = null;
		mViewProvider = viewProvider;
		return this;
	}
}
