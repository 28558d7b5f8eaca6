/*
 * Contract for a view that holds tab views by index, adds and removes them, finds a view's index
 * and shows the selected tab.
 */
package com.garbenor.tab;

import android.view.View;
import android.view.ViewGroup;

public interface TabLayout {

	public void addTabView(View tabView,ViewGroup.LayoutParams params);
	
	public void removeTabView(int index);
	
	public void removeAllTabView();
	
	public View getTabView(int index);
	
	public void onTabSelected(int currentTab);
	
	public int indexOfTabView(View view);
}
