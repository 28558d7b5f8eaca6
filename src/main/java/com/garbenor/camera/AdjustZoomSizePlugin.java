/*
 * Drives the camera zoom and the fast-focus indicator for a camera screen. A SeekBar holds the
 * zoom value: the zoom buttons step it, and pinch gestures reported by PointFocusManager move it
 * relative to where the pinch began. Each progress change posts a short delayed task that pushes
 * the bar's current progress to the shared XCamera. The zoom panel appears when a pinch starts and
 * hides five seconds after the last interaction. Recording callbacks turn zoom and touch handling
 * off and back on, and setEnable needs onAttachActivity to have created the PointFocusManager
 * first.
 */
package com.garbenor.camera;

import android.hardware.Camera;
import android.view.View;
import android.widget.SeekBar;

import com.garbenor.camera.ui.FastFocusRectangle;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.util.XbLog;
import com.garbenor.utils.SystemUtils;

public class AdjustZoomSizePlugin extends ActivityPlugin<BaseActivity> 
	implements CameraActivityPlugin,
		PointFocusManager.MuiltPointerZoomSizeChangeListener,SeekBar.OnSeekBarChangeListener,
		View.OnClickListener ,VideoCamera.OnVideoListener ,PointFocusManager.PointFocusManagerInterface{

	static final String tag = AdjustZoomSizePlugin.class.getSimpleName();
	View mLayoutZoom;
	SeekBar mSeekBar;
	PointFocusManager mPointFocusManager;
	FastFocusRectangle mFastFocusRectangle;
	View mRootView;
	
	boolean mIsEnable = true;
	int offsetx ;
	int offsety ;
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		setZoom(activity.findViewById(R.id.layoutZoom));
		
		mSeekBar = (SeekBar) activity.findViewById(R.id.zoomSeek);
		mSeekBar.setOnSeekBarChangeListener(this);
		try {
			mFastFocusRectangle = (FastFocusRectangle)activity.findViewById(R.id.fastfocus_rectangle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mRootView = activity.findViewById(R.id.rootView);
		mPointFocusManager = new PointFocusManager(mRootView);
		mPointFocusManager.setZoomlistener(this);
		mPointFocusManager.setLinstener(this);
		// A pinch distance of 200dp, in pixels, maps onto the full zoom range in zoomSizeChange.
		mMaxHeight = SystemUtils.dipToPixel(mActivity, 200);
		// getZoomHeigt gives 0 while no camera parameters are available, and onCameraOpend sets
		// the max again once the device is open.
		mSeekBar.setMax(getZoomHeigt());
	}
	
	public void setZoom(View v){
		mLayoutZoom = v;
		
		// The panel starts hidden; zoomSizeChange shows it when a pinch begins, and mGoneRunnable
		// hides it again.
		mLayoutZoom.setVisibility(View.GONE);
		
		mLayoutZoom.findViewById(R.id.zoomin).setOnClickListener(this);
		mLayoutZoom.findViewById(R.id.zoomout).setOnClickListener(this);
	}
	
	public void setEnable(boolean e){
		mIsEnable = e;
		// The PointFocusManager must already exist, so call this only after onAttachActivity.
		mPointFocusManager.setIsTouchEnable(e);
	}
	
	public static XCamera camera(){
		return XCamera.get();
	}
	
	public int getZoomMax(){
		// the camera thread holds the device before the main thread has read its parameters
		Camera.Parameters p = camera().getParameters();
		// Returns 0 when the camera is not alive or has no parameters yet, and getZoomHeigt then
		// tries again on its next call.
		if(camera().isAlive() && p != null){
			return p.getMaxZoom();
		}
		return 0;
	}
	
	public void zoomIn(){
		if(camera().isAlive()){
			Camera.Parameters p = camera().getParameters();
			// Steps by a tenth of the range using integer division: a max of 30 and a current zoom
			// of 12 give 15, and a max below 10 gives a step of 0. The value goes to the SeekBar,
			// whose change listener applies it to the camera.
			int value = p.getZoom() + p.getMaxZoom() / 10;
			mSeekBar.setProgress(value);
		}
	}
	
	public void zoomOut(){
		if(camera().isAlive()){
			Camera.Parameters p = camera().getParameters();
			int value = p.getZoom() - p.getMaxZoom() / 10;
			mSeekBar.setProgress(value);
		}
	}
	
	/**
	 * Any zoom applied to the camera restarts the five-second hide timer.
	 */
	protected void onZoomChanged(int zoom){
		resetGoneRunnable();
	}
	
	int mMaxHeight;
	/**
	 * Cached maximum zoom, where 0 means it has not been read yet.
	 */
	int mZoomHeight;
	/**
	 * Progress at the start or end of the last pinch, used as the base for the next Zooming
	 * offset.
	 */
	int cur = 0,max = 0;
	
	@Override
	public boolean zoomSizeChange(PointFocusManager.ZoomChangeStatus status, int value) {
		XbLog.i(tag, "zoomSizeChange size:"+value);
		switch(status){
		case Start:
			// The starting progress is kept so that Zooming values apply as offsets from it.
			cur = mSeekBar.getProgress();
			mLayoutZoom.setVisibility(View.VISIBLE);
			break;
		case Zooming:
			// Scales the pinch distance to zoom steps. With mMaxHeight 400 and a zoom range of 30,
			// a value of 200 gives 15, and a starting progress of 5 yields 20. The sum is clamped
			// to 0..max, and a negative value lowers the progress.
			int newValue = (int) (value / (float)(mMaxHeight) * getZoomHeigt());
			max = mSeekBar.getMax();
			mSeekBar.setProgress(Math.max(0, Math.min(max,newValue + cur)));
			break;
		case End:
			cur = mSeekBar.getProgress();
			resetGoneRunnable();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Reads the maximum zoom once and caches it; while it is still 0, each call asks the camera
	 * again.
	 */
	public int getZoomHeigt(){
		if(mZoomHeight == 0)
			mZoomHeight = getZoomMax();
		return mZoomHeight;
	}
	
	@Override
	public void onCameraOpend(XCamera camera) {
		mSeekBar.setMax(getZoomHeigt());
		// When this actually changes the progress, onProgressChanged sends zoom 0 to the newly
		// opened camera, provided zoom is enabled.
		mSeekBar.setProgress(0);
		if(mPointFocusManager != null){
			mPointFocusManager.setCamera(camera.getCamera());
			
			if(mFastFocusRectangle != null){
				//定义快速聚焦点
				int rootWidth = mRootView.getMeasuredWidth();
				int rootHeight = mRootView.getMeasuredHeight();
				int rootWidth2 = mFastFocusRectangle.getMeasuredWidth();
				int rootHeight2 = mFastFocusRectangle.getMeasuredHeight();
				int x = rootWidth/2-rootWidth2/2;
				int y = rootHeight/2-rootHeight2/2;
				autoFocus(x,y);
			}
		}
	}

	@Override
	public void onCameraClosed() {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// While recording, mIsEnable is false, so progress changes do not reach the camera.
		if(mIsEnable){
			// Removing the pending task first collapses rapid changes into one camera call, made
			// 10 ms after the last change.
			mSeekBar.removeCallbacks(mSetZoom);
			mSeekBar.postDelayed(mSetZoom, 10);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The zoom panel stays visible while the user drags the bar.
		mLayoutZoom.removeCallbacks(mGoneRunnable);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		resetGoneRunnable();
	}

	public void resetGoneRunnable(){
		// Only one hide task is pending at a time, and each call pushes the hide five seconds past
		// now.
		mLayoutZoom.removeCallbacks(mGoneRunnable);
		mLayoutZoom.postDelayed(mGoneRunnable, 5 * 1000);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.zoomin){
			zoomIn();
		}else if(id == R.id.zoomout){
			zoomOut();
		}
	}

	@Override
	public void onRecordStart(XVideoRecorder rec){
		// Blocks zoom changes and touch focus during recording; both end and error restore them.
		setEnable(false);
	}

	@Override
	public void onRecordEnd(XVideoRecorder rec) {
		setEnable(true);
	}

	@Override
	public void onRecordError(XVideoRecorder rec,
			int error) {		
		setEnable(true);
	}

	@Override
	public boolean interfacePointFocus() {
		return false;
	}

	@Override
	public void autoFocus(int x,int y) {
		if(mFastFocusRectangle != null){
			//定义快速聚焦点
			y = y - mFastFocusRectangle.getHeight();
			mFastFocusRectangle.setX(x);
			mFastFocusRectangle.setY(y);
		}
		focus();
	}

	public  void setOffsetx(int offsetx) {
		this.offsetx = offsetx;
	}

	public  void setOffsety(int offsety) {
		this.offsety = offsety;
	}
	
	/**
	 * Shows the focus indicator and starts an autofocus. The indicator is ended both from the
	 * autofocus callback and by a 500 ms timer, so showEnd may run twice.
	 */
	public void focus(){
		if(mFastFocusRectangle == null){
			return;
		}
		mFastFocusRectangle.showStart();
		camera().autoFocus(new Camera.AutoFocusCallback() {

			@Override
			public void onAutoFocus(boolean success, android.hardware.Camera camera) {
				// The view update is posted to the view so that it runs on the UI thread.
				mFastFocusRectangle.post(new Runnable() {
					
					@Override
					public void run() {
						mFastFocusRectangle.showEnd(true);
					}
				});
			}
		});
		// Ends the indicator after 500 ms even if the autofocus callback has not arrived.
		mFastFocusRectangle.postDelayed(new Runnable() {

			@Override
			public void run() {
				mFastFocusRectangle.showEnd(true);
			}
		}, 500);
		
	}
	
	private Runnable mSetZoom = new Runnable() {
		
		@Override
		public void run() {
			if(camera().isAlive()){
				// Reads the progress when the task runs, not when it was posted, so only the
				// latest value is applied.
				int mZoom = mSeekBar.getProgress();
				camera().setZoom(mZoom);
				onZoomChanged(mZoom);
			}
		}
	};
	
	public Runnable mGoneRunnable = new Runnable() {
		
		@Override
		public void run() {
			mLayoutZoom.setVisibility(View.GONE);
		}
	};
	
}
