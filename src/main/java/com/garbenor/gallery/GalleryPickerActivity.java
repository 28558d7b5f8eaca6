/*
 * Hosts two gallery tabs, the law-record page and the "other" page, in a pager. The tabs are added
 * only after a configuration has been read on a background thread, with a progress dialog showing
 * meanwhile. The result is posted back to the main thread, where onConfigReaded adds the tabs,
 * picks the starting page in pick mode and builds the pager. Every touch is first offered to the
 * current tab activity's image-view plugin. When the activity is destroyed, Glide's memory cache
 * is cleared.
 */
package com.garbenor.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.gallery.R;
import com.bumptech.glide.Glide;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.tab.SimpleTabPageActivityGroup;
import com.garbenor.tab.SimpleTabPlugin;
import com.garbenor.utils.GalleryUtils;
import com.garbenor.utils.ViewUtils;

public class GalleryPickerActivity extends SimpleTabPageActivityGroup{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.setTranslucentStatus(this, findViewById(R.id.rootView));
		setLinear(true);
		readConfig();
	}
	
	@Override
    protected void onDestroy() {
	    super.onDestroy();
	    Glide.get(XApplication.getApplication()).clearMemory();
	}
	
	/**
	 * The read runs in the background, and the tab setup is posted to the main-thread handler
	 * because it creates and changes views.
	 */
	public final void readConfig(){
		showXProgressDialog();
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				final String reString = GalleryFile.readConfig(XApplication.getApplication());
				XApplication.getMainThreadHandler().post(new Runnable() {
					
					@Override
					public void run() {
						dismissXProgressDialog();
						onConfigReaded(reString);
					}
				});
			}
		});
	}
	
	public void onConfigReaded(String re){
		// Tab order sets the page indexes: 0 is the law-record page and 1 is GalleryOtherActivity.
		addTab(R.string.gallery_executelaw_record, GalleryExecuteLawActivity.class);
		addTab(R.string.gallery_other, GalleryOtherActivity.class);
		
		// Written before initViewPager, so a pick request can start on page 1, the "other" tab.
		if(GalleryUtils.isPickIntent(this)){
		    getIntent().putExtra("page", 1);
		}
		
		initViewPager();
	}
	
	@Override
	public SimpleTabPlugin onCreateTabPlugin() {
		// Drops the tab indicator and supplies TabViewProvider to build each tab view.
		return super.onCreateTabPlugin().setIndicator(null)
		        .setTabViewProvider(new TabViewProvider());
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mHasTitle = false;
		attribute.mActivityLayoutId = R.layout.gallery_activity_tab_picker;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only BaseActivity tabs get the event offered to ViewImageActivityPlugin. The event is
		// then dispatched normally in every case.
		Activity activity = getCurrentActivity();
		if(activity != null && activity instanceof BaseActivity){
			ViewImageActivityPlugin.dispatchTouchEvent((BaseActivity)activity, event);
		}
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Gives every tab view the same selector background and selector icon.
	 */
	private static class TabViewProvider extends SimpleTabPlugin.SimpleTabViewProvider{
		@Override
		public View onCreateTabView(SimpleTabPlugin plugin, int tabIndex) {
			View view = super.onCreateTabView(plugin, tabIndex);
			view.setBackgroundResource(R.drawable.gallery_selector_tab_bg);
			ImageView ivIcon = (ImageView)view.findViewById(R.id.icon);
			ivIcon.setImageResource(R.drawable.gallery_selector_tab_icon);
			return view;
		}
	}
}
