/*
 * Forwards lifecycle and login events to the MobclickAgent analytics SDK. The constructor
 * configures the agent and turns on uncaught-exception capture. Activity resume and pause report
 * page sessions, and user initial and release map to profile sign-in and sign-off.
 */
package com.garbenor.videolive;

import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.module.ActivityPauseListener;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;

public class UMStatisticsManager implements UserInitialListener, UserReleaseListener,
		ActivityResumeListener, ActivityPauseListener{
	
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
	public void onUserRelease(String loginName) {
		MobclickAgent.onProfileSignOff();
	}

	@Override
	public void onUserInitial(String loginName, boolean canceled) {
		MobclickAgent.onProfileSignIn(loginName);
	}

}
