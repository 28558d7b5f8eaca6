/*
 * Contract for the tab strip that TabPageActivityGroup drives: tab titles and views by index, kept
 * parallel to its intents, plus selection and visibility.
 */
package com.garbenor.tab;

import android.view.View;

import com.garbenor.core.ActivityBasePlugin;

public interface TabPlugin extends ActivityBasePlugin{

	public void onTabSelected(int pos);
	public void build();
	public int getCount();
	public void removeTab(int pos);
	public void removeAll();
	public CharSequence getTab(int index);
	public View getTabView(int pos);
	public View addTab(String title);
	public void hideTab();
	public void showTab();
	
}
