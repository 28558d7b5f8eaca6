/*
 * Test screen that shows a live camera view backed by a bound camera service. onCreate registers a
 * VideoCamera2 plugin, listens to the shared XCamera, then starts and binds VideoLiveService. When
 * the binder arrives, the service is handed to every CameraServiceActivityPlugin, and a
 * GLCameraView replaces the contents of the root view. onDestroy drops the listener and unbinds,
 * which also tells the plugins the service is gone. Because the service is started before it is
 * bound, it keeps running after the unbind until stopCameraService is called.
 */
package com.garbenor.test;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;

import com.garbenor.camera.CameraService;
import com.garbenor.camera.CameraServiceActivityPlugin;
import com.garbenor.camera.VideoCamera2;
import com.garbenor.camera.XCamera;
import com.garbenor.camera.XCameraListener;
import com.garbenor.camera.ui.GLCameraView;
import com.garbenor.core.BaseActivity;
import com.garbenor.util.XbLog;
import com.garbenor.video.R;
import com.garbenor.waiqing.vediolive.VideoLiveService;

public class TestCamera extends BaseActivity implements XCameraListener,ServiceConnection{
	
	final static String Tag = "TestCamera";
	
	/**
	 * This is the shared XCamera instance. The listener added in onCreate has to be removed in
	 * onDestroy, or the camera keeps a reference to this activity.
	 */
	XCamera mCamera = XCamera.get();
	GLCameraView mGlCameraView;
	CameraService mCameraService;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The plugin is registered before binding so that getPlugins includes it when
			// onAttachService runs.
			registerPlugin(new VideoCamera2());
			mCamera.addCameraListener(this);
			startCameraService();
			bindCameraService();
		}
		
		@Override
		protected void onInitAttribute(BaseAttribute baseAttribute) {
			super.onInitAttribute(baseAttribute);
			baseAttribute.mActivityLayoutId = com.garbenor.video.R.layout.activity_videolive;
		}

	
		
		@Override
		protected void onDestroy() {
			mCamera.removeCameraListener(this);
			unbindCameraService();
			super.onDestroy();
		}

		@Override
		public void onCameraClose() {
			
		}

		@Override
		public void onCameraOpend(Camera camera) {
		}

		@Override
		public void onCameraError(int error) {
			
		}
		
		/**
		 *  启动相机服务
		 */
		public void startCameraService(){
			XbLog.i(Tag, "startCameraService");
			Intent intent = new Intent(this, getServiceClass());
			startService(intent);
		}
		
		/**
		 * 停止相机服务
		 */
		public void stopCameraService(){
			XbLog.i(Tag, "stopCameraService");
			Intent intent = new Intent(this, getServiceClass());
			stopService(intent);
		}
		
		/**
		 * 绑定相机服务
		 */
		public void bindCameraService(){
			XbLog.i(Tag, "bindCameraService");
			Intent intent = new Intent(this, getServiceClass());
			// This activity serves as the ServiceConnection, so onServiceConnected runs later if
			// the bind succeeds.
			bindService(intent, this, 67108864);
		}
		
		public void unbindCameraService(){
			unbindService(this);
			// mCameraService is only set in onServiceConnected, so plugins get onDeathService only
			// when they were earlier sent onAttachService.
			if(mCameraService != null){
				XbLog.i(Tag, "unbindCameraService");
				onDeathService(mCameraService);
			}
		}
		
		/**
		 * Start, stop and bind all use the class returned here. The method is public and
		 * non-final, so a subclass can point them at another service.
		 */
		public Class<?> getServiceClass(){
			return VideoLiveService.class;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast expects the service to return a CameraService.CameraServiceBinder; any
			// other binder type throws ClassCastException.
			mCameraService = ((CameraService.CameraServiceBinder)binder).getService();
			onAttachService(mCameraService);
			// The GL view is built only after the service is attached. The root view is emptied
			// first so a repeated connection still leaves one camera view.
			mGlCameraView = new GLCameraView(this);
			ViewGroup rootView = (ViewGroup) findViewById(R.id.rootView);
			rootView.removeAllViews();
			rootView.addView(mGlCameraView);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		protected void onAttachService(CameraService service){
			for(CameraServiceActivityPlugin plugin:getPlugins(CameraServiceActivityPlugin.class)){
				plugin.onAttachService(service);
			}
		}
		
		protected void onDeathService(CameraService service){
			for(CameraServiceActivityPlugin plugin:getPlugins(CameraServiceActivityPlugin.class)){
				plugin.onDeathService(service);
			}
		}

}
