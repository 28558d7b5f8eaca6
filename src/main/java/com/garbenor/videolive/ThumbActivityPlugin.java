/*
 * Drives the camera screen's thumbnail. Clicks on the thumbnail or its three companion views open
 * a viewer for the URI in the thumbnail's tag. Resume and media-scan broadcasts make ThumbHelper
 * redraw the thumbnail using the launching intent's "media" extra. While the preview-status check
 * is true, each path passed to hanldeThumb is collected and sent as the "list" extra, and keyguard
 * lock or unlock broadcasts empty that list.
 */
package com.garbenor.videolive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.ThumbHelper;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.video.R;
import com.garbenor.videolive.utils.XUtils;
import com.garbenor.videolive.video.OnVideoListenerPlugin;

import java.util.ArrayList;

public class ThumbActivityPlugin extends ActivityPlugin<BaseActivity> implements 
															View.OnClickListener,
															BroadcastActivityPlugin.OnBroadcastReceiverPlugin,
															OnVideoListenerPlugin{
	
	/**
	 * Grows until a keyguard lock or unlock broadcast clears it.
	 */
	private ArrayList<String> filePaths = new ArrayList<String>();
	
	private View mThumbView;

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		
		mThumbView = activity.findViewById(R.id.thumbView);
		mThumbView.setOnClickListener(this);
		mActivity.findViewById(R.id.thumbbg).setOnClickListener(this);
		mActivity.findViewById(R.id.thumbVideo).setOnClickListener(this);
		mActivity.findViewById(R.id.thumbPicture).setOnClickListener(this);
		// Lets onBroadcastReceive redraw the thumbnail after a newly scanned file.
		BroadcastActivityPlugin.get(mActivity).addAction(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
				.start();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		rehandleThumb();
	}
	
	public void rehandleThumb(){
		// Posted rather than run at once, so the guard below covers an activity that finished in
		// the meantime.
		mActivity.post(new Runnable() {
			
			@Override
			public void run() {
				if(mActivity == null || mActivity.isFinishing()){
					return ;
				}
				int visible = mActivity.getIntent().getIntExtra("media", MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
				ThumbHelper.rehandleThumbPhoto(mThumbView,visible);
			}
		});
	}
	
	public View getThumbView(){
		return mThumbView;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.thumbView){
			onThumbClicked(v);
		}else if(id == R.id.thumbPicture || id == R.id.thumbVideo || id == R.id.thumbbg){
			// These views only widen the hit area, and they route through mThumbView so its
			// enabled state decides.
			onThumbClicked(mThumbView);
		}
	}
	
	public boolean isLockScreen(){
		return XUtils.app_preview_status(mActivity);
	}
	
	public void hanldeThumb(Bitmap bm,String path){
		ThumbHelper.handleThumbPhoto(mThumbView, bm, path);
		if(isLockScreen()){
			filePaths.add(path);
		}
	}
	
	protected void onThumbClicked(View v){
		// Disabled by onVideoRuning while video runs.
		if(!v.isEnabled()){
			return ;
		}
		// A null or empty tag means no current item.
		String uri = (String) mThumbView.getTag();
		final Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.setType("image/*");
		int visible = mActivity.getIntent().getIntExtra("media", MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
		i.putExtra("media", visible);
		// There are three cases. In preview-status mode with no URI, only the collected list is
		// sent. With no URI otherwise, the plain gallery opens. With a URI, that item opens, with
		// the list added only in preview-status mode.
		if(isLockScreen() && TextUtils.isEmpty(uri)){
			i.putExtra("list", filePaths);
			launchGallery(i);
		}else{
			if(TextUtils.isEmpty(uri)){
				XUtils.launchGallery(mActivity);
			}else{
				i.setData(Uri.parse(uri));
				i.putExtra("data", uri);
				if(isLockScreen()){
					i.putExtra("list", filePaths);
				}
				launchGallery(i);
			}
		
		}
	}
	
	public void launchGallery(Intent i){
		// Falls back to a plain startActivity with the same intent; a second failure is only
		// printed.
		try{
			XUtils.launchGalleryLook(mActivity, i);
		}catch(Exception e){
			try{
				mActivity.startActivity(i);
			}catch(Exception e2){
				e2.printStackTrace();
			}
		}
	}

	@Override
	public void onBroadcastReceive(BaseActivity activity, Intent intent) {
		final String action = intent.getAction();
		if("com.garbenor.xlockscreen.broadcast.keyguard_locked".equals(action)){
			filePaths.clear();
		}else if("com.garbenor.xlockscreen.broadcast.keyguard_unlocked".equals(action)){
			filePaths.clear();
		}else if(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(action)){
			rehandleThumb();
		}
	}

	@Override
	public void onVideoRuning(boolean runing) {
		// Re-enabled when recording stops.
		CameraUtil.setViewEnable(mThumbView, !runing);
	}


}
