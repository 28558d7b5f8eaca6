/*
 * Tracks an open or closed menu state for one tab of a TabPageActivityGroup. Attaching looks up
 * that tab's view and its text view. Each tab click flips the state and, when the child activity
 * at the same position is a TabMenuActivity, asks it to open or close its menu over the tab view.
 * setText and getTabTextView need the plugin attached first.
 */
package com.garbenor.tab;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.android.gallery.R;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.utils.SystemUtils;

public class TabMenuPlugin extends ActivityPlugin<TabPageActivityGroup>{
	private View mTabView;
	private TextView mTvTab;
	public boolean mIsOpen;
	private int mTabPosition;
	
	public TabMenuPlugin(int pos){
		mTabPosition = pos;
	}
	
	@Override
	protected void onAttachActivity(TabPageActivityGroup activity) {
		super.onAttachActivity(activity);
		mTabView = activity.getTabView(mTabPosition);
		mTvTab = (TextView) mTabView.findViewById(R.id.tvTab);
		mTvTab.setCompoundDrawablePadding(SystemUtils.dipToPixel(activity, 5));
	}
	
	public void onTabClick(View v){
		if(mIsOpen){
			closeMenu();
		}else{
			openMenu();
		}
	}
	
	public void openMenu(){
		// The flag changes even when the child at this position is not a TabMenuActivity, so the
		// next click still toggles.
		mIsOpen = true;
		Activity currentActivity = mActivity.getActivity(mTabPosition);
		if(currentActivity instanceof TabMenuActivity){
			((TabMenuActivity)currentActivity).openTabMenu(this, mTabView);
		}
	}
	
	public void closeMenu(){
		mIsOpen = false;
		Activity currentActivity = mActivity.getActivity(mTabPosition);
		if(currentActivity instanceof TabMenuActivity){
			((TabMenuActivity)currentActivity).closeTabMenu(this, mTabView);
		}
	}
	
	public void setText(CharSequence text){
		mTvTab.setText(text);
		mTvTab.requestLayout();
	}
	
	public View getTabTextView(){
		return mTvTab;
	}
}
