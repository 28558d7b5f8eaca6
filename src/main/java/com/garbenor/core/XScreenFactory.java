package com.garbenor.core;

import android.app.Activity;

import java.lang.reflect.Constructor;

/**
 * Builds the screen that wraps an activity. An app module may register its own ActivityScreen
 * subclass; it is built through its (Activity, BaseActivity.BaseAttribute) constructor.
 */
public class XScreenFactory {

	private static Class<? extends ActivityScreen> sImplementation;

	public static void registerImplementation(Class<? extends ActivityScreen> cls) {
		sImplementation = cls;
	}

	public static ActivityScreen wrap(Activity activity, BaseActivity.BaseAttribute attribute) {
		if (sImplementation == null) {
			return new ActivityScreen(activity, attribute);
		}
		try {
			Constructor<? extends ActivityScreen> c = sImplementation.getConstructor(
					Activity.class, BaseActivity.BaseAttribute.class);
			return c.newInstance(activity, attribute);
		} catch (Exception e) {
			throw new RuntimeException("cannot create " + sImplementation.getName(), e);
		}
	}
}
