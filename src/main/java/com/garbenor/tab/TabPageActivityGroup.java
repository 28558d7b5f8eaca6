/*
 * Hosts one child activity per tab inside the pages of a ViewPager. The intent list runs parallel
 * to the TabPlugin's tabs, and each child is kept in the LocalActivityManager under its position
 * as a string id. Children start lazily: a page selection calls the adapter's onResume, which
 * starts the child and places its decor view into the FrameLayout cached for that position.
 * Subclasses supply the TabPlugin, add tabs, optionally call setTabMenu, and then call
 * initViewPager.
 */
package com.garbenor.tab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.gallery.R;
import com.garbenor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class TabPageActivityGroup extends XActivityGroup implements ViewPager.OnPageChangeListener{

    private ViewPager mViewPager;

    /**
     * Index i holds the intent that starts the child for tab i, so this list's size is the tab and
     * page count.
     */
    private List<Intent> mIntents = new ArrayList<Intent>();

    private ViewPagerAdapter mPagerAdapter;

    /**
     * The previously selected position, used by onPageSelected to pause the old child and close
     * its tab menu.
     */
    private int mLastPosition;
    
    private TabPlugin mTabPlugin;
    
    private HashMap<Integer, TabMenuPlugin> mPositionToTabMenuPlugins;
    
    public TabPageActivityGroup() {
        super();
    }

    public TabPageActivityGroup(boolean singleActivityMode) {
        super(singleActivityMode);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout set up during super.onCreate must contain a ViewPager with id vp.
        mViewPager = (ViewPager) findViewById(R.id.vp);
        mPagerAdapter = new ViewPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        mTabPlugin = onCreateTabPlugin();
        
    }
    
    @Override
    protected void onDestroy() {
    	// Runs before the group's own teardown so that every child is destroyed while the
    	// LocalActivityManager is still usable.
    	removeAllActivities();
    	super.onDestroy();
    }
    
    public abstract TabPlugin onCreateTabPlugin();
    
    public TabPlugin getTabPlugin(){
    	return mTabPlugin;
    }
    
    protected void onDestroyItem(ViewGroup container, int position, Object object){
    }

    public void initViewPager() {
        if (getCount() > 0) {

        	mTabPlugin.build();
        	if(mPositionToTabMenuPlugins != null){
        		// Only menu plugins registered through setTabMenu before this call are attached
        		// here.
        		for(TabMenuPlugin p : mPositionToTabMenuPlugins.values()){
        			p.setActivity(this);
        		}
        	}
            // Selects the tab named by the launching intent's "page" extra. For example, page 3
            // with only 2 tabs falls back to tab 0.
            int page = getIntent().getIntExtra("page", 0);
            if (page > 0 && getCount() > page) {
                mViewPager.setCurrentItem(page,false);
            } else {
                // Called directly because the pager already shows item 0 and would not report a
                // selection, so the first child would otherwise never start.
                onPageSelected(0);
            }
        }
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    public CharSequence getTitle(int position) {
        return mTabPlugin.getTab(position);
    }

    public Intent getIntent(int position) {
        // Only the upper bound is checked. A position past the end yields null.
        if (mIntents.size() > position) {
            return mIntents.get(position);
        } else {
            return null;
        }
    }

    public final void addTab(int title, Class<? extends Activity> clazz) {
        addTab(getString(title), clazz);
    }

    public final void addTab(String title, Class<? extends Activity> clazz) {
        addTab(title, new Intent(this, clazz));
    }

    public final void addTab(int title, Intent i) {
        addTab(getString(title), i);
    }

    public final void addTab(String title, Intent i) {
    	mTabPlugin.addTab(title);
        mIntents.add(i);
        onTabAdded(mIntents.size()-1);
        mPagerAdapter.notifyDataSetChanged();
    }
    
    /**
     * Merges the group's own launching extras into the new tab's intent without overwriting keys
     * the tab intent already has. "hastitle" is set first, so a group value for it is dropped. For
     * example, group extras {page=2, id=7} with a tab intent {id=9} end as {hastitle=false, id=9}.
     */
    public void onTabAdded(int pos){
    	Intent i = getIntent(pos);
    	i.putExtra("hastitle", false);
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                Bundle addBundle = new Bundle(bundle);
                for (String key : bundle.keySet()) {
                    if (i.hasExtra(key)) {
                        addBundle.remove(key);
                    }
                }
                i.putExtras(addBundle);
            }
        }
        // The group's "page" selector must not leak into a child, so it is removed even when the
        // child did not get it from the group.
        i.removeExtra("page");
    }

    public void remove(int position) {
    	mTabPlugin.removeTab(position);
        mIntents.remove(position);
        // Later pages now hold the next intents, so the children from this position's id to the
        // old last one are destroyed; this also notifies the pager.
        for (int i = position; i <= getCount(); ++i) {
            mPagerAdapter.destroyView(i);
        }
    }

    public void removeAll() {
        mTabPlugin.removeAll();
        removeAllActivities();
        mIntents.clear();
        mPagerAdapter.notifyDataSetChanged();
    }
    
    public void resetTab(int position){
        resetTab(position,getIntent(position)); 
    }
    
    public void resetTab(int position,Intent intent){
        // Replaces the intent, destroys the running child, and immediately restarts it into the
        // cached page frame.
        mIntents.set(position, intent);
        mPagerAdapter.destroyView(position);
        mPagerAdapter.onResume(position);
    }
    
    
    public void removeAllActivities(){
    	if(mPositionToTabMenuPlugins != null){
    		mPositionToTabMenuPlugins.clear();
    	}
    	// The adapter's onDestroy loops over getCount, which is the intent list size, so it has to
    	// run before the list is cleared.
    	mPagerAdapter.onDestroy();
        mIntents.clear();
    }
    
    public int getCount() {
        return mIntents.size();
    }

    public View getTabView(int position) {
    	return mTabPlugin.getTabView(position);
    }

    protected android.widget.LinearLayout.LayoutParams onCreateTabViewLayoutParams(){
    	return new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
    }

    public final void setCurrentTab(int position) {
        setCurrentTab(position, true);
    }

    public final void setCurrentTab(int position, boolean smoothScroll) {
        // Records the outgoing tab before the switch, so onPageSelected can pause it and close its
        // menu.
        mLastPosition = getCurrentTab();
        mViewPager.setCurrentItem(position, smoothScroll);
    }

    public int getCurrentTab() {
        return mViewPager.getCurrentItem();
    }

    public void onLastPositionPause(int lastPosition) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Selection order: pause hook for the old tab, close its menu, start or attach the new
        // child, update the tab strip, and remember the position.
        onLastPositionPause(mLastPosition);
        TabMenuPlugin p = getTabMenuPlugin(mLastPosition);
        if(p != null){
        	p.closeMenu();
        }
        mPagerAdapter.onResume(position);
        mTabPlugin.onTabSelected(position);
        mLastPosition = position;
    }

    @Override
    public Activity getCurrentActivity() {
        return getActivity(getCurrentTab());
    }
    
    public Activity getActivity(int position){
    	// Children are registered under their position as a string, matching the ids used by
    	// startChildActivity and destroy.
    	return getActivity(position + "");
    }
    
    public Activity getActivity(String id){
    	return getLocalActivityManager().getActivity(id);
    }
    
    @SuppressLint("UseSparseArrays")
	public void setTabMenu(int position){
    	if(mPositionToTabMenuPlugins == null){
    		mPositionToTabMenuPlugins = new HashMap<Integer, TabMenuPlugin>();
    	}
    	// Any plugin already set for this position is replaced.
    	mPositionToTabMenuPlugins.put(position, new TabMenuPlugin(position));
    }
    
    public TabMenuPlugin getTabMenuPlugin(int position){
    	return mPositionToTabMenuPlugins == null ? null : mPositionToTabMenuPlugins.get(position);
    }
    
    private class ViewPagerAdapter extends PagerAdapter {

        /**
         * One frame per position ever instantiated. Frames are kept when a page leaves the pager
         * and are reused when it returns.
         */
        private SparseArray<FrameLayout> mMapPosToView = new SparseArray<FrameLayout>();

        public void onResume(int position) {
            Intent i = getIntent(position);
            if (i != null) {
                View view = startChildActivity(position + "", i);
                // The decor view goes into the frame only if it is not already attached. If the
                // page has no frame yet, getView places it later, when the pager instantiates the
                // page.
                if (view.getParent() == null) {
                    FrameLayout fl = mMapPosToView.get(position);
                    if (fl != null) {
                        fl.removeAllViews();
                        fl.addView(view);
                    }
                }
            }
        }

        public void onDestroy() {
            for (int i = 0; i < getCount(); ++i) {
                destroyView(i);
            }
        }

        public void destroyView(int position) {
            FrameLayout fl = mMapPosToView.get(position);
            if (fl != null) {
                fl.removeAllViews();
                destroy(position + "");
            }
            // Notifies the pager even when no frame exists for the position, so a count change
            // after remove is always seen.
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	// The frame is only hidden, not removed from the container, so instantiateItem can
        	// show it again without adding it twice.
        	mMapPosToView.get(position).setVisibility(View.GONE);
        	onDestroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return TabPageActivityGroup.this.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout fl = mMapPosToView.get(position);
            View view = getView(position, fl, container);
            // A cached frame still in the container already has a parent. Only a new frame is
            // registered and added.
            if (view.getParent() == null) {
                mMapPosToView.put(position, (FrameLayout) view);
                container.addView(view);
            }
            view.setVisibility(View.VISIBLE);
            return view;
        }

        protected View getView(int position, FrameLayout convertView, ViewGroup parent) {
            // A frame is created once per position, with the window background color as its
            // backdrop.
            if (convertView == null) {
                convertView = new FrameLayout(parent.getContext());
                ViewUtils.setBackgroundColorResId(convertView, R.color.window_bg_color);
            }
            Activity activity = getActivity(position + "");
            if (activity != null) {
                View newView = activity.getWindow().getDecorView();
                // When a child is already running, its decor view replaces the frame's content
                // unless it is attached elsewhere.
                if (newView.getParent() == null) {
                    convertView.removeAllViews();
                    convertView.addView(newView);
                }
            }
            return convertView;
        }

    }
}
