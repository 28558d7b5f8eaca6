/*
 * Applies camera and video settings sent by broadcast. On attach it sets the default picture size,
 * video size and video way in VideoLiveSettings. A broadcast with the settings action then applies
 * each of the sound, pixel, video and video_way extras that is present and non-empty. Picture
 * size, shutter sound and video size are ignored while a video is running; video way is not.
 */
package com.garbenor.videolive;

import android.content.Intent;
import android.text.TextUtils;

import com.garbenor.camera.CameraBaseActivity;
import com.garbenor.camera.XCamera;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.videolive.settings.VideoLiveSettings;
import com.garbenor.videolive.video.StoragePlugin;

public class SettingsActivityPlugin extends ActivityPlugin<CameraBaseActivity> implements 
	BroadcastActivityPlugin.OnBroadcastReceiverPlugin{
	
	@Override
	protected void onAttachActivity(CameraBaseActivity activity) {
		super.onAttachActivity(activity);
		VideoLiveSettings.setDefaultPictureSize("3600x2160");
		VideoLiveSettings.setDefaultVideoSize("1280x720");
		VideoLiveSettings.setDefaultVideoWay("video_local");
	}

	@Override
	public void onBroadcastReceive(BaseActivity activity, Intent intent) {
		if("com.garbenor.waiqing.vediolive.settings".equals(intent.getAction())){
			// Checked with hasExtra so that a missing extra leaves the sound setting alone instead
			// of forcing the default true.
			if(intent.hasExtra("sound"))
				enableShutterSound(intent.getBooleanExtra("sound", true));
			
			String pic = intent.getStringExtra("pixel");
			if(!TextUtils.isEmpty(pic))
				setPictureSize(pic);
			
			String video = intent.getStringExtra("video");
			if(!TextUtils.isEmpty(video))
				setVideoSize(video);
			
			String way = intent.getStringExtra("video_way");
			if(!TextUtils.isEmpty(way))
				setVideoWay(way);
			intent.hasExtra("video_water");
		}
	}
	
	
	public void setPictureSize(String size){
		if(mActivity.isVideoRuning())
			return;
		XCamera.get().setPictureSize(size);
	}
	
	public void enableShutterSound(boolean enable){
		if(mActivity.isVideoRuning())
			return;
		// Exceptions from the camera are printed and otherwise ignored.
		try {
			XCamera.get().enableShutterSound(enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setVideoSize(String size){
		if(mActivity.isVideoRuning())
			return;
		StoragePlugin.get(mActivity).resetStorage();
	}
	
	public void setVideoWay(String way){
		StoragePlugin.get(mActivity).resetStorage();
	}
}
