/*
 * Per-activity broadcast hub. Callers obtain it through get, add actions and then call start,
 * which registers one receiver that passes every intent to all OnBroadcastReceiverPlugin plugins
 * of the activity. Registration is undone by stop and on destroy.
 */
package com.garbenor.videolive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;

public class BroadcastActivityPlugin extends ActivityPlugin<BaseActivity>{

	BroadcastReceiver mReceiver;
	IntentFilter mIntentFilter;
	
	/**
	 * Returns the first plugin of this type already on the activity, or creates and registers one;
	 * the private constructor leaves this as the only way to get an instance.
	 */
	public static BroadcastActivityPlugin get(BaseActivity activity){
		for(BroadcastActivityPlugin plugin:activity.getPlugins(BroadcastActivityPlugin.class)){
			return plugin;
		}
		BroadcastActivityPlugin plugin = new BroadcastActivityPlugin();
		activity.registerPlugin(plugin);
		return plugin;
	}
	
	private BroadcastActivityPlugin() {
	}

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				for(OnBroadcastReceiverPlugin plugin:mActivity.getPlugins(OnBroadcastReceiverPlugin.class)){
					plugin.onBroadcastReceive(mActivity, intent);
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		stop();
		super.onDestroy();
	}
	
	public void start(){
		// Unregistering first keeps a repeated start from registering the same receiver twice; if
		// no action was added, nothing is registered.
		stop();
		if(mIntentFilter != null){
			mActivity.registerReceiver(mReceiver, mIntentFilter);
		}
	}
	
	public void stop(){
		// Unregistering a receiver that is not registered throws, so the exception is caught to
		// let stop run at any time.
		try {
			mActivity.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Actions must be added before start, which is when the filter is used; the method returns
	 * this so calls can be chained.
	 */
	public BroadcastActivityPlugin addAction(String action){
		if(mIntentFilter == null){
			mIntentFilter = new IntentFilter();
		}
		mIntentFilter.addAction(action);
		return this;
	}
	
	public interface OnBroadcastReceiverPlugin extends ActivityBasePlugin{
		public void onBroadcastReceive(BaseActivity activity,Intent intent);
	}
}
