package com.garbenor.camera.preview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.garbenor.camera.XCamera;
import com.garbenor.camera.settings.XCameraSettings;
import com.garbenor.media.RecordListener;
import com.garbenor.media.Recorder;
import com.garbenor.media.audio.AudioCodec;
import com.garbenor.media.audio.AudioCodecProcessor;
import com.garbenor.media.audio.AudioConfig;
import com.garbenor.media.audio.AudioRecorder;
import com.garbenor.media.video.VideoCodec;
import com.garbenor.meida.utils.MediaLog;

/**
 * Records from the camera's preview frames: the frames get the watermark and are encoded to
 * H.264, the microphone to AAC; the encoded buffers go to the subclass's codec callbacks. The
 * frames come from XCamera's preview callback, which this turns on for the recording.
 */
public abstract class PreviewVideo implements VideoCodec.VideoCodecFrameListener,
		AudioCodec.AudioCodecFrameListener,
		PreviewVideoRecorder.OnVideoFrameListener,
		RecordListener,
		Camera.PreviewCallback{
	
	final static String Tag = "PreviewVideo";
	
	protected Context mContext;
	
	PreviewVideoRecorder mPreviewVideoRecorder;
	AudioRecorder mAudioRecorder;
	int mRotation;
	volatile boolean mIsRecording;
	/**
	 * The preview callback was off before the recording turned it on, so the end turns it off.
	 */
	boolean mStartedPreviewCallback;
	
	public PreviewVideo(Context context){
		mContext = context;
	}
	
	/**
	 * The rotation the picture is recorded with; it takes effect at the next start.
	 */
	public void setRotation(int rotation){
		mRotation = rotation;
	}
	
	public int getRotation(){
		return mRotation;
	}
	
	public boolean isVideoRecording(){
		return mIsRecording;
	}
	
	/**
	 * Starts the video and the audio capture at the camera's preview size, with the bit rate
	 * factor of the "video_bitrate" setting.
	 */
	public void start() throws Exception{
		if(mIsRecording){
			throw new Exception("recorder busy now");
		}
		XCamera camera = XCamera.get();
		Camera.Size size = camera.getParameters().getPreviewSize();
		
		mPreviewVideoRecorder = new PreviewVideoRecorder(mContext);
		mPreviewVideoRecorder.setVideoSize(size.width, size.height);
		mPreviewVideoRecorder.setRotation(mRotation);
		mPreviewVideoRecorder.setBitRate(Integer.parseInt(XCameraSettings.readStringSetting("video_bitrate", "6")));
		mPreviewVideoRecorder.setVideoCodecFrameListener(this);
		mPreviewVideoRecorder.setOnVideoFrameListener(this);
		mPreviewVideoRecorder.addVideoProcessor(new WaterVideoProcessor());
		mPreviewVideoRecorder.addRecoderListener(this);
		
		mAudioRecorder = new AudioRecorder().setAudioConfig(new AudioConfig());
		mAudioRecorder.addAudioProcessor(new AudioCodecProcessor(this));
		mAudioRecorder.addRecoderListener(this);
		
		mPreviewVideoRecorder.startRecord();
		mIsRecording = true;
		mAudioRecorder.startRecord();
		
		camera.addPreviewCallBack(this);
		if(!camera.isPreviewCallBack()){
			mStartedPreviewCallback = true;
			camera.startPreviewCallback(ImageFormat.NV21);
		}
		MediaLog.i(Tag, "start " + size.width + "x" + size.height + " rotation:" + mRotation);
	}
	
	/**
	 * @return true when a recording was stopped
	 */
	public boolean stop(){
		if(!mIsRecording){
			return false;
		}
		mIsRecording = false;
		XCamera camera = XCamera.get();
		camera.removePreviewCallBack(this);
		if(mStartedPreviewCallback){
			mStartedPreviewCallback = false;
			camera.stopPreviewCallBack();
		}
		mPreviewVideoRecorder.stopRecord();
		mAudioRecorder.stopRecord();
		MediaLog.i(Tag, "stop");
		return true;
	}
	
	public void release(){
		stop();
		if(mPreviewVideoRecorder != null){
			mPreviewVideoRecorder.release();
			mPreviewVideoRecorder = null;
		}
		if(mAudioRecorder != null){
			mAudioRecorder.release();
			mAudioRecorder = null;
		}
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		PreviewVideoRecorder recorder = mPreviewVideoRecorder;
		if(mIsRecording && recorder != null){
			recorder.onPreviewFrame(camera, data, XCamera.get().getParameters().getPreviewFormat());
		}
	}
	
	@Override
	public void onRecoderStart(Recorder recorder) {
		MediaLog.i(Tag, "onRecoderStart " + recorder.getClass().getSimpleName());
	}
	
	@Override
	public void onRecoderEnd(Recorder recorder) {
		MediaLog.i(Tag, "onRecoderEnd " + recorder.getClass().getSimpleName());
	}
	
	@Override
	public void onRecoderError(Recorder recorder, int error, String message) {
		MediaLog.i(Tag, "onRecoderError " + recorder.getClass().getSimpleName() + " " + error + ":" + message);
	}
}
