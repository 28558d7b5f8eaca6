/*
 * Stand-in for the Tencent IM SDK, which no registry serves: the result callback of IM calls.
 */
package com.tencent;

public interface TIMCallBack {
	void onSuccess();

	void onError(int code, String desc);
}
