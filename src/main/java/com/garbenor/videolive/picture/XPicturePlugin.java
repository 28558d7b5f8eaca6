/*
 * Connects a camera screen to the watermark pipeline. The constructor registers the plugin with
 * PictureCamera as file-path provider, data interceptor and shot listener. onAttachActivity then
 * creates the WaterMarkHandler, binds the shutter button and finds the focus rectangle. It must
 * run before any shot, since the shot callbacks use that view. For each shot, the captured bytes
 * go to addWaterMark, which calls back into onDrawWaterBmp to fill the overlay text.
 */
package com.garbenor.videolive.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.camera.CameraBaseActivity;
import com.garbenor.camera.PictureCamera;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.XApplication;
import com.garbenor.map.XLocation;
import com.garbenor.util.XbLog;
import com.garbenor.video.R;
import com.garbenor.videolive.utils.DateFormatUtils;
import com.garbenor.videolive.utils.XUtils;
import com.garbenor.videolive.video.VideoPath;
import com.garbenor.videolive.view.FocusRectangle;
import com.garbenor.waiqing.vediolive.LocationProvider;

public class XPicturePlugin extends ActivityPlugin<CameraBaseActivity> implements 
WaterMarkHandler.WaterBmpProvider,PictureCamera.PictureFileProvider,PictureCamera.CameraPictureTakenIntercepter,PictureCamera.CameraPictureTakenListener{
	
	final static String tag = "XPicturePlugin";
	public XPicturePlugin(PictureCamera pictureCamera) {
		pictureCamera.setPictureFileProvider(this).setCameraPictureTakenIntercepter(this)
					 .setCameraPictureTakenListener(this);
	}

	LocationProvider mLocationProvider;
	public XPicturePlugin setLocationProvider(LocationProvider locationProvider){
		mLocationProvider = locationProvider;
		return this;
	}
	
	@Override
	protected void onAttachActivity(CameraBaseActivity activity) {
		super.onAttachActivity(activity);
		
		mWaterMarkHandler = new WaterMarkHandler();
		mWaterMarkHandler.setWaterBmpProvider(this);
	
		activity.findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.takePicture();
			}
		});
		mFocusRectangle = (FocusRectangle)activity.findViewById(R.id.focus_rectangle);
	}
	
	WaterMarkHandler mWaterMarkHandler;
	
	FocusRectangle mFocusRectangle;
	
	@Override
	public Object onIntercepterTakeData(byte[] data,String file) {
		
		if(mWaterMarkHandler != null){
			return mWaterMarkHandler.addWaterMark(data);
		}
		return data;
	}
	
	@Override
	public void onDrawWaterBmp(View rootView, Bitmap bmp,float scale) {
		
		TextView tvCode = (TextView)rootView.findViewById(R.id.tvCode);
		TextView tvInfo = (TextView)rootView.findViewById(R.id.tvInfo);
		TextView tvLocation = (TextView)rootView.findViewById(R.id.tvLocation);
		
		// TextView.setTextSize takes scaled pixels, so 16 at scale 2.78 gives about 44.5 sp,
		// keeping the text proportionate on large photos.
		float textSize = 16f * scale;
		
		tvCode.setTextSize(textSize);
		tvInfo.setTextSize(textSize);
		tvLocation.setTextSize(textSize);
		
		String nameAndNumber  = WaterUtils.buildWaterString1();
		// An empty string leaves tvCode with whatever text the layout gives it.
		if(!TextUtils.isEmpty(nameAndNumber)){
			tvCode.setText(nameAndNumber);
		}
		
		tvInfo.setText(DateFormatUtils.getBarsYMdHms().format(XApplication.getFixSystemTime()));
		
		if(mLocationProvider != null){
			XLocation l = mLocationProvider.getLocation();
			if(l != null){
				XUtils.setTextEmptyGone(tvLocation, l.getAddress(), tvLocation);
			}
		}
	}
	@Override
	public String getPictureFilePath(Activity activity) {
		return VideoPath.generatePicturePath();
	}

	private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The delayed clear may fire after the screen closes, so it is skipped for a finishing
            // activity.
            if (mActivity != null && !mActivity.isFinishing()) {
            	mFocusRectangle.clear();
            }
        }
    };
    
	@Override
	public void onTakePictureStart() {
		mFocusRectangle.showSuccess();
		
		// Removing the pending clear first means rapid shots restart the one-second timer instead
		// of stacking several clears.
		mFocusRectangle.removeCallbacks(mRunnable);
		mFocusRectangle.postDelayed(mRunnable, 1000);
		
	}
	
	@Override
	public void onTakePictureEnd() {
		mFocusRectangle.clear();
		XbLog.i(tag, "onTakePictureEnd");
	}
	
	

}
