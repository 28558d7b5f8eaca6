/*
 * Plugin callback that reports whether video started running.
 */
package com.garbenor.videolive.video;

import com.garbenor.core.ActivityBasePlugin;

public interface OnVideoListenerPlugin extends ActivityBasePlugin{
	public void onVideoRuning(boolean success);
}
