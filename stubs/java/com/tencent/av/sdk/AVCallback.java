/*
 * Stand-in for the Tencent AV SDK, which no registry serves: the completion callback.
 */
package com.tencent.av.sdk;

public interface AVCallback {
	void onComplete(int result, String message);
}
