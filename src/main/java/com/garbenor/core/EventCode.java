package com.garbenor.core;

/**
 * Int event codes. Each code takes the next value of CODE_INC when its class is initialised;
 * subclasses add their own codes the same way (public final static int X = ++CODE_INC).
 */
public class EventCode {
	
	protected static int CODE_INC = 0;
	
	/**
	 * Fired (runEvent) when the login screen is launched; BaseActivities finish on it.
	 */
	public static final int LoginActivityLaunched = ++CODE_INC;
	
	/**
	 * Uploads a file: params (String type, String localPath); return param 0 is the uploaded url.
	 */
	public static final int HTTP_PostFile = ++CODE_INC;
	
	public static synchronized int generateEventCode() {
		return ++CODE_INC;
	}
}
