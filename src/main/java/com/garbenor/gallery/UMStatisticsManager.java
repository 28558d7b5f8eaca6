/*
 * Connects the app's activity and user lifecycle callbacks to the Umeng MobclickAgent analytics
 * SDK. Construction starts the agent with the given configuration and turns on uncaught-exception
 * reporting. Activity resume and pause are forwarded for each activity, and user initial and
 * release events become profile sign-in and sign-off.
 */
package com.garbenor.gallery;

import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.module.ActivityPauseListener;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;

public class UMStatisticsManager implements UserInitialListener,UserReleaseListener,ActivityResumeListener,ActivityPauseListener{

	public UMStatisticsManager(MobclickAgent.UMAnalyticsConfig config){
		MobclickAgent.startWithConfigure(config);
		MobclickAgent.setCatchUncaughtExceptions(true);
	}
	
	@Override
	public void onActivityResume(BaseActivity activity) {
		MobclickAgent.onResume(activity);
	}

	@Override
	public void onActivityPause(BaseActivity activity) {
		MobclickAgent.onPause(activity);
	}

	@Override
	public void onUserRelease(String userid) {
		MobclickAgent.onProfileSignOff();
	}

	@Override
	public void onUserInitial(String userid, boolean init) {
		MobclickAgent.onProfileSignIn(userid);
	}
}
