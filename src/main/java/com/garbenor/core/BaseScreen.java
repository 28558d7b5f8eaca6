package com.garbenor.core;

/**
 * What a host (activity or activity group) drives of the screen that wraps it.
 */
public interface BaseScreen {

	public void onCreate();

	public void onDestory();
}
