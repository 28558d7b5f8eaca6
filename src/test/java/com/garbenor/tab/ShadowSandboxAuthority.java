package com.garbenor.tab;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lets LocalActivityManager start child activities under Robolectric at SDK 35: the platform's
 * ActivityThread.performLaunchActivity asks this class whether the intent is for the SDK sandbox,
 * which needs a package-manager call Robolectric does not serve. No intent of this app is.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandboxAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
