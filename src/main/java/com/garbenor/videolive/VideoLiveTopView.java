/*
 * Drives the top toolbar of a camera screen: a near toggle button, a lazily built "more" popup
 * with flash, camera-switch and account actions, and the back-video view's placement. The class
 * gets camera, infrared-lamp and video-running callbacks and re-derives button visibility and
 * state from them through notifyNear, notifyMore and notifyNearChanged. Near state is read from
 * InfraredHelper together with the lamp flag mIsRedOpen, and each change is pushed to the activity
 * intent and to every OnNearChanged plugin. Camera open and close both reset that state.
 */
package com.garbenor.videolive;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.camera.CameraActivityPlugin;
import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.SurfaceCameraActivity;
import com.garbenor.camera.XCamera;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;
import com.garbenor.utils.SystemUtils;
import com.garbenor.vediolive.InfraredLamp.InfraredLampCheck;
import com.garbenor.video.R;
import com.garbenor.videolive.video.OnVideoListenerPlugin;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;
import com.garbenor.waiqing.vediolive.VedioLiveLogin;

public class VideoLiveTopView extends ActivityPlugin<BaseActivity> implements View.OnClickListener,
		InfraredLampCheck.InfraredLampChangeListener,OnVideoListenerPlugin,CameraActivityPlugin,SurfaceCameraActivity.UpdateCameraParametersPlugin{
	
	static final String tag = "VideoLiveTopView";
	
	public static interface OnNearChanged extends ActivityBasePlugin{
		public void onNearChanged(boolean micoOpened);
	}
	
	View 		mViewMore;
	ImageView	mIvNear;
	ImageView 	mIvMore;
	View		mVideoBack;
	View 		lltime;
	/**
	 * Set by infraredLampOpened; while true, isNear() reports true and toggleNear refuses to
	 * change anything.
	 */
	boolean mIsRedOpen;
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mIvNear=(ImageView)activity.findViewById(R.id.near);
		mIvNear.setOnClickListener(this);
		mIvMore=(ImageView)activity.findViewById(R.id.more);
		mIvMore.setOnClickListener(this);
		
		mVideoBack = activity.findViewById(R.id.videobackup);
		lltime = activity.findViewById(R.id.lltime);

		// Near button visibility is set once here, then again on every camera switch.
		notifyNear();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.more){
			toggleMore();
		}else if(id == R.id.near){
			toggleNear();
		}else if(id == R.id.flashclose){
			closeFlash();
			hideMore();
		}else if(id == R.id.flashopen){
			openFlash();
			hideMore();
		}else if(id == R.id.camera){// 切换摄像头
			// Switching only runs while XCamera reports alive; otherwise the tap is only logged.
			if(XCamera.get().isAlive()){
				XCamera.get().switchCamera();
				notifyCameraSwitch();
				hideMore();
			}else
				XbLog.i(tag, "camera busy");
		}else if(id == R.id.tvAccount){
			// Logging out is refused with a toast while the camera is busy; otherwise the popup
			// closes, the session is cleared and the login check runs again.
			if(XCamera.isCameraBusy())
				ToastManager.getInstance().show(R.string.case_busy_now);
			else{
				hideMore();
				XApplication.Logout();
				VedioLiveLogin.get(mActivity).checkLogin();
			}
		}
	}
	
	public void openFlash() {
		// The opposite mode is applied first, then the target mode; the flash buttons are
		// refreshed only when the second call returns true.
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		if (setFlashMode(Camera.Parameters.FLASH_MODE_ON)) {
			setFlashUI();//开
		}
	}
	public void closeFlash() {
		setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		if (setFlashMode(Camera.Parameters.FLASH_MODE_OFF)) {
			setFlashUI();//关
		}
	}
	
	public boolean setFlashMode(String flashMode) {
		return XCamera.get().setFlashMode(flashMode);
	}
	
	public void toggleMore(){
		if(isMoreShown()){
			hideMore();
		}else{
			showMore();
		}
	}
	
	public void notifyMore(){
		if(mActivity instanceof OnLiveCameraActivity){
			if(((OnLiveCameraActivity)mActivity).isVideoRuning()){
				mIvMore.setVisibility(View.GONE);
			}else{
				// When video is not running, the button shows only if near is off and lltime is
				// not shown. isShown() also checks the view's ancestors.
				mIvMore.setVisibility(!isNear() && !lltime.isShown()?View.VISIBLE:View.GONE);
			}
			
			// Hides the popup whenever its launch button is not shown, so the popup cannot stay
			// open with no way to close it.
			if(!mIvMore.isShown()){
				hideMore();
			}
		}
	}
	
	public void notifyNear(){
		if(VedioLiveApplication.mIsX1Phone){
			// Shown only on X1 phones with the back camera active; on all other devices it is
			// always gone.
			mIvNear.setVisibility(XCamera.isFacingbackCamera()?View.VISIBLE:View.GONE);
		}else{
			mIvNear.setVisibility(View.GONE);
		}
	}
	
	public void toggleNear(){
		if(mIsRedOpen){
			// isNear() is already true while the lamp is on, so near cannot be switched here until
			// the lamp goes off.
			ToastManager.getInstance(mActivity).show(R.string.near_must);
		}else{
			if(canNear()){
				if(isNear()){
					closeNear();
				}else{
					openNear();
				}
			}
		}
	}
	
	public boolean canNear(){
		if(mActivity instanceof OnLiveCameraActivity){
			// A live activity also allows near while its back video is running, even if the camera
			// is not idle.
			return XCamera.isCameraIdll() || ((OnLiveCameraActivity)mActivity).isVideoBackRuning();
		}else{
			return XCamera.isCameraIdll();
		}
		
	}
	
	public void openNear(){
		setPolarizer(101);
	}
	
	public void closeNear(){
		setPolarizer(102);
	}
	
	public boolean isNear(){
		return InfraredHelper.isValue(101) || mIsRedOpen;
	}
	
	public void setPolarizer(final int value){
		try {
			// If this throws, the later refresh, toast and flash steps are skipped and the
			// exception is only printed.
			InfraredHelper.setPolarizer(value);
			notifyMore();
			notifyNearChanged();
			ToastManager.getInstance(mActivity).show(
					isNear()?R.string.near_opened:R.string.near_close);
			
			if(isNear()){
				// Flash is forced off whenever near ends up on.
				closeFlash();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void notifyNearChanged(){
		// Mirrors the state into the activity intent so that code reading the intent sees the
		// current near flag.
		mActivity.getIntent().putExtra("near_opened", isNear());
		mIvNear.setImageResource(isNear()?R.drawable.top_mirco_p:R.drawable.top_mirco);
		for(OnNearChanged o : mActivity.getPlugins(OnNearChanged.class)){
			o.onNearChanged(isNear());
		}
	}
	
	@Override
	public void infraredLampOpened(boolean opend) {
		XbLog.i(tag, "infraredLampOpened :"+opend);
		mIsRedOpen = opend;
		if(!opend){
			// InfraredHelper is reset only when the lamp goes off; lamp-on state comes from
			// mIsRedOpen.
			InfraredHelper.reset();
		}
		
		notifyNearChanged();
		notifyMore();
	}
	
	public boolean isMoreShown(){
		return mViewMore != null && mViewMore.isShown();
	}
	
	private void showMore(){
		if(mViewMore == null){
			// Built once on first use, placed at 60dp from the top and 15dp from the right; later
			// calls only make it visible again.
			mViewMore = SystemUtils.inflate(mActivity,R.layout.video_control_more);
			mViewMore.setClickable(true);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = SystemUtils.dipToPixel(mActivity, 60);
			lp.gravity = Gravity.RIGHT;
			lp.rightMargin = SystemUtils.dipToPixel(mActivity, 15);
			mActivity.addContentView(mViewMore, lp);
			
			mViewMore.findViewById(R.id.camera).setOnClickListener(this);
			//闪光灯
			flash=mViewMore.findViewById(R.id.flash);
			flashopen = mViewMore.findViewById(R.id.flashopen);
			flashclose = mViewMore.findViewById(R.id.flashclose);
			
			flashopen.setOnClickListener(this);
			flashclose.setOnClickListener(this);
			
			((TextView)mViewMore.findViewById(R.id.tvAccount)).setOnClickListener(this);
			mViewMore.findViewById(R.id.layoutAccount).setVisibility(VedioLiveApplication.isXbDevice()?View.GONE:View.VISIBLE);
		}else{
			mViewMore.setVisibility(View.VISIBLE);
		}
    	notifyCameraSwitch();
    	setFlashUI();
	}
	
	private void hideMore(){
		if(mViewMore != null){
			mViewMore.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(isMoreShown()){
			int ex = (int) ev.getRawX();
			int ey = (int) ev.getRawY();

			Rect r = new Rect();
			int left[] = new int[2];
			mViewMore.getGlobalVisibleRect(r);
			mViewMore.getLocationOnScreen(left);

			// Raw event coordinates are screen-based, so the rect keeps its size and is moved to
			// the popup's screen position. For example, a 200x300 popup at (500,180) covers x 500
			// to 699 and y 180 to 479.
			r.offsetTo(left[0], left[1]);
			if (!r.contains(ex, ey)) {
				hideMore();
				// A touch outside the popup closes it and is consumed, so that touch does not
				// reach the views below.
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	//改变切换摄像头导致的样式的改变 摄像头 闪光灯可用不可用
	public void notifyCameraSwitch() {
		boolean b = XCamera.isFacingbackCamera();
		// The flash views are null until showMore has built the popup.
		if(flashopen!=null&&flashclose!=null){
			CameraUtil.setViewEnable(flash,b);
			CameraUtil.setViewEnable(flashopen,b);
			CameraUtil.setViewEnable(flashclose, b);
		}
		notifyNear();
	}
	
	View flash;
	View flashopen;
	View flashclose;
	/**
	 * 	设置闪光灯UI
	 */
	public void setFlashUI(){
		// isMoreShown() implies the popup exists, so the flash views are set here.
		if(isMoreShown()){//更多点开才设置
			boolean isopen = isFlashOpened();
			flashopen.setSelected(isopen);
			flashclose.setSelected(!isopen);
		}
	}
	//目前是否开启
	public boolean isFlashOpened(){
		return Camera.Parameters.FLASH_MODE_ON.equals(XCamera.get().getFlashMode());
	}
	@SuppressLint("NewApi")
	@Override
	public void onVideoRuning(boolean running) {
		if(running){
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mVideoBack.getLayoutParams();
			// The back-video view sits right-aligned while video runs and centred otherwise; one
			// rule is removed before the other is added so that both are never set together.
			rlp.removeRule(RelativeLayout.CENTER_IN_PARENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			mVideoBack.setLayoutParams(rlp);
		}else{
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mVideoBack.getLayoutParams();
			rlp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			mVideoBack.setLayoutParams(rlp);
		}
		
		notifyMore();
		// On X1C devices with the back camera, this overrides the near button visibility set by
		// notifyNear.
		if(XCamera.isFacingbackCamera() && X1App.isX1C()){
			mIvNear.setVisibility(running?View.GONE:View.VISIBLE);
		}
	}

	@Override
	public void onCameraOpend(XCamera camera) {
		reset();
	}

	@Override
	public void onCameraClosed() {
		reset();
	}
	
	public void updateFlashMode() {
		// Re-applies the current flash mode through openFlash or closeFlash after camera
		// parameters are updated.
		if(isFlashOpened()){
			openFlash();
		}else{
			closeFlash();
		}
	}

	@Override
	public void onUpdateParameters(Camera.Parameters parameters) {
		updateFlashMode();
	}
	
	public void reset(){
		this.mIsRedOpen = false;
		InfraredHelper.reset();
		// notifyNearChanged then writes isNear() again, so the final value follows InfraredHelper
		// after its reset.
		mActivity.getIntent().putExtra("near_opened", false);
		notifyNearChanged();
		notifyMore();
	}
}
