/*
 * Stand-in for the Tencent IM SDK, which no registry serves: the signed-in IM session. As no
 * sign-in ever succeeds here, there is no tiny id and getTinyId() gives 0.
 */
package com.tencent.openqq;

public class IMSdkInt {

	private static IMSdkInt sInstance;

	public static synchronized IMSdkInt get() {
		if (sInstance == null) {
			sInstance = new IMSdkInt();
		}
		return sInstance;
	}

	public long getTinyId() {
		return 0;
	}
}
