/*
 * Builds and drives a tab bar inside a FrameLayout of the host activity: it creates a TabLayout
 * view, makes one clickable view per added title through a TabViewProvider, and forwards clicks
 * with the tab index to an OnTabClickListener. Selection goes to the layout and to an optional
 * Indicator. Titles in mTabs and views in the layout stay index-aligned because they are added and
 * removed together. build must follow the addTab calls, since indicators size themselves from the
 * tab count and views.
 */
package com.garbenor.tab;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gallery.R;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.common.XTabIndicatorAnimation;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ViewUtils;

import java.util.ArrayList;

public class SimpleTabPlugin implements TabPlugin,View.OnClickListener{
	
	private TabLayout mTabLayout;
	private OnTabClickListener mOnTabClickListener;
	private Indicator mIndicator;
	/**
	 * Width 0 with weight 1 splits the row evenly between tabs; one instance is shared by every
	 * tab added.
	 */
	private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1);
	private TabViewProvider mTabViewProvider;
	private ArrayList<String> mTabs = new ArrayList<String>();
	private FrameLayout mContentView;

	public SimpleTabPlugin(Activity activity){
		// Expects the activity layout to contain layoutTab as a FrameLayout. The inflate fallback
		// runs when that lookup throws or finds nothing.
		try{
			mContentView = (FrameLayout) activity.findViewById(R.id.layoutTab);
			if(mContentView == null) throw new NullPointerException();
		}catch (Exception e) {
			mContentView = (FrameLayout) SystemUtils.inflate(activity, R.layout.simple_tab_layout);
			activity.addContentView(mContentView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		
		// Clears the container so the tab layout becomes its only child.
		mContentView.removeAllViews();
		mTabLayout = onCreateTabLayout(mContentView);
		// The layout is added to the container as a view, so any other TabLayout type is rejected
		// with an Error.
		if(!(mTabLayout instanceof View)){
			throw new Error("TabLayout must be View");
		}
		mContentView.addView((View) mTabLayout);
		// Centers each tab in its cell; params passed later through setTabViewLayoutParams do not
		// get this gravity.
		mLayoutParams.gravity = Gravity.CENTER;
	}
	
	public TabLayout onCreateTabLayout(View contentView){
		return new SimpleTabLayout(contentView.getContext());
	}
	
	public SimpleTabPlugin setIndicator(Indicator indicator){
		mIndicator = indicator;
		return this;
	}
	
	public SimpleTabPlugin setSimpleIndicator(){
		return setIndicator(new SimpleIndicator());
	}
	
	public Indicator getIndicator(){
		return mIndicator;
	}
	
	@Override
	public View addTab(String str){
		// The title is stored first so the provider can read it back through getTab at the new
		// last index.
		mTabs.add(str);
		View child = onCreateTabView(mTabs.size()-1);
		child.setOnClickListener(this);
		mTabLayout.addTabView(child,mLayoutParams);
		return child;
	}
	
	@Override
	public void build(){
		buildIndicator();
	}
	
	public void buildIndicator(){
		if(mIndicator != null) mIndicator.onInitIndicator(this);
	}
	
	@Override
	public int getCount() {
		return mTabs.size();
	}
	
	public SimpleTabPlugin setTabViewLayoutParams(LinearLayout.LayoutParams params){
		mLayoutParams = params;
		return this;
	}

	@Override
	public void removeTab(int index) {
		mTabs.remove(index);
		mTabLayout.removeTabView(index);
	}

	@Override
	public void removeAll() {
		mTabs.clear();
		mTabLayout.removeAllTabView();
	}

	@Override
	public CharSequence getTab(int index) {
		return mTabs.get(index);
	}

	@Override
	public View getTabView(int index) {
		return mTabLayout.getTabView(index);
	}

	@Override
	public void onTabSelected(int currentTab) {
		mTabLayout.onTabSelected(currentTab);
		if(mIndicator != null) mIndicator.onTabSelected(currentTab);
	}
	
	@Override
	public void hideTab(){
		mContentView.setVisibility(View.GONE);
	}

	@Override
	public void showTab(){
		mContentView.setVisibility(View.VISIBLE);
	}
	
	public View onCreateTabView(int index){
		// Falls back to a text tab view the first time one is needed if no provider was set.
		if(mTabViewProvider == null){
			mTabViewProvider = new SimpleTabViewProvider();
		}
		return mTabViewProvider.onCreateTabView(this,index);
	}
	
	public Context getContext(){
		return mContentView.getContext();
	}
	
	public View getIndicatorView(){
		// Searches the container and the tab layout it holds; returns null when no view with the
		// indicator id is there.
		return  mContentView.findViewById(R.id.indicator);
	}

	@Override
	public void onClick(View v) {
		// A view not in the layout gives index -1, which is still passed to the listener.
		int index = mTabLayout.indexOfTabView(v);
		if(mOnTabClickListener != null){
			mOnTabClickListener.onClick(this, v,index);
		}
	}
	
	public SimpleTabPlugin setOnTabClickListener(OnTabClickListener onTabClickListener) {
		mOnTabClickListener = onTabClickListener;
		return this;
	}
	
	public SimpleTabPlugin setTabViewProvider(TabViewProvider provider){
		mTabViewProvider = provider;
		return this;
	}

	public interface OnTabClickListener{
		public void onClick(SimpleTabPlugin tabPlugin,View view,int index);
	}
	
	public interface Indicator{
		public void onInitIndicator(SimpleTabPlugin tabPlugin);
		public void onTabSelected(int index);
	}
	
	public interface LineIndicator extends Indicator{
		public int getTabWidth(int index);
		public int getLineWidth(int index);
	}
	
	public interface TabViewProvider{
		public View onCreateTabView(SimpleTabPlugin tabPlugin,int index);
	}
	
	/**
	 * Underline indicator whose line spans each tab's full measured width, moved by a
	 * TabLineIndicatorAnimator over the plugin's indicator view.
	 */
	public static class SimpleLineIndicator implements LineIndicator{
		
		private TabPlugin mTabPlugin;
		private TabLineIndicatorAnimator mTabIndicator;
		
		@Override
		public void onInitIndicator(SimpleTabPlugin tabPlugin) {
			mTabPlugin = tabPlugin;
			mTabIndicator = new TabLineIndicatorAnimator(this);
			mTabIndicator.addAnimatorView(tabPlugin.getIndicatorView());
		}
		
		@Override
		public void onTabSelected(int currentTab) {
			mTabIndicator.startAnimation(currentTab);
		}
		
		@Override
		public int getTabWidth(int index){
			// Measured width, 0 if the tab has not been measured yet.
			return mTabPlugin.getTabView(index).getMeasuredWidth();
		}
		
		@Override
		public int getLineWidth(int index) {
			return getTabWidth(index);
		}
	}
	
	public static class SimpleTabIndicator implements Indicator{
		
		/**
		 * Starts at 0, so a first selection of tab 0 only sizes the indicator without moving it.
		 */
		private int mLastPosition;
		private float mLastX;
		private SimpleTabPlugin mTabPlugin;
		private ValueAnimator mAnimator;
		
		@Override
		public void onInitIndicator(SimpleTabPlugin tabPlugin) {
			mTabPlugin = tabPlugin;
		}

		@Override
		public void onTabSelected(int index) {
			// Reselecting the same tab snaps the width without moving the indicator.
			if(index == mLastPosition){
				setIndicatorWidth(getTabWidth(index));
			}else{
				translation(index);
				mLastPosition = index;
			}
		}
		
		public void setIndicatorWidth(int width){
			View indicator = mTabPlugin.getIndicatorView();
			ViewUtils.setViewLayoutParamsWidth(indicator, width);
			indicator.requestLayout();
		}
		
		/**
		 * Slides the indicator from mLastX to the new tab's on-screen x over 200 ms while resizing
		 * it; a running slide is cancelled first, and the new one starts from wherever mLastX was
		 * left.
		 */
		public void translation(int index){
			final int lastWidth = getTabWidth(mLastPosition);
			final int endWidth = getTabWidth(index);
			
			View nextView = mTabPlugin.getTabView(index);
			int[] location = new int[2];
			nextView.getLocationOnScreen(location);
			int x = location[0];
			if(mAnimator != null){
				mAnimator.cancel();
			}
			ValueAnimator animator = ValueAnimator.ofFloat(mLastX, x);
			mAnimator = animator;
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(final ValueAnimator value) {
					mLastX = (Float) value.getAnimatedValue();
					ViewHelper.setX(mTabPlugin.getIndicatorView(), mLastX);
					mTabPlugin.getIndicatorView().post(new Runnable() {
						
						@Override
						public void run() {
							float f = value.getAnimatedFraction();
							// Linear width blend: from 120 to 80 at fraction 0.5 gives 120 -
							// (int)(0.5 * 40) = 100.
							int newWidth = lastWidth-(int)( f * (lastWidth-endWidth));
							setIndicatorWidth(newWidth);
						}
					});
				}
			});
			animator.setDuration(200).start();
		}
		
		public int getTabWidth(int index){
			View view = mTabPlugin.getTabView(index);
			// An unmeasured tab is measured with unspecified specs, giving its natural content
			// width.
			if(view.getMeasuredWidth() == 0){
				view.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
			}
			return view.getMeasuredWidth();
		}
	}
	
	public static class SimpleTabViewProvider implements TabViewProvider{

		private int mTabTextColorResId = R.color.selector_tab_text;
		
		public void setTabTextColorResId(int ResId){
			mTabTextColorResId = ResId;
		}
		
		@Override
		public View onCreateTabView(SimpleTabPlugin tabPlugin, int index) {
			View view = SystemUtils.inflate(tabPlugin.getContext(), 
					R.layout.layout_tab_text); 
			TextView tvTab = (TextView) view.findViewById(R.id.tvTab);
			tvTab.setText(tabPlugin.getTab(index));
			// A color state list lets the text color follow view states such as the selected flag
			// set on tabs.
			tvTab.setTextColor(tvTab.getResources().getColorStateList(mTabTextColorResId));
			return view;
		}
	}
	
	/**
	 * Sizes the indicator to an equal share of the screen width and passes tab changes to
	 * XTabIndicatorAnimation.
	 */
	public static class SimpleIndicator implements Indicator{
		
		XTabIndicatorAnimation mIndicatorAnimation;
		
		@Override
		public void onInitIndicator(SimpleTabPlugin tabPlugin) {
			View indicator = tabPlugin.getIndicatorView();
			// Example: 1080 px across 4 tabs gives 270; with no tabs yet this divides by zero and
			// throws.
			int width = XApplication.getScreenWidth()/tabPlugin.getCount();
			// An explicit positive width from the layout is kept; the computed share is still
			// passed to the animation.
			if(indicator.getLayoutParams() == null 
					|| indicator.getLayoutParams().width <= 0){
				ViewUtils.setViewLayoutParamsWidth(indicator, width);
			}
			mIndicatorAnimation = new XTabIndicatorAnimation(indicator, width);
		}

		@Override
		public void onTabSelected(int index) {
			mIndicatorAnimation.onTabChanged(index);
		}
	}
}
