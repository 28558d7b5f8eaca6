/*
 * Stand-in for the Tencent AV SDK, which no registry serves: its result codes.
 */
package com.tencent.av.sdk;

public class AVError {
	public static final int AV_OK = 0;
	/** No AV service is reachable. */
	public static final int AV_ERR_NO_SERVICE = -1;
}
