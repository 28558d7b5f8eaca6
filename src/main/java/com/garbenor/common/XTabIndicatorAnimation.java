package com.garbenor.common;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

/**
 * Slides a tab indicator of fixed width under the chosen tab, whose left edge is index * tabWidth.
 */
public class XTabIndicatorAnimation {
	
	private View mIndicator;
	private int mTabWidth;
	/**
	 * -1 until the first tab is shown; that one is placed without animating.
	 */
	private int mLastIndex = -1;
	
	public XTabIndicatorAnimation(View indicator,int tabWidth){
		mIndicator = indicator;
		mTabWidth = tabWidth;
	}
	
	public void onTabChanged(int index){
		float x = index * mTabWidth;
		if(mLastIndex == -1){
			ViewHelper.setTranslationX(mIndicator, x);
		}else{
			// Starts from wherever the indicator is, so a change during a slide continues from
			// there.
			ViewPropertyAnimator.animate(mIndicator).translationX(x).setDuration(200);
		}
		mLastIndex = index;
	}
}
