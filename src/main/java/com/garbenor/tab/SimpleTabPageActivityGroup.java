/*
 * Tab-page activity group that uses the activity_tabpage layout and builds a tab plugin with a
 * simple indicator, linear or scrolling according to mLinear, registering itself for tab clicks. A
 * click on the current tab goes to that tab's menu plugin, and a click on another tab switches to
 * it, both only when onTabClicked allows.
 */
package com.garbenor.tab;

import android.view.View;

import com.android.gallery.R;
import com.garbenor.core.BaseActivity;

public class SimpleTabPageActivityGroup extends TabPageActivityGroup
        implements SimpleTabPlugin.OnTabClickListener	{
	
	public SimpleTabPageActivityGroup() {
		super();
     }
	
	public SimpleTabPageActivityGroup(boolean ignoreHistory) {
		super(ignoreHistory);
     }
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_tabpage;
	}

	/**
	 * Read only when onCreateTabPlugin runs, so setLinear must come before the plugin is created.
	 */
	boolean mLinear = true;
	
	@Override
	public SimpleTabPlugin onCreateTabPlugin() {
		SimpleTabPlugin tabPlugin;
		if(mLinear){
			tabPlugin = new LinearTabPlugin(this).setSimpleIndicator().setOnTabClickListener(this);
		}else{
			tabPlugin = new SimpleTabPlugin(this).setSimpleIndicator().setOnTabClickListener(this);
		}
		return tabPlugin;
	}
	
	public void setLinear(boolean linear){
		mLinear = linear;
	}
	
	@Override
	public SimpleTabPlugin getTabPlugin() {
		return (SimpleTabPlugin) super.getTabPlugin();
	}

	@Override
	public void onClick(SimpleTabPlugin tabPlugin, View view, int index) {
		if(onTabClicked(view, index)){
			if(getCurrentTab() == index){
	    		onTabReClicked(view, index);
				return;
	    	}
			
			if(index >= 0 && getCurrentTab() != index){
				setCurrentTab(index);
			}
		}
	}
	
	/**
	 * 点击了已经选中的tab
	 */
	protected void onTabReClicked(View view,int index){
		TabMenuPlugin tabPlugin = getTabMenuPlugin(index);
		if(tabPlugin != null){
			tabPlugin.onTabClick(view);
		}
	}
	
	public CharSequence getTabText(int index){
		return getTabPlugin().getTab(index);
	}
	
	/**
	 * Hook run before each click is handled; returning false drops the click.
	 */
	protected boolean onTabClicked(View view,int index){
		return true;
	}
}
