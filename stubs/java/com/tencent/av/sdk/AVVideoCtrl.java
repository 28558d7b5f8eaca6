/*
 * Stand-in for the Tencent AV SDK, which no registry serves: the video side of an AV context.
 */
package com.tencent.av.sdk;

public class AVVideoCtrl {

	/** Quality notes of the running video stream; no AV stream ever runs here, so there are none. */
	public String getQualityTips() {
		return "";
	}
}
