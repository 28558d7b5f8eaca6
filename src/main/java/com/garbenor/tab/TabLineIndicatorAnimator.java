/*
 * Positions one or more indicator views under the selected tab, using widths from a LineIndicator:
 * the line is centered in its tab, and its x is found by summing the widths of earlier tabs. The
 * first call places it at once; later calls animate x and width over 200 ms from the last values
 * written.
 */
package com.garbenor.tab;

import android.view.View;

import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TabLineIndicatorAnimator implements TabIndicatorAnimator{

	private SimpleTabPlugin.LineIndicator mLineIndicator;
	private List<View> mAnimatorViews = new ArrayList<View>();
	private float mCurX;
	private int mCurWidth;
	private ValueAnimator mAnimator;
	/**
	 * -1 means nothing has been shown yet, so the next call jumps instead of animating.
	 */
	private int mLastTabIndex = -1;
	
	public TabLineIndicatorAnimator(SimpleTabPlugin.LineIndicator lineIndicator){
		mLineIndicator = lineIndicator;
	}
	
	public TabLineIndicatorAnimator addAnimatorView(View view){
		mAnimatorViews.add(view);
		return this;
	}
	
	@Override
	public void startAnimation(int currentTab) {
		if(mLastTabIndex == -1){
			float x = 0;
			// Example: tab widths 100, 150 and 120, with a line width of 80 for tab 2, give x =
			// 250 + (120 - 80)/2 = 270.
			for(int i=0;i<currentTab;i++){
				x += mLineIndicator.getTabWidth(i);
			}
			int width = mLineIndicator.getLineWidth(currentTab);
			setIndicatorInfo(x + (mLineIndicator.getTabWidth(currentTab) - width)/2, 
					mLineIndicator.getLineWidth(currentTab));
		}else{
			float lastX = mCurX;
			float curX = 0;
			for(int i=0;i<currentTab;i++){
				curX += mLineIndicator.getTabWidth(i);
			}
			final int startWidth = mCurWidth;
			int width = mLineIndicator.getLineWidth(currentTab);
			final int endWidth = width;
			curX += (mLineIndicator.getTabWidth(currentTab) - width)/2;
			// Cancelling keeps only one animator writing to the views; the new one starts from
			// mCurX, wherever the old one stopped.
			if(mAnimator != null){
				mAnimator.cancel();
			}
			ValueAnimator va = ValueAnimator.ofFloat(lastX, curX).setDuration(200);
			mAnimator = va;
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float x = (Float) animation.getAnimatedValue();
					float f = animation.getAnimatedFraction();
					int curWidth = startWidth-(int)(f * (startWidth-endWidth));
					setIndicatorInfo(x, curWidth);
				}
			});
			va.start();
		}
		mLastTabIndex = currentTab;
	}
	
	private void setIndicatorInfo(float x,int curWidth){
		mCurX = x;
		mCurWidth = curWidth;
		for(View v : mAnimatorViews){
			ViewUtils.setViewLayoutParamsWidth(v, curWidth);
			ViewHelper.setTranslationX(v, x);
			v.requestLayout();
		}
	}

}
