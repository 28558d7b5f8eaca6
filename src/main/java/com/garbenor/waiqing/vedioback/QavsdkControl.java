/*
 * Lazily created singleton that wraps an AV context controller and an optional UI controller, and
 * forwards calls to them behind null checks. initQavsdk must run before the first getInstance,
 * because the instance is built with the stored Context; it also registers the runners for the
 * sign and video detail events. Context start and stop go to AVContextControl. Lifecycle,
 * rotation, mirror and video visibility go to AVUIControl and do nothing while no UI layer is set.
 */
package com.garbenor.waiqing.vedioback;

import android.content.Context;
import android.view.View;

import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVRoomMulti;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.waiqing.vedioback.http.GetTenxunSign;
import com.garbenor.waiqing.vedioback.http.GetVedioLiveDetail;
import com.garbenor.waiqing.vedioback.http.VideoBack;

public class QavsdkControl
{

	private AVContextControl mAVContextControl = null;
	public AVUIControl mAVUIControl = null;
	private static QavsdkControl instance = null;
	/**
	 * getInstance uses whatever value this holds at its first call; later initQavsdk calls do not
	 * rebuild the instance.
	 */
	private static Context mContext;

	private QavsdkControl(Context context)
	{
		mAVContextControl = new AVContextControl(context);
	}
	
	public static void initQavsdk(Context context) {
		mContext = context;
		AndroidEventManager.getInstance().registerEventRunner(VideoBack.getGetSign(), new GetTenxunSign());
		AndroidEventManager.getInstance().registerEventRunner(VideoBack.getVideoDetail(), new GetVedioLiveDetail());
	}
	
	public static QavsdkControl getInstance()
	{
		if (instance == null){
			instance = new QavsdkControl(mContext);
		}
		return instance;
	}
	
	public AVContext getAVContext()
	{
		if (mAVContextControl == null){
			return null;
		}
		return mAVContextControl.getAVContext();
	}
	
	public AVRoomMulti getRoom(){
		AVContext context = getAVContext();
		if (null != context){
			return context.getRoom();
		}
		return null;
	}
	
	/**
	 * Any previous UI control is destroyed before replacement, so only one stays live.
	 */
	public void initAvUILayer(Context context, View videoLayer){
		if (null != mAVUIControl){
			mAVUIControl.onDestroy();
		}
		mAVUIControl = new AVUIControl(context, videoLayer);
	}


	public void onResume()
	{
		if (null != mAVUIControl){
			mAVUIControl.onResume();
		}
	}

	public void onPause()
	{
		if (null != mAVUIControl){
			mAVUIControl.onPause();
		}
	}

	public void onDestroy()
	{
		if (null != mAVUIControl){
			mAVUIControl.onDestroy();
			// Nulled so later forwarded calls become no-ops until initAvUILayer runs again.
			mAVUIControl = null;
		}
	}

	public AVUIControl getmAVUIControl()
	{
		return mAVUIControl;
	}
	
	public void setAvConfig(int sdkAppId, String accountType, String identifier,String userSig){
		if (null == mAVContextControl)
			return;
		mAVContextControl.setAVConfig(sdkAppId, accountType, identifier, userSig);
	}
	
	/**
	 * Returns false when there is no context controller, otherwise the controller's own result.
	 */
	public boolean startContext() {
		if (null == mAVContextControl)
			return false;
		return mAVContextControl.startContext();
	}
	
	public void stopContext(){
		if (null != mAVContextControl){
			mAVContextControl.stopContext();
		}
	}

	public void setRotation(int rotation)
	{
		if (null != mAVUIControl){
			mAVUIControl.setRotation(rotation);
		}
	}
	
	/**
	 * The local view always uses Constants.Identifier and ignores id; a remote view uses id with
	 * video source type 1.
	 */
	public void showVideoView(boolean isLocal, String id){
		if (isLocal){
			setSelfId(Constants.Identifier);
			setLocalHasVideo(true, Constants.Identifier);
		}
		else{
			setRemoteHasVideo(true, id, 1);
		}
	}

	public void setLocalHasVideo(boolean isLocalHasVideo, final String selfIdentifier)
	{
		if (null != mAVUIControl){
			mAVUIControl.setLocalHasVideo(isLocalHasVideo, false, selfIdentifier);
		}
	}

	public void setRemoteHasVideo(boolean isRemoteHasVideo, String identifier, int videoSrcType)
	{
		if (null != mAVUIControl){
			mAVUIControl.setRemoteHasVideo(identifier, videoSrcType, isRemoteHasVideo, false);
		}
	}

	public void setSelfId(String id){
		if(mAVUIControl != null){
			mAVUIControl.setSelfId(id);
		}
	}

	public void setMirror(boolean isMirror){
		if(mAVUIControl != null){
			mAVUIControl.setMirror(isMirror, Constants.Identifier);
		}
	}
	
	/**
	 * Returns an empty string when no AV context exists.
	 */
	public String getAudioQualityTips(){
		if(QavsdkControl.getInstance() != null && QavsdkControl.getInstance().getAVContext() != null){
			return getAVContext().getAudioCtrl().getQualityTips();
		}
		return "";
	}
	
	public String getVideoQualityTips(){
		if(QavsdkControl.getInstance() != null && QavsdkControl.getInstance().getAVContext() != null){
			return QavsdkControl.getInstance().getAVContext().getVideoCtrl().getQualityTips();
		}
		return "";
	}

}
