/*
 * Test screen that records camera preview frames into a video file. onCreate builds the
 * PreviewVideoRecoder3 and starts VideoLiveService. Once the camera opens, the recorder receives
 * that Camera, and each preview frame is passed on with its format and the current camera id.
 * startPreviewVideo and stopPreviewVideo turn preview callbacks and recording on and off together
 * and swap the button image, and onRecordEnd reports the finished file path.
 */
package com.garbenor.test;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.ImageView;

import com.garbenor.camera.XCamera;
import com.garbenor.camera.XCameraListener;
import com.garbenor.camera.video.VideoEngine;
import com.garbenor.camera.video.VideoRecoderListener;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.util.XbLog;
import com.garbenor.video.R;
import com.garbenor.videolive.ThumbActivityPlugin;
import com.garbenor.videolive.video.VideoPath;
import com.garbenor.videolive.video.preview.PreviewVideoRecoder3;
import com.garbenor.waiqing.vediolive.VideoLiveService;

public class TestActivity extends BaseActivity implements Camera.PreviewCallback,XCameraListener,VideoRecoderListener,XCamera.UpdateCameraParameters{
	
	final static String tag = "TestActivity";
	
	PreviewVideoRecoder3 mPreviewVideoRecoder;
	ImageView mIvPicture;
	ThumbActivityPlugin mThumbActivityPlugin;
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The recorder is created here because onCameraOpend and onPreviewFrame both call it
			// directly, with no null check.
			mPreviewVideoRecoder = new PreviewVideoRecoder3(this);
			mIvPicture = (ImageView) findViewById(R.id.video);
			startService(new Intent(this, VideoLiveService.class));
		}
		
		@Override
		protected void onInitAttribute(BaseAttribute baseAttribute) {
			super.onInitAttribute(baseAttribute);
			baseAttribute.mActivityLayoutId = com.garbenor.video.R.layout.activity_videolive;
		}

	
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The format is read from the camera parameters on every frame, so the recorder is
			// told how the camera currently delivers data.
			XbLog.d(tag, "previewFormat:"+camera.getParameters().getPreviewFormat());
			mPreviewVideoRecoder.onPreviewFrame(data, camera.getParameters().getPreviewFormat(), XCamera.getCameraId());
		}
		
		public void startPreviewVideo(){
			// The frame stream is enabled first, then the output file is named with the "test"
			// prefix, and the image switches to the recording animation.
			XCamera.get().startPreviewCallback();
			String outFilePath = VideoPath.generateVideoPath("test");
			System.out.println("test file:"+outFilePath);
			mPreviewVideoRecoder.startVideo(outFilePath);
			mIvPicture.setImageResource(R.drawable.animlist_recording_1);
		}
		
		public void stopPreviewVideo(){
			// This reverses startPreviewVideo. Callbacks are stopped before stopVideo so frames
			// stop arriving before the recorder is closed.
			XCamera.get().stopPreviewCallBack();
			mPreviewVideoRecoder.stopVideo();
			mIvPicture.setImageResource(com.garbenor.video.R.drawable.btn_recorder);
		}

		@Override
		public void onCameraClose() {
			
		}

		@Override
		public void onCameraOpend(Camera camera) {
			mPreviewVideoRecoder.setCamera(camera);
		}

		@Override
		public void onCameraError(int error) {
			
		}

		@Override
		public void onRecordStart(VideoEngine videoEngine) {
			
		}

		@Override
		public void onRecordEnd(VideoEngine videoEngine) {
			System.out.println("test file:"+videoEngine.getVideoFile());
			ToastManager.getInstance().show("test file:"+videoEngine.getVideoFile());
		}

		@Override
		public void onRecordError(VideoEngine videoEngine, int errorCode) {
			
		}

		@Override
		public void onUpdateParameters(Camera.Parameters parameters) {
			// Each time XCamera updates its parameters, this requests a fixed 640x480 preview with
			// the recording hint set.
			parameters.setPreviewSize(640, 480);
			parameters.setRecordingHint(true);
		}

	}
