/*
 * Drives video recording for the live camera activity through one of two paths: local recording by
 * the activity's video camera, or preview-based recording by a pluggable VideoEngine. startVideo
 * picks the path from ROM watermark support and the watermark setting, and stopVideo stops
 * whichever path reports that it is recording. Engine callbacks lead to onVideoStart and
 * onVideoEnd, which show or hide the recording view. Showing the view resets the start time that
 * canStop uses to refuse stops in the first two seconds, unless willOpenCamera is forcing a stop.
 * The engine comes from the camera service's first PreviewVideoServicePlugin and is cleared when
 * the service dies.
 */
package com.garbenor.videolive.video;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.garbenor.camera.CameraActivityPlugin;
import com.garbenor.camera.CameraOrientationManager;
import com.garbenor.camera.CameraService;
import com.garbenor.camera.CameraServiceActivityPlugin;
import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.VideoCamera2;
import com.garbenor.camera.XCamera;
import com.garbenor.camera.video.VideoEngine;
import com.garbenor.camera.video.VideoRecoderListener;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.XApplication;
import com.garbenor.map.XLocation;
import com.garbenor.util.XbLog;
import com.garbenor.utils.FileHelper;
import com.garbenor.video.R;
import com.garbenor.videolive.picture.WaterUtils;
import com.garbenor.videolive.settings.VideoLiveSettings;
import com.garbenor.videolive.video.preview.MediaMuxerRunnable;
import com.garbenor.videolive.video.preview.PreviewVideoEncoder;
import com.garbenor.videolive.video.preview.PreviewVideoEngine;
import com.garbenor.videolive.video.preview.PreviewVideoRecoder3;
import com.garbenor.videolive.video.preview.PreviewVideoServicePlugin;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

import java.util.Iterator;

/**
 * 录制(写字)
 * */
public class VideoLiveRecoder extends ActivityPlugin<OnLiveCameraActivity> 
 						implements View.OnClickListener,PreviewVideoEncoder.PreviewVideoListener,
 						VideoLiveManager.OnVideoBackCameraListener,CameraActivityPlugin,
 						PreviewVideoEncoder.OnPerpareVideoListener,VideoRecoderListener,VideoCamera2.OnVideoListener,
 						CameraServiceActivityPlugin{
	
	private static final String tag = "VideoLiveRecoder";

	/**
	 * Preview-based engine, null until one is set; only setPreviewVideoEngine and onDestroy change
	 * it, so listener registration stays in step with it.
	 */
	VideoEngine mPreviewVideoEncoder;
	Animation mVideoAnim;
	TextView mTvVideoTime;
	
	/**
	 * Set from uptimeMillis each time the recording view is shown; getRecordTime and canStop
	 * measure from it.
	 */
	long mStartVideoTime;
	
	
	/**
	 * When set, startVideo consults it first and aborts if it returns true.
	 */
	VideoCamera2.OnInterceptTakeVideoListener mOnInterceptTakeVideoListener;
	
	public VideoLiveRecoder setOnInterceptTakeVideoListener(
			VideoCamera2.OnInterceptTakeVideoListener onInterceptTakeVideoListener){
		mOnInterceptTakeVideoListener = onInterceptTakeVideoListener;
		return this;
	}
	
	public VideoLiveRecoder setSimplePreviewVideoEngine(){
		setPreviewVideoEngine(new PreviewVideoRecoder3(XApplication.getApplication()));
		return this;
	}
	
	public interface OnVideoInfoListener extends ActivityBasePlugin{
		public void onUpdateTime(long time);
	}
	
	/**
	 * Moves this object's listener registration from the old engine to the new one, so callbacks
	 * come only from the current engine; passing null just detaches.
	 */
	public void setPreviewVideoEngine(PreviewVideoEngine preview){
		if (mPreviewVideoEncoder != null) {
			mPreviewVideoEncoder.removeVideoRecoderListener(this);
		}
		
		mPreviewVideoEncoder = preview;
		if (mPreviewVideoEncoder != null) {
			mPreviewVideoEncoder.addVideoRecoderListener(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling after release makes later isPreviewRecording and setCamera calls no-ops for the
		// preview path.
		if(mPreviewVideoEncoder != null){
			mPreviewVideoEncoder.release();
			mPreviewVideoEncoder = null;
		}
	}
	
	@Override
	protected void onAttachActivity(OnLiveCameraActivity activity) {
		super.onAttachActivity(activity);
		// Before each recording the camera is prepared with NV21 preview format and the vendor
		// watermark keys, filled from settings, location and device orientation.
		activity.getVideoCamera().setOnPrepareListener(new VideoCamera2.OnPrepareListener() {
			
			@Override
			public void onPrepare(VideoCamera2 camera) {
				Camera.Parameters p = camera.getCamera().getParameters();
				p.setPreviewFormat(ImageFormat.NV21);
				boolean write_water = VideoLiveSettings.isCameraWaterOn();
				p.set("xbcx-watermark-on", write_water?"on":"off");
				if(write_water){
					String s1 = WaterUtils.buildWaterString1();
					if(!TextUtils.isEmpty(s1)){
						p.set("xbcx-watermark-string1", s1);
					}
					XLocation location = mActivity.getLocation();
					if(location != null){
						p.set("xbcx-watermark-string2", ""+location.getAddress());
					}
					int orientation = CameraOrientationManager.get().getOrientation();
					XbLog.i(tag, "video orientation:" + orientation);
					// Orientation 0 or 180 gives 1 and 90 or 270 gives 0; for example 90 % 180 =
					// 90, so the value is 0.
					int waterOrientation = orientation%180 == 0?1:0;
					p.set("xbcx-watermark-orientation", waterOrientation);
					XbLog.i(tag, "xbcx-watermark-orientation:" + waterOrientation);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Clicks do nothing while the camera isn't alive; otherwise each click toggles recording.
		if(XCamera.isCameraAlive()){
			if(isRecording()){
				stopVideo();
				
			}else{
				startVideo();
			}
		}
	}
	
	public boolean canVideo(){
		return XCamera.isCameraAlive();
	}
	
	/**开启录像 */
	public synchronized boolean startVideo(){
		XbLog.i(tag, "startVideo");
		if(mOnInterceptTakeVideoListener!=null){
			if(mOnInterceptTakeVideoListener.onIntercepTakeVideo(mActivity.getVideoCamera())){
				XbLog.i(tag, "startVideo false");
				return false;
			}
		}
		if(!canVideo()){
			XbLog.i(tag, "startVideo false");
			return false;
		}
		// If the ROM supports watermarks, recording is always local; otherwise the preview path is
		// used only when the watermark setting is on.
		if (VedioLiveApplication.isRomSupportRecordWater()) {
			startLocalVideo();
		}else{
			if(VideoLiveSettings.isCameraWaterOn()){
				startPreviewVideo();
			}else{
				startLocalVideo();
			}
		}
		XbLog.i(tag, "startVideo true");
		return true;
	}
	
	/**关闭录像，提供上层视频录制功能 */
	public boolean stopVideo(){
		// The preview path is checked first; the result is false when nothing is recording or when
		// canStop refuses the stop.
		if(isPreviewRecording()){
			return stopPreviewVideo();
		}else if(isLocalRecording()){
			return stopLocalVideo();
		}
		return false;
	}
	
	public boolean stopVideo(boolean deletelastRecord){
		if(isPreviewRecording()){
			return stopPreviewVideo(deletelastRecord);
		}else if(isLocalRecording()){
			return stopLocalVideo(deletelastRecord);
		}
		return false;
	}
	
	/**开启本地视频录制 */
	public void startLocalVideo(){
		XbLog.i(tag, "startLocalVideo");
		final XCamera camera = XCamera.get();
		// Parameters are reset and NV21 set before the camera starts; the "l" suffix marks local
		// files, while the preview path uses "p".
		camera.resetParameters();
		camera.setPreviewFormat(ImageFormat.NV21);
		mActivity.getVideoCamera().
			startVideo(generateVideoPath("l"));
	}

	/**停止本地视频录制 */
	public boolean stopLocalVideo(){
		return stopLocalVideo(false);
	}
	/**停止本地视频录制 */
	public boolean stopLocalVideo(boolean deleteLastRecord){
		XbLog.i(tag, "stopLocalVideo");
		// Stops within two seconds of the start are refused unless a forced stop is in progress.
		if(canStop()){
			if(mActivity.getVideoCamera().stopVideo()){
				if(deleteLastRecord){
					// The path is read after the stop succeeds, and deletion runs on a background
					// thread so the caller isn't blocked by file I/O.
					final String file = mActivity.getVideoCamera().getVideoRecordFile();
					XApplication.runOnBackground(new Runnable() {
						
						@Override
						public void run() {
							FileHelper.deleteFile(file);
						}
					});
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 开启预览视频录制 
	 * 根据录制的视频尺寸，动态设置预览的尺寸，这样录制的尺寸与实际合成的尺寸一样宽高
	 * */
	public synchronized void startPreviewVideo(){
		XbLog.i("VideoLiveRecoder", "startPreviewVideo");
		if(mPreviewVideoEncoder != null){
			// Rotation is passed to the engine before the start; the preview size is then set from
			// the configured video size, whose first two parsed entries are used as width and
			// height.
			int rotation = CameraOrientationManager.get().getRotation();
			mPreviewVideoEncoder.setRotation(rotation);
			String size = VideoLiveSettings.getVideoSize();
			XCamera camera = XCamera.get();
			camera.setPreviewFormat(ImageFormat.NV21);
			int[] s_array = CameraUtil.parseSize(size);
			camera.setPreviewSize(s_array[0], s_array[1]);
			mPreviewVideoEncoder.startVideo(generateVideoPath("p"));
			
		}
	}
	
	/**停止预览视频 */
	public boolean stopPreviewVideo(){
		XbLog.i("VideoLiveRecoder", "stopPreviewVideo");
		if(canStop()){
			mPreviewVideoEncoder.stopVideo();
			return true;
		}
		return false;
	}
	/**停止预览视频 
	 * deletelastRecord 停止录像后是否删除文件
	 * */
	public boolean stopPreviewVideo(boolean deletelastRecord){
		XbLog.i("VideoLiveRecoder", "stopPreviewVideo deletelastRecord");
		if(stopPreviewVideo()){
			if(deletelastRecord){
				// Deletion goes through MediaMuxerRunnable's static method, not through a path
				// held here.
				MediaMuxerRunnable.deleteFile();
			}
			return true;
		}
		return false;
	}
	
	public boolean isPreviewRecording(){
		if(null != mPreviewVideoEncoder){
			return mPreviewVideoEncoder.isVideoRecording();
		}
		return false;
	}
	
	public boolean isLocalRecording(){
		return mActivity.getVideoCamera().isRecording();
	}
	
	public boolean isRecording(){
		return isPreviewRecording() || isLocalRecording();
	}
	
	public static String generateVideoPath(String _char){
		return VideoPath.generateVideoPath(_char);
	}
	
	@Override
	public void onPreviewVideoStart(PreviewVideoEncoder perviewVideoEncoder) {
		onVideoStart();
	}

	@Override
	public void onPreviewVideoEnd(PreviewVideoEncoder perviewVideoEncoder,String file_path) {
		onVideoEnd();

	
	}
	@Override
	public void onRecordStart(VideoEngine videoengine) {
		onVideoStart();
	}

	@Override
	public void onRecordEnd(VideoEngine videoengine) {
		// The finished file becomes the activity's thumbnail before the recording view is hidden.
		final String filePath = videoengine.getVideoFile();
		mActivity.setThumb(null, filePath);
		onVideoEnd();
	}
	
	/**
	 * Errors are ignored here; onVideoError is not called from this method.
	 */
	@Override
	public void onRecordError(VideoEngine videoengine,int error) {
	}
	
	public void showVideoView(String text){
		// Because start callbacks call this, each new recording restarts the clock that canStop
		// reads.
		mStartVideoTime = SystemClock.uptimeMillis();
		mActivity.showVideoView(text);
		
	}
	
	public void hideVideoView(){
		mActivity.hideVideoView();
	}
	
	public long getRecordTime(){
		return SystemClock.uptimeMillis() - mStartVideoTime;
	}
	
	private boolean mForceStop;
	
	public boolean canStop(){
		// With no force, a stop at 1500 ms is refused and a stop at 2500 ms is allowed.
		return mForceStop || getRecordTime() > 2000;
	}
	@Override
	public void willOpenCamera(VideoLiveManager videoLiveManager,
			boolean deletelastRecord) {
		// The flag lets this stop skip the two-second minimum; finally clears it even if the stop
		// throws.
		mForceStop = true;
		try{
			stopVideo(deletelastRecord);
		}finally{
			mForceStop = false;
		}
	}

	@Override
	public void cameraHasPaused(VideoLiveManager videoLiveManager) {
		
	}

	@Override
	public void haseCloseCamera(VideoLiveManager videoLiveManager) {
		
	}

	@Override
	public void onCameraOpend(XCamera camera) {
		// The raw Camera is handed to the engine; nothing happens if no engine is set.
		setCamera(camera.getCamera());
	}
	
	public void setCamera(Camera camera){
		if(mPreviewVideoEncoder != null){
			mPreviewVideoEncoder.setCamera(camera);
		}
	}

	@Override
	public void onPerpare(PreviewVideoEncoder perviewVideoEncoder, Camera camera) {
		// The same rotation goes to XCamera and the encoder so that both agree.
		int rotation = CameraOrientationManager.get().getRotation();
		XCamera.get().setRotation(rotation);
		perviewVideoEncoder.setRotation(rotation);
	}
	@Override
	public void onCameraClosed() {
	}
	
	protected void onVideoStart(){
		showVideoView(mActivity.getString(R.string.video_recording));
	}
	
	protected void onVideoError(int error){
		hideVideoView();
	}
	
	protected void onVideoEnd(){
		hideVideoView();
	}

	@Override
	public void onAttachService(CameraService service) {
		// 取第一个预览录像插件
		Iterator iterator = service.getPlugins(PreviewVideoServicePlugin.class).iterator();
		PreviewVideoServicePlugin plugin = null;
		if(iterator.hasNext()){
			plugin = (PreviewVideoServicePlugin) iterator.next();
		}
		if(plugin != null){
			setPreviewVideoEngine(plugin);
		}
	}

	@Override
	public void onDeathService(CameraService service) {
		// Detaches this object's listener from the engine and drops the engine without releasing
		// it.
		setPreviewVideoEngine(null);
	}

}
