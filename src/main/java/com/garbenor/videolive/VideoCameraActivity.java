/*
 * Main camera activity. onCreate registers the feature plugins and wires a long press on the
 * shutter to continuous preview capture. Location is requested on resume and again every three
 * minutes while visible, is cancelled in onPause and onDestroy, and the last good fix is served
 * through getLocation. When started with the capture action tested in isXFCamera, each thumbnail
 * path is collected and returned as the result on back press. Storage state enables or disables
 * the photo and video buttons.
 */
package com.garbenor.videolive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.RotateImageView;
import com.garbenor.camera.RotateView;
import com.garbenor.camera.SurfaceCameraActivity;
import com.garbenor.camera.XCameraActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.map.MapException;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.update.CheckUpdate;
import com.garbenor.util.XbLog;
import com.garbenor.vediolive.InfraredLamp.InfraredLamp;
import com.garbenor.video.R;
import com.garbenor.videolive.picture.XPicturePlugin;
import com.garbenor.videolive.settings.VideoLiveSettings;
import com.garbenor.videolive.utils.XUtils;
import com.garbenor.videolive.video.OnVideoListenerPlugin;
import com.garbenor.videolive.video.StorageManager;
import com.garbenor.videolive.video.StoragePlugin;
import com.garbenor.videolive.video.preview.XPreviewTakePicture;
import com.garbenor.videolive.view.ExSurfaceView;
import com.garbenor.waiqing.vediolive.ChangeUserPlugin;
import com.garbenor.waiqing.vediolive.LocationProvider;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;
import com.garbenor.waiqing.vediolive.VedioLiveLogin;

import java.util.ArrayList;

public class VideoCameraActivity extends XCameraActivity implements LocationProvider,
																			XLocationManager.OnGetLocationListener2,
																			StoragePlugin.OnStorageChangedPlugin,
																			SurfaceCameraActivity.UpdateCameraParametersPlugin,
																			OnVideoListenerPlugin{
	private static final String tag = "VideoCameraActivity";

	ThumbActivityPlugin mThumbActivityPlugin;
	ArrayList<String> mPictures;
	
	OneKeyActivityPlugin mOneKeyActivityPlugin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XbLog.i(tag, "onCreate");
	
		// The activity is registered like the plugins, letting it answer the plugin interfaces it
		// implements.
		registerPlugin(this);
		registerPlugin(new SettingsActivityPlugin());
		registerPlugin(new XPicturePlugin(getPictureCamera()).setLocationProvider(this));// 拍摄图片
		
		registerPlugin(mThumbActivityPlugin = new ThumbActivityPlugin());// 界面缩略图
		registerPlugin(new VideoLiveTopView());// 顶部显示界面
		
		registerPlugin(new ChangeUserPlugin());// 切换用户
		registerPlugin(new VedioLiveLogin()); // 登录

		StoragePlugin.get(this);
		registerPlugin(new InfraredLamp());
		
		registerPlugin(mPreviewTakePicture = new XPreviewTakePicture());
		mPreviewTakePicture.setProvider(this);
		
		((RotateImageView)findViewById(R.id.picture))
			.setListener(new RotateImageView.RotateImageViewLongPressListener() {
			
			@Override
			public void stopLongPress() {
				mPreviewTakePicture.stopContinueTakePhoto();
			}
			
			@Override
			public boolean startLongPress() {
				// Returns false, so no burst starts, when a picture can't be taken now.
				if(mPreviewTakePicture.isCanTakePicture()){
					return mPreviewTakePicture.startContinueTakePhoto();
				}
				return false;
			}
		});
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_videolive;
	}
	
	public boolean isXFCamera(){
		return "com.garbenor.camera.action.IMAGE_CAPTURE".equals(getIntent().getAction());
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The keyguard actions added here are the ones ThumbActivityPlugin clears its path list
		// on.
		BroadcastActivityPlugin.get(this)
		.addAction("com.garbenor.waiqing.vediolive.settings")
		.addAction("com.garbenor.xlockscreen.broadcast.keyguard_locked")// 锁屏
		.addAction("com.garbenor.xlockscreen.broadcast.keyguard_unlocked")// 开屏
		.addAction("com.garbenor.xdeamon.broadcast.open_video")
		.start();
		addRotateView((RotateView) findViewById(R.id.picture));
		addRotateView((RotateView) findViewById(R.id.video));
		addRotateView((RotateView) findViewById(R.id.thumbbg));
		addRotateView((RotateView) findViewById(R.id.thumbPicture));
		addRotateView((RotateView) findViewById(R.id.thumbVideo));
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(mOneKeyActivityPlugin!=null){
			mOneKeyActivityPlugin.onNewIntent(intent);
		}
	}

	@Override
	protected void onResume() {
		XbLog.i(tag, "onResume");
		requestGetLocation();
		super.onResume();
	}
	
	/**
	 * Asks for one fix with a 60-second timeout and no pause in the background. It reschedules
	 * itself 180000 ms later after first removing any pending refresh, so only one refresh waits
	 * at a time. A place description is requested unless the version is XJ.
	 */
	public void requestGetLocation(){
		XLocationManager.requestGetLocation(this, new XLocationManager.LocateParamBuilder()
		.setBackgroundPause(false)
		.setAutoClear(true)
		.setTimeOut(60000L)
		.setNeedDesc(VedioLiveApplication.mVersion != VedioLiveApplication.Version.XJ));
			
		removeCallbacks(mRefreshLocation);
		postDelayed(mRefreshLocation, 3 * 60 * 1000);
	}
	
	Runnable mRefreshLocation = new Runnable() {
		
		@Override
		public void run() {
			requestGetLocation();
		}
	};
	
	@Override
	protected void onPause() {
		// Removing both the listener and the pending refresh stops polling in the background, and
		// onResume starts it again.
		InfraredHelper.reset();
		cancelLocation();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		cancelLocation();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if(isXFCamera()){
			// A result is set only for the capture action and only if at least one picture was
			// taken.
			if(mPictures!=null&&mPictures.size()>0){
				Intent i = new Intent();
				i.putStringArrayListExtra("data", mPictures);
				setResult(RESULT_OK,i);
			}
		}
		super.onBackPressed();
	}

	public void cancelLocation(){
		XLocationManager.cancelLocationListener(this);
		removeCallbacks(mRefreshLocation);
	}
	
	public boolean isLockScreen(){
		return XUtils.app_preview_status(this);
	}

	@Override
	public void takePicture() {
		getPictureCamera().takePicture();
	}
	
	
	public void checkPower(){
		if(isFinishing()){
			return ;
		}
		XbLog.i(tag, "checkPower");
	}
	
	private XLocation location;
	@Override
	public void onGetLocationFinished(XLocation location, boolean success) {
		XbLog.i(tag, "onGetLocationFinished");
		// A failed or null fix keeps the previous location and drops the listener until the next
		// scheduled request.
		if(success&&location!=null){
			resetLocation(location);
			XbLog.i(tag, "location: Lat"+location.getLatitude() + ",Longitude:" + location.getLongitude());
		}else{
			XLocationManager.cancelLocationListener(this);
		}
	}
	
	public void resetLocation(XLocation location){
		this.location = location;
	}

	@Override
	public void onGetLocationFail(MapException e) {
		XbLog.i(tag, "onGetLocationFail");
	}

	@Override
	public XLocation getLocation() {
		return location;
	}
	
	@Override
	public void onStorageChanged(StoragePlugin plugin) {
		enableButton(!StorageManager.get().isStorageError());
	}
	
	public boolean isStorageEnable(){
		return StoragePlugin.get(this).isStorageEnable();
	}
	
	public void enableButton(){
		enableButton(StoragePlugin.get(this).isStorageEnable());
	}
	
	boolean buttonEnbale;
	public void enableButton(boolean enable){
		// Skips calls that match the stored value. The field starts false, so a first call with
		// false changes nothing and the buttons stay as laid out.
		if(buttonEnbale == enable){
			return ;
		}
		CameraUtil.setViewEnable(findViewById(R.id.picture), enable);
		CameraUtil.setViewEnable(findViewById(R.id.video), enable);
		buttonEnbale = enable;
	} 
	
	/**
	 * Applies the flag both to the camera holder and, when the surface is an ExSurfaceView, to the
	 * surface itself.
	 */
	public void setKeepCameraAlive(boolean keepCameraAlive){
		SurfaceCameraActivity.get(this).setKeepCameraAlive(keepCameraAlive);
		SurfaceView surfaceView = getSurfaceView();
		if(surfaceView instanceof ExSurfaceView){
			((ExSurfaceView)surfaceView).setKeepSurfaceAlive(keepCameraAlive);
		}
	}
	
	XPreviewTakePicture mPreviewTakePicture;
	public XPreviewTakePicture getPreviewTakePicture(){
		return mPreviewTakePicture;
	}

	@Override
	public void onUpdateParameters(Camera.Parameters parameters) {
		// The preview size is fixed at 1280x720. The watermark parameter is set only on ROMs
		// reporting support, as "on" or "off" from settings.
		parameters.setPreviewSize(1280, 720);
		if(VedioLiveApplication.isRomSupportRecordWater()){
			parameters.set("xbcx-watermark-on", 
					VideoLiveSettings.isCameraWaterOn() ? "on" :
						"off");
		}
	}
	
	public void requestUpdate(){
		new CheckUpdate(this).check();
	}

	@Override
	public void stopPreviewCallBack() {
		SurfaceCameraActivity.get(this).stopPreviewCallBack();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// An update check runs after each login event.
		if(event.getEventCode() == VedioLiveApplication.Logined){
			requestUpdate();
		}
	}
	
	public void addPicture(String path){
		if(mPictures==null){
			mPictures = new ArrayList<String>();
		}
		mPictures.add(path);
	}
	
	/**
	 * ArrayList.remove drops only the first equal path, and a null list is left as is.
	 */
	public void removePicture(String filePath){
		if(mPictures!=null){
			mPictures.remove(filePath);
		}
	}

	@Override
	public void setThumb(Bitmap bm, String path) {
		// Thumbnails delivered once the activity is finishing or destroyed are ignored, so they
		// are neither shown nor collected.
		if(!isFinishing()&&!isDestroyed()){
			mThumbActivityPlugin.hanldeThumb(bm, path);
			if(isXFCamera()){
				addPicture(path);
			}
		}
	}

	@Override
	public void onVideoRuning(boolean runing) {
		
	}

}
