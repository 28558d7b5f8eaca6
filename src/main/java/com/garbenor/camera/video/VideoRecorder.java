/*
 * Records video from an android.hardware.Camera through a MediaRecorder and reports start, end and
 * error events to registered VideoRecoderListener objects. startVideo unlocks the camera,
 * configures the recorder from a CamcorderProfileCreator and prepares it. It then starts the
 * recorder and sets mMediaRecorderRecording. stopVideo clears that flag, stops the recorder and
 * runs the end path, which drops empty or cancelled files and inserts the file into the media
 * store. clipVideo chains a stop and a start on the next numbered file while mCliping suppresses
 * listener events, so listeners see one continuous recording. Recorder info and error callbacks
 * feed back into stopVideo.
 */
package com.garbenor.camera.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.TextureView;
import android.widget.Toast;

import com.garbenor.camera.CameraFile;
import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.R;
import com.garbenor.camera.XCamera;
import com.garbenor.camera.settings.XCameraSettings;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VideoRecorder implements VideoEngine,MediaRecorder.OnErrorListener,MediaRecorder.OnInfoListener{
	
	final static String tag="VideoRecorder";
	
	private MediaRecorder		mMediaRecorder;
	private Camera      		mCamera;
	private CamcorderProfile 	mProfile;
	/**
	 * Passed to setOrientationHint in initRecoder, so a new value from setRotation takes effect
	 * only on the next startVideo.
	 */
	private int mOrientation=90;
@Override
public  void  setRotation(int Rotation){
	this.mOrientation=Rotation;
}
 
	private String  			mVideoFilename;  
	private Uri    			mCurrentUri;
	/**
	 * True only between a successful MediaRecorder.start() and stopVideo; startVideo refuses a
	 * second start while it is set, and toggleRecord uses it to pick stop or start.
	 */
	private boolean 			mMediaRecorderRecording;
	/**
	 * When non-null, startVideo writes to this descriptor instead of a path, and
	 * onStopVideoRecording closes it.
	 */
	private ParcelFileDescriptor mVideoFileDescriptor;
	private long				mRecordingStartTime;

	/**
	 * Built from the first file of a recording in onRecordStart and kept across clips, so
	 * clipVideo numbers every segment from that first name.
	 */
	private FileNumber 			mFileNumber;
	/**
	 * True only while clipVideo runs; it makes onRecordStart and onRecordEnd skip listener
	 * notification and keep mFileNumber.
	 */
	private boolean				mCliping;
	private Context mContext;
	


	/**
	 * Copy of the camera's supported video sizes; stays null when the camera reports none, and
	 * setCamera(null) leaves the previous camera's list in place.
	 */
	private List<Camera.Size> mSupportedSizes;
	private OnPrepareListener mOnPerpareListener;
	private List<VideoRecoderListener>  mOnVideoRecoderListeners;


	public VideoRecorder(Context context) {
		this.mContext = context;

	}

	public VideoRecorder() {
		this(XApplication.getApplication());
	}
	/**
	 * The sizes are copied into a new list and logged one by one; a null camera only clears
	 * mCamera.
	 */
	@SuppressLint("NewApi") public void setCamera(Camera camera){
		
		this.mCamera=camera;
		if(mCamera!=null){
			List<Camera.Size> supportedVideoSize = camera.getParameters().getSupportedVideoSizes();
			if(supportedVideoSize!=null){
				 
				mSupportedSizes=new ArrayList<Camera.Size>();
				mSupportedSizes.addAll(supportedVideoSize); 
				for(Camera.Size size:supportedVideoSize){
					 XbLog.i(tag, "videoSize :"+size.width+"x"+size.height);
				}
			}
		}
 	}
	/**
	 * Close failures are ignored and the field is nulled, so a second call does nothing.
	 */
	private void closeVideoFileDescriptor() {
		if (mVideoFileDescriptor != null) {
			try {
				mVideoFileDescriptor.close();
			} catch (IOException e) {
				// Ignore
			}
			mVideoFileDescriptor = null;
		}
	}

	public Context getContext(){
		return mContext;
	}
	public List<Camera.Size> getSupportedSizes(){
		return mSupportedSizes;
	}

	@Override
	public void release() {
		// The listener list is cleared and the MediaRecorder is released. The camera is left as
		// it is.
		if(mOnVideoRecoderListeners!=null){
			mOnVideoRecoderListeners.clear(); 
		} 
		releaseMediaRecorder();
	}

	public void toggleRecord() {
		if (mMediaRecorderRecording) {
		 
			stopVideo();
		} else {
		 
			// A null name makes startVideo generate a new one, so earlier recordings are kept.
			startVideo(null);
		}
	}
	/**
	 * The directory is created under external storage when missing; the mkdirs result is not
	 * checked here, but startVideo checks the path with CameraUtil.isAvailableFile before use.
	 */
	public static String newFile(){
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory().toString()+"/xbcx/Camera"); 
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			mediaStorageDir.mkdirs();
		} 
 		return mediaStorageDir.getAbsolutePath() + "/"+newFileName();
	}
	public static String newFileName(){
 	 
		return "VID_"+ CameraFile.formatFile(".mp4");
	}

 	
 	/**
 	 * 开始录制视频
 	 * @return 录制API调用成功
 	 */
 	public boolean startVideo(){
 		return startVideo(null);	
 	}
 	/**
 	 * 开始录制,指定文件
 	 * @param filename 为空时自动生成文件名
 	 */
	public boolean startVideo(String filename){
		
		// A recorder without a camera falls back to the one held by XCamera; calling while already
		// recording returns false without touching the recorder.
		if (mCamera == null) { mCamera = XCamera.get().getCamera();}
		if (mCamera == null) throw new NullPointerException("camera disallow null");
		if(mMediaRecorderRecording== true )return false;
		try {
			// Audio and video sources must be set before setProfile, because setProfile sets the
			// output format and MediaRecorder rejects sources set after it.
			initRecoder();// 初始化mMediaRecorder
			 if(mCamcorderProfileCreator==null){
				 mCamcorderProfileCreator = new SimpleCamcorderProfileCreator();
			 }
			 mProfile=mCamcorderProfileCreator.onCreateCamcorderProfile(mContext, this);
			 mMediaRecorder.setProfile(mProfile);//先设定mMediaRecorder.setOutputFormat
			 // A 1088-high profile, e.g. 1920x1088, is recorded at 1920x1080; setVideoSize
			 // overrides the size already applied by setProfile.
			 if(mProfile.videoFrameHeight==1088)mProfile.videoFrameHeight=1080;
			 mMediaRecorder.setVideoSize(mProfile.videoFrameWidth, mProfile.videoFrameHeight);
			  if (mVideoFileDescriptor != null) {
				  mMediaRecorder.setOutputFile(mVideoFileDescriptor.getFileDescriptor());
			  }else{
				 // An empty name gets a fresh path from newFile; an unusable path reports error 1,
				 // shows a toast, resets the recorder and relocks the camera before returning
				 // false.
				 if(TextUtils.isEmpty(filename))filename=newFile();
			     if(CameraUtil.isAvailableFile(filename)==false){ 
			    	 	onRecordError(1);
			    	 	ToastManager.getInstance(mContext).show(R.string.camera_file_fail);
			    	 	resetRecorderAndLockCamera();
			    	 	return false; 
			     }
				 mMediaRecorder.setOutputFile(filename);
			     mVideoFilename=filename; 
			 }  
			
			 	try {
			 		// The OnPrepareListener runs while the recorder is still configurable, just
			 		// before MediaRecorder.prepare().
			 		prepare();
					this.mMediaRecorder.prepare();
			 	} catch (Exception e) {
					e.printStackTrace();
					XbLog.i(tag, "start e:"+e.getMessage());
				 	onRecordError(1);
					// A prepare failure reports error 1 to listeners and returns here, so the
					// outer catch does not report it again.
					resetRecorderAndLockCamera();
					Toast.makeText(mContext, "record failed", 0).show();
					return false;
				}
			 pauseAudioPlayback();
		     this.mMediaRecorder.start();
		     
		     // Callbacks are attached only after start() succeeds, and stopVideo detaches them
		     // again.
		     this.mMediaRecorder.setOnErrorListener(this);
			try {
				// If the platform has the nested OnFrameListener interface, a proxy implementing
				// it receives both frame and info callbacks; a missing class or a failed cast to
				// OnInfoListener lands in the catch, which registers this object instead.
				Class<?> forName = Class.forName("android.media.MediaRecorder$OnFrameListener");
				MediaRecorder.OnInfoListener proxy = (MediaRecorder.OnInfoListener)Proxy.newProxyInstance ( forName.getClassLoader ()
	                    , new Class[]{forName}
	                    , new FrameListenerDynamicProxy(this) ) ;
				this.mMediaRecorder.setOnInfoListener(proxy);
			} catch (Exception e) {
				this.mMediaRecorder.setOnInfoListener(this);
			}
		     
		     // Start time and flag are set only once everything has succeeded; getVideoTime
		     // measures from here in uptimeMillis.
		     mRecordingStartTime = SystemClock.uptimeMillis();
		     this.mMediaRecorderRecording=true;
		     onRecordStart( );//触发事件
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			XbLog.i(tag, "start e:"+e.getMessage());
		 	onRecordError(0);
		 	resetRecorderAndLockCamera();
		 	Toast.makeText(mContext, "record failed", 0).show();
			return false;
		}
	}
	/**
	 * 切片操作
	 * 1.结束当前录制
	 * 2.以下一个文件名开始新录制
	 * @return 新录制是否开始成功
	 */
	public synchronized boolean clipVideo(){
		
		// The flag is set before stopping, so the stopped segment is still inserted into the media
		// store but listeners get no end event, and the new segment sends them no start event.
		mCliping = true;
		if(this.isVideoRecording()){
			this.stopVideo();
		}
		
		boolean result=this.startVideo(mFileNumber.nextFilePath());
		mCliping = false;
		return result; 
	}
	
	
	protected void onRecordStart(){  
		if(this.mCliping)return;
		// A fresh FileNumber is made only for a non-clip start, from the file just opened.
		mFileNumber = new FileNumber(this.mVideoFilename); 
		if(mOnVideoRecoderListeners!=null){
			for(VideoRecoderListener l:mOnVideoRecoderListeners){
				l.onRecordStart(this);
			}
		}
	}
	
	protected void onRecordEnd(String VideoFilename ){
		// Runs for every segment, clip segments included; the name may be null when
		// cleanupEmptyFile has just deleted an empty file.
		CameraUtil.insertVideoToMediaStore(mContext, VideoFilename);
		
		if(this.mCliping)return;

		if(mOnVideoRecoderListeners!=null){
			for(VideoRecoderListener l:mOnVideoRecoderListeners){
				l.onRecordEnd(this);
			}
		}
		
	}


	public CamcorderProfile getProfile() {
		return mProfile;
	}

	protected void prepare(){
		XbLog.d(tag, "prepare");
		if(mOnPerpareListener!=null)mOnPerpareListener.onPrepare(this);
	}
	private void pauseAudioPlayback() {
		
		AudioManager am = ((AudioManager) mContext.getSystemService(
				Context.AUDIO_SERVICE));
		
		am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}



	/**
	 * The empty output file is deleted before listeners hear the code: 1 for an unusable path or
	 * prepare failure, 0 for other start failures.
	 */
	protected void onRecordError(int nError) {
		
		XbLog.d(tag, "error:"+nError);
		
		this.cleanupEmptyFile();
		
		if(mOnVideoRecoderListeners!=null){
			for(VideoRecoderListener l:mOnVideoRecoderListeners){
				l.onRecordError(this,nError);
			}
		}
	}

	public long getVideoTime(){
		// Not reset by stopVideo, so after a stop the value keeps growing from the last start.
		return SystemClock.uptimeMillis()-mRecordingStartTime;
	}

	@Override
	public long getVideoStartTime() { 
		return mRecordingStartTime;
	}
	public boolean stopVideo(){
		return stopVideo(false);
	}
	/**
	 * 
	 * @param CancelRecord isDelete record File
	 */
	public boolean stopVideo(boolean CancelRecord){
		boolean result=false;
		// Captured before the flag is cleared, so the catch knows whether a recording was actually
		// running; without one, a failing stop() or a null recorder ends here with false and no
		// end event.
		boolean wasRecording = mMediaRecorderRecording;
		try {
			 // The flag is cleared and the callbacks are detached before stop(), so a late info or
			 // error callback cannot re-enter stopVideo. If stop() throws during a recording, this
			 // returns false and the file is discarded as a cancelled recording.
			 mMediaRecorderRecording = false;
			 this.mMediaRecorder.setOnInfoListener(null);
			 this.mMediaRecorder.setOnErrorListener(null);
			 this.mMediaRecorder.stop();
			 
			 
			 // A successful stop keeps the file unless CancelRecord is true.
			 onStopVideoRecording(CancelRecord);
			result = true;
		} catch(Exception e){
			e.printStackTrace();
			if(wasRecording)onStopVideoRecording(true);
		}
		return result;
	}
	
	/**
	 * 录制时提示音量设置
	 */
	public void closeWarn(){
		// Mutes the system and music streams and sets alarm, DTMF, notification and ring volumes
		// to zero.
		AudioManager am = ((AudioManager) XApplication.getApplication().getSystemService(
				Context.AUDIO_SERVICE));
		am.setStreamMute(AudioManager.STREAM_SYSTEM,true);
		am.setStreamMute(AudioManager.STREAM_MUSIC,true);
		am.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
		am.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);
		am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		am.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
	}
	public void resumeWarn(){

	}

	public void takePiture(OnTakePictureCallBack back){

	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint({"InlinedApi", "NewApi"})
	private void initRecoder()throws Exception  {
		// An existing recorder is reused by reset(), which returns it to its idle state.
		if (mMediaRecorder == null) {
			mMediaRecorder = new android.media.MediaRecorder();
		} else {
			mMediaRecorder.reset();
		}

		try {
			 // The camera must be unlocked before MediaRecorder.setCamera;
			 // resetRecorderAndLockCamera locks it again when a start fails.
			 mCamera.unlock();
			 mMediaRecorder.setCamera(mCamera);
			 mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			 mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mMediaRecorder.setOrientationHint(mOrientation );
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public Camera getCamera() {
		return mCamera;
	}

	// Release all the resources created by mediaRecorder
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		mVideoFilename = null;
	}

	/**
	 * Reset and lock are in separate try blocks, so a failing reset still lets the camera be
	 * relocked.
	 */
	private void resetRecorderAndLockCamera() {
		try {
			if (mMediaRecorder != null) mMediaRecorder.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (mCamera != null) mCamera.lock();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Cleanup those empty files aborted by user or recording hasn't started
	private void cleanupEmptyFile() {
		if (mVideoFilename != null) {
			File f = new File(mVideoFilename);
			// Only zero-length files are removed, and the name is cleared only if deletion
			// succeeded, so a file with data keeps its name for onRecordEnd and getVideoFile.
			if (f.length() == 0 && f.delete()) {
				mVideoFilename = null;
			}
		}
	}

	public String getVideoFile() {
		// The recorded path wins; the cached Uri's path is used only once mVideoFilename has been
		// cleared.
		return   mVideoFilename != null ? mVideoFilename : ( mCurrentUri != null ? mCurrentUri.getPath() : null)  ;
	}
 
	public boolean isVideoRecording() {
		return mMediaRecorderRecording;
	}
	
	public interface OnTakePictureCallBack{
		abstract void onTakePictureEnd(Bitmap takeBitmap);
	}
	public interface OnInfoListener{ 
		abstract void onInfo(VideoRecorder recorder,MediaRecorder mr, int what, int extra);
	}
	
	public interface OnFrameListener{ 
		abstract void onFrame(VideoRecorder recorder,android.media.MediaRecorder mr, byte[] targetbuffer, int length);
	}
	
	public static class MediaRecoderConfig {
		public TextureView mSurfaceView ;
		
	}
	public interface MediaRecoderConfigCreator{
		MediaRecoderConfig onCreateMediaRecoderConfig();
	}
	public static class MediaRecoderConfigBuilder {
		MediaRecoderConfig mMediaRecoderConfig = new MediaRecoderConfig();
		
 
		public MediaRecoderConfigBuilder setSurfaceView(TextureView surfaceView) {
			
			this.mMediaRecoderConfig.mSurfaceView=surfaceView;
			return this;
		}

		/**
		 * Each build returns the same config instance the builder has been editing.
		 */
		public MediaRecoderConfig build(){
			return mMediaRecoderConfig;
		}
	}

 
	public VideoRecorder setCamcorderProfileCreator(CamcorderProfileCreator CamcorderProfileCreator) {
		mCamcorderProfileCreator = CamcorderProfileCreator;
		return this;
	}
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		XbLog.i(tag, "infowhat:"+what+",extra:"+extra);
		// Reaching the maximum duration or file size ends the recording normally, keeping the
		// file; every info event is then forwarded to mOnInfoListener.
		switch(what){
		  case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:{ 
			 this.stopVideo();
			}break;
		  case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:{
			this.stopVideo();
			}
		  break;
		}
		
		if(mOnInfoListener!=null)mOnInfoListener.onInfo(this,mr, what, extra);
	}
	public void onFrame(MediaRecorder recorder,byte[] targetbuffer, int length) {
		
		// Logs the buffer size and forwards the frame to the registered OnFrameListener.
		XbLog.i(tag, "onFrame data length:"+targetbuffer.length+",type:"+length);
		if(mOnFrameListener!=null) {
			mOnFrameListener.onFrame(this,recorder,targetbuffer, length);
		}
	
	}


	private OnInfoListener mOnInfoListener;
	private OnFrameListener mOnFrameListener;
	private CamcorderProfileCreator mCamcorderProfileCreator;
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		XbLog.i(tag, "onErrorwhat:"+what+",extra:"+extra);
		// Only MEDIA_RECORDER_ERROR_UNKNOWN is acted on, stopping with cancel so the file is
		// deleted; other codes are only logged.
		switch (what){
		case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:{
				// 未知错误: 停止录制并删除录制文件
				this.stopVideo(true);
		 
			}
			break;
		}
	}

	/**
	 * Order: close the descriptor, delete an empty file, delete a cancelled one, clear the flag,
	 * then run onRecordEnd with whatever name remains.
	 */
	private void onStopVideoRecording(boolean CancelRecord){ 
		this.closeVideoFileDescriptor();
 		cleanupEmptyFile(); 
 		if(!TextUtils.isEmpty(mVideoFilename) && CancelRecord)deleteVideoFile(mVideoFilename);
		mMediaRecorderRecording= false;
		this.onRecordEnd(mVideoFilename);
		
	}

	private void deleteVideoFile( String f) { 
 
		// When File.delete fails, the entry is removed through the media store helper instead.
		if( new File( f).delete() ==false){
			CameraUtil.deleteVideoToMiastore(getContext(), f);
 		}
	}

	public Intent getReslutIntent() {
		
		Intent data = new Intent();
		// The Uri is built once from mVideoFilename and cached; a null name throws inside the try
		// and the Intent carries null data.
		if (mCurrentUri == null) {
			try {

				mCurrentUri = Uri.fromFile(new File(mVideoFilename));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		data.setData(mCurrentUri);
		return data;
	}
 
	@SuppressWarnings("deprecation") @SuppressLint({"InlinedApi", "NewApi"})
    public static int getQualitformPrefrences(Context xContext) { 
		
		int quality = CamcorderProfile.QUALITY_HIGH;
	    // sizes[1] is taken as the height: 1080 picks QUALITY_1080P, 720 picks QUALITY_720P,
	    // anything else QUALITY_HIGH; a quality the current camera lacks falls back to
	    // QUALITY_HIGH.
	    int[] sizes = CameraUtil.parseSize(XCameraSettings.getVideoSize());
	    if(1080 == sizes[1]){
	         quality = CamcorderProfile.QUALITY_1080P;
	    } else if(720 == sizes[1]){
	         quality = CamcorderProfile.QUALITY_720P;
	    } else {
	         quality = CamcorderProfile.QUALITY_HIGH;
	    }
	    if(!CamcorderProfile.hasProfile(XCamera.getCameraId(), quality)){
	    		quality = CamcorderProfile.QUALITY_HIGH;
	    }

	    return quality; 
	
	}

	public static CamcorderProfile getCamcorderProfile(int quality) {
		return CamcorderProfile.get(XCamera.getCameraId(), quality);
	}


 public static class SimpleCamcorderProfileCreator implements CamcorderProfileCreator{
	public CamcorderProfile onCreateCamcorderProfile( Context xContext,VideoRecorder recorder){
		CamcorderProfile profile = getCamcorderProfile(getQualitformPrefrences(recorder.getContext())) ;
		try {
			// Frame rate comes from the "video_frame" setting (default 30); a non-numeric value is
			// caught and leaves the profile's rate unchanged.
			String strFrameRate= XCameraSettings.readStringSetting(
					"video_frame","30"); 
			// 单位 1/S
			profile.videoFrameRate = Integer.valueOf(strFrameRate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		try { 
			String	strBitRate = XCameraSettings.readStringSetting(
					"video_bitrate","6");
			// Bit rate is width times height times the "video_bitrate" factor (default 6); e.g.
			// 1920x1080x6 gives 12,441,600 bits per second.
			profile.videoBitRate = (profile.videoFrameWidth
					* profile.videoFrameHeight
					* Integer.valueOf(strBitRate)  
					  );
					 
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
	return profile;
	}

}

 public static interface CamcorderProfileCreator{
	 CamcorderProfile onCreateCamcorderProfile(Context xContext,VideoRecorder recorder) ;
	 
 } 
 
public void setOnPerpareListener(OnPrepareListener l) {
		this.mOnPerpareListener=l;
}


public  void setOnFrameListener(OnFrameListener l) {
		this.mOnFrameListener = l;
}


public interface OnPrepareListener{
	abstract void onPrepare(VideoRecorder engine);
	
} 

/**
 * Stands in for the reflectively loaded listener interface and dispatches its calls by method name
 * to the recorder's onFrame or onInfo.
 */
private static class FrameListenerDynamicProxy implements InvocationHandler {
    final static String TAG="FrameListenerDynamicProxy";
    
    VideoRecorder mRecorder;
    
    public FrameListenerDynamicProxy(VideoRecorder recorder) { 
    	this.mRecorder = recorder;
    }
 
    @Override
    public Object invoke ( Object   proxy, Method method, Object[] args) throws Throwable {
 
    		try{
    			// Every method called on the proxy passes through here; names other than onFrame
    			// and onInfo are only logged, and any exception from the casts or handlers is
    			// caught and printed.
    			XbLog.i(TAG, "invoke, method: " + method.getName() ) ;
    			
    			
    		if("onFrame".equals(method.getName())) { 
    			android.media.MediaRecorder mr = (android.media.MediaRecorder)args[0];
    			byte[] targetbuffer = (byte[]) args[1]; 
    			int length = (Integer)args[2]; 
    			mRecorder.onFrame(mr, targetbuffer, length);
    			
    		}else if("onInfo".equals(method.getName())) {
    			android.media.MediaRecorder mr = (android.media.MediaRecorder)args[0];
    			int what  =(Integer)args[1];
    			int extra = (Integer)args[2];
    			
    			mRecorder.onInfo(mr, what, extra);
    		}
    		
    	}catch(Exception e){
    		e.printStackTrace();
    	} 
        return proxy ;
    }
    


}

/**
 * The list is created lazily and allows duplicates, so a listener added twice gets each event
 * twice.
 */
public void addVideoRecoderListener(VideoRecoderListener l) {
	if(this.mOnVideoRecoderListeners==null){
		mOnVideoRecoderListeners = new ArrayList<VideoRecoderListener>() ;
	}
	this.mOnVideoRecoderListeners.add(l);
}

public void removeVideoRecoderListener(VideoRecoderListener l) {
	if(mOnVideoRecoderListeners!=null){
		mOnVideoRecoderListeners.remove(l);
	}
}
 
}
