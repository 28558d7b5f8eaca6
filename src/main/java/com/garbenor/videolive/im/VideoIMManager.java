/*
 * Forwards instant-message notices of type "live_invite" to the video-live service. It builds an
 * explicit intent carrying the action name, the current time in milliseconds and the notice
 * content, then starts that service; other notice types are ignored.
 */
package com.garbenor.videolive.im;

import android.content.Intent;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;

public class VideoIMManager implements IMNoticePlugin{

	@Override
	public void onHandleIMNotice(IMNotice imn) {
		if(imn.isType("live_invite")){
			final Intent intent = new Intent("com.garbenor.waiqing_videolive_action");
			intent.setClassName("com.garbenor.waiqing_videolive", "com.garbenor.videolive.SystemService");
			intent.putExtra("action", "live_invite");
			intent.putExtra("time", System.currentTimeMillis());
			intent.putExtra("content", imn.mContent);
			XApplication.getApplication().startService(intent);
		}
	}

}
