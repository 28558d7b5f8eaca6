package com.garbenor.tab;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's activity shadow answers getParent() from its own field, which only tests set; a
 * child started by LocalActivityManager has its parent in the activity itself (set by attach).
 * This answers with that, as the platform does. List it with its Group in the test's shadows.
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}

	/**
	 * The groups' shadow must be one of this class too.
	 */
	@Implements(ActivityGroup.class)
	public static class Group extends ShadowChildActivity {
	}
}
