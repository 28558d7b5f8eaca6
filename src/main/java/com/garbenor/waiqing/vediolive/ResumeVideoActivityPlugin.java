/*
 * Plugin callback that the camera activity runs once its video service attaches.
 */
package com.garbenor.waiqing.vediolive;

import com.garbenor.core.ActivityBasePlugin;

public interface ResumeVideoActivityPlugin extends ActivityBasePlugin{
	void onResumeVideo();
}
