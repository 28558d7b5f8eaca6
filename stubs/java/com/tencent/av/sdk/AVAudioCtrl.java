/*
 * Stand-in for the Tencent AV SDK, which no registry serves: the audio side of an AV context.
 */
package com.tencent.av.sdk;

public class AVAudioCtrl {

	/** Quality notes of the running audio stream; no AV stream ever runs here, so there are none. */
	public String getQualityTips() {
		return "";
	}
}
