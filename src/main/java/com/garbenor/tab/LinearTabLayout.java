/*
 * Tab strip backed directly by a LinearLayout: each TabLayout call maps onto the matching
 * child-view operation, so tab indices are child indices, and selection is shown by setting the
 * selected state on the children.
 */
package com.garbenor.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LinearTabLayout extends LinearLayout implements TabLayout{

	public LinearTabLayout(Context context) {
		super(context);
	}

	public LinearTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addTabView(View tabView, ViewGroup.LayoutParams params) {
		addView(tabView,params);
	}

	@Override
	public void removeTabView(int index) {
		removeViewAt(index);
	}

	@Override
	public void removeAllTabView() {
		removeAllViews();
	}

	@Override
	public View getTabView(int index) {
		return getChildAt(index);
	}

	@Override
	public void onTabSelected(int currentTab) {
		// Marks only the child at currentTab as selected; an index outside the range deselects
		// every tab.
		final int count = getChildCount();
		for(int i=0;i<count;i++){
			View v = getChildAt(i);
			v.setSelected(i == currentTab);
		}
	}

	@Override
	public int indexOfTabView(View view) {
		return indexOfChild(view);
	}

}
