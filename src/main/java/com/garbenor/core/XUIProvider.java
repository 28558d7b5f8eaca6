package com.garbenor.core;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

/**
 * Supplies an activity's inflation factory and resources. This program registers no custom
 * views or resource overlays, so inflation stays default (null factory) and the base resources
 * are used as they are.
 */
public class XUIProvider {

	private static XUIProvider sInstance;

	public static synchronized XUIProvider getInstance() {
		if (sInstance == null) {
			sInstance = new XUIProvider();
		}
		return sInstance;
	}

	/**
	 * @return null, which means default inflation
	 */
	public LayoutInflater.Factory createLayoutInflateFactory(Context context) {
		return null;
	}

	public Resources createResources(Resources base) {
		return base;
	}
}
