/*
 * Horizontally scrolling tab strip whose tab views live in one inner LinearLayout; selecting a tab
 * marks it selected and smooth-scrolls so that tab sits centered. The scroll is posted as a
 * Runnable held in mTabSelector, which the attach and detach callbacks re-post or remove, so a
 * pending scroll survives the view leaving and rejoining a window.
 */
package com.garbenor.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SimpleTabLayout extends HorizontalScrollView implements TabLayout{

    private final LinearLayout mTabLayout;
    /**
     * Pending centering scroll, or null once it has run; a newer selection replaces it.
     */
    private Runnable mTabSelector;
    private int mCurrentTab;
	
	public SimpleTabLayout(Context context) {
		this(context,null);
	}
	
	public SimpleTabLayout(Context context, AttributeSet attrs){
		super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the inner row stretch to the viewport width when the tabs together are narrower
        // than the strip.
        setFillViewport(true);
        mTabLayout = new LinearLayout(context);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
    /**
     * Posting reads tab positions later on the UI thread instead of immediately. Example: tab left
     * 300, tab width 100 and strip width 500 give 300 - (500-100)/2 = 100.
     */
    private void animateToTab(final int position) {
        final View tabView = mTabLayout.getChildAt(position);
        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }
        mTabSelector = new Runnable() {
            public void run() {
                final int l = tabView.getLeft();
                final int scrollPos = l - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                mTabSelector = null;
            }
        };
        post(mTabSelector);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mTabSelector != null) {
            post(mTabSelector);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }
    }
    
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(getParent()!=null){
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void addTabView(View tabView, ViewGroup.LayoutParams params) {
		mTabLayout.addView(tabView,params);
	}

	public void removeTabView(View tabView){
		mTabLayout.removeView(tabView);
	}
	
	@Override
	public void removeTabView(int index) {
		mTabLayout.removeViewAt(index);
	}

	@Override
	public void removeAllTabView() {
		mTabLayout.removeAllViews();
	}

	@Override
	public View getTabView(int index) {
		return mTabLayout.getChildAt(index);
	}

	@Override
	public void onTabSelected(int currentTab) {
		mCurrentTab = currentTab;
		final int count = mTabLayout.getChildCount();
		for(int i=0;i<count;i++){
			View v = mTabLayout.getChildAt(i);
			v.setSelected(i == currentTab);
			v.invalidate();
			
			// Only the matching child triggers the centering scroll, so at most one is queued per
			// call.
			if(v.isSelected()){
				animateToTab(currentTab);
			}
		}
	}
	
	public int getCurrentTab(){
		return mCurrentTab;
	}
	
	public View getCurrentTabView(){
		return getTabView(getCurrentTab());
	}
	
	public void setTabLayoutPadding(int left, int top, int right, int bottom) {
		mTabLayout.setPadding(left, top, right, bottom);
		invalidate();
	}

	@Override
	public int indexOfTabView(View view) {
		return mTabLayout.indexOfChild(view);
	}
}
