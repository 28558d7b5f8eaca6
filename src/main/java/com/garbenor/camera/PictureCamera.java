/*
 * Camera plugin for a BaseActivity that takes still pictures in two modes. In pick mode
 * (CameraUtil.isPickImage) the shutter view captures a JPEG, keeps its bytes and shows a
 * confirmation view, whose done button writes them to the intent's output Uri. In the other mode
 * each capture gets a file path and clears the mCanTake gate. Its JPEG callback starts a thumbnail
 * decode and a pooled background save, then resumes preview on the UI thread, which reopens the
 * gate. Finished saves go to the media store and are reported to every OnPictureCompletePlugin on
 * the activity.
 */
package com.garbenor.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garbenor.camera.settings.XCameraSettings;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PictureCamera extends ActivityPlugin<BaseActivity> implements View.OnClickListener,Camera.ShutterCallback,CameraActivityPlugin{
	
	public final static String tag = "PictureCamera";
	
	public static interface PictureFileProvider{
		
		public String getPictureFilePath(Activity activity);
	}
	
	XCamera mCamera;
	View mPicture;
	
	/**
	 * Gate checked by canTake(). It is cleared when takePicture(String) issues a capture and set
	 * again by resumePreview() and onCameraOpend(). volatile, so writes made on other threads are
	 * seen.
	 */
	volatile boolean mCanTake;
	
	/**
	 * Destination for pick mode, read from the intent's "output" extra. When it is null,
	 * hanldePick() cancels instead of writing.
	 */
	Uri mOutFile;
	
	OnPerpareTakePictureListener mOnPerpareTakePictureListener;
	OnChooseViewListener mOnChooseViewListener;
	CameraPictureTakenListener mCameraPictureTakenListener;
	CameraPictureTakenIntercepter mCameraPictureTakenIntercepter;
	PictureFileProvider mPictureFileProvider;
	OnInterceptTakePictureListener mOnInterceptTakePictureListener;
	
	/**
	 * One save executor per picture-size setting, created on demand in asyDirectSaveBitmap().
	 */
	HashMap<String, ThreadPoolExecutor> mPictureCache;
	
	public PictureCamera setOnPerpareTakePictureListener(
			OnPerpareTakePictureListener onPerpareTakePictureListener) {
		this.mOnPerpareTakePictureListener = onPerpareTakePictureListener;
		return this;
	}
	
	public PictureCamera setOnChooseViewListener(OnChooseViewListener onChooseViewListener){
		mOnChooseViewListener = onChooseViewListener;
		return this;
	}
	
	public PictureCamera setIvPicture(View ivPicture){
		mPicture = ivPicture;
		// This plugin becomes the view's click listener, so a tap reaches onClick() and starts a
		// capture.
		mPicture.setOnClickListener(this);
		return this;
	}

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		
		View v = activity.findViewById(R.id.picture);
		if(v != null){
			// Auto-wires a view with id picture when the activity layout has one; otherwise the
			// caller must use setIvPicture().
			setIvPicture((ImageView) v);
		}
		
		
		if(CameraUtil.isPickImage(mActivity)){
			Bundle bundle = mActivity.getIntent().getExtras();
			if(bundle != null){
				mOutFile =  (Uri) bundle.getParcelable("output");
			}
		}
	}

	public PictureCamera(){
		mCamera = XCamera.get();
		mCanTake = true;
		
		mPictureCache = new HashMap<String, ThreadPoolExecutor>();
	}
	
	public PictureCamera setOnThumbResultListener(OnThumbResultListener onThumbResultListener){
		this.mOnThumbResultListener = onThumbResultListener;
		return this;
	}
	
	public PictureCamera setOnTakeDataCallBackListener(OnTakeDataCallBackListener onTakeDataCallBackListener){
		this.mOnTakeDataCallBackListener = onTakeDataCallBackListener;
		return this;
	}
	
	public PictureCamera setPictureFileProvider(PictureFileProvider pictureFileProvider){
		this.mPictureFileProvider = pictureFileProvider;
		return this;
	}
	
	@Override
	public void onClick(View v) {
		
		final int viewId = v.getId();
		// cancel and done belong to the confirmation view; showChooseView() registers this
		// listener on them.
		if(mPicture == v){ 
			if(CameraUtil.isPickImage(mActivity)){
				takePicturePick();
			}else{
				takePicture();
			}
		}else if(viewId == R.id.cancel){
			mActivity.finish();
		}else if(viewId == R.id.done){
			// Writes the bytes kept by the last pick-mode capture to the output Uri.
			hanldePick(mJpegImageData, mOutFile);
		}
	}
	
	public synchronized void takePicturePick(){
		takePicturePick(true);
	}
	
	/**
	 * Pick-mode capture. It calls the raw Camera directly, does not touch mCanTake and does not
	 * fire the start or end callbacks. Exceptions, including those from prepare(), are printed and
	 * dropped.
	 */
	public synchronized void takePicturePick(final boolean release){
		try {
			// An intercept listener returning true vetoes the capture before the camera is
			// touched.
			if(mOnInterceptTakePictureListener != null && 
				mOnInterceptTakePictureListener.onIntercepTakePicture(this) == true){
				return;
			}
			if(mCamera.isClosed()){
				return;
			}
			prepare();
			XbLog.i(tag, "takePicture start");
			mCamera.getCamera().takePicture(this, 
									null, 
									null,
									new Camera.PictureCallback() {
										
										@Override
										public void onPictureTaken(byte[] data, Camera camera) {
											// Stored before posting, so a later done click writes
											// exactly these bytes.
											mJpegImageData = data;
											XApplication.getMainThreadHandler().post(new Runnable() {
												
												@Override
												public void run() {
													try{
														showChooseView(BitmapFactory.decodeByteArray(mJpegImageData, 0, mJpegImageData.length));
													}catch(OutOfMemoryError e){
														e.printStackTrace();
														showChooseView(null);
													}
													if(release){
														mActivity.postDelayed(new Runnable() {
															
															@Override
															public void run() {
																// With release true the camera closes 200 ms after
																// the confirmation view is shown.
																XCamera.get().close();
															}
														}, 200);
													}
												}
											});
										}
									});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Last pick-mode JPEG; null until the first capture completes.
	 */
	private byte[] mJpegImageData;
	
	public byte[] getJpegImageData(){
		return mJpegImageData;
	}
	
	protected void prepare() {

		// The current device rotation goes to the camera before capture so the JPEG carries
		// matching orientation. The prepare listener runs last and sees it already applied.
		int rotation = CameraOrientationManager.get().getRotation();
		XbLog.i(tag, "rotation:" + rotation);
		mCamera.setRotation(rotation);
		Camera.Size size = mCamera.getParameters().getPictureSize();
		XbLog.i(tag, "pictrueSize:"+size.width+"x"+size.height);
		if(mOnPerpareTakePictureListener != null){
			mOnPerpareTakePictureListener.onPerpareTakePicture(this);
		}
	}
	
	public XCamera getCamera(){
		return mCamera;
	}
	
	public static interface OnPerpareTakePictureListener{
		
		public void onPerpareTakePicture(PictureCamera pictureCamera);
	}
	
	public static interface OnInterceptTakePictureListener{
		
		public boolean onIntercepTakePicture(PictureCamera pictureCamera);
	}
	
	public static interface OnTakeDataCallBackListener{
		
		public void onTakeData(byte[] data);
	}
    
	/**
	 * Captures through the XCamera wrapper and hands the raw JPEG to the listener on the main
	 * thread. There is no intercept check, no change to mCanTake and no preview resume.
	 */
	public synchronized void takeData(final OnTakeDataCallBackListener listener){
		try {
			if(mCamera.isClosed()){
				return;
			}
			prepare();
			XbLog.i(tag, "takePicture start");
			mCamera.takePicture(this, 
									null, 
									null,
									new Camera.PictureCallback() {
										
										@Override
										public void onPictureTaken(final byte[] data, Camera camera) {
											XApplication.getMainThreadHandler().post(new Runnable() {
												
												@Override
												public void run() {
													listener.onTakeData(data);
												}
											});
										}
									});
		} catch (Exception e) {
			e.printStackTrace();
			XbLog.i(tag, "takeData e:" + e.getMessage());
		}
	}
	
	public static interface CameraPictureTakenListener{
		public void onTakePictureStart();
		public void onTakePictureEnd();
	}
	
	public static interface CameraPictureTakenIntercepter{
		/***
		 * 
		 * @param jpeg
		 * @param path
		 * @return 返回null则不做二次处理<br>
		 *         返回Bitmap则压缩成jpeg保存<br>
		 *         返回byte[]则按jpeg保存
		 */
		public Object onIntercepterTakeData(byte []jpeg,String path);
	}
	
	protected void onTakePictureStart() {
		if(mCameraPictureTakenListener != null){
			mCameraPictureTakenListener.onTakePictureStart();
		}
	}
	
	protected void onTakePictureEnd(){
		
		XbLog.i(tag, "onTakePictureEnd");
		
		if(mCameraPictureTakenListener != null){
			mCameraPictureTakenListener.onTakePictureEnd();
		}
	}
	
	public synchronized void takePicture(){
		
		// Silently ignored while the camera is not alive or a previous capture has not yet reached
		// resumePreview().
		if(canTake()){
			if(mPictureFileProvider != null){
				// A provider that returns null makes takePicture(String) throw
				// NullPointerException to the caller.
				takePicture(mPictureFileProvider.getPictureFilePath(mActivity));
			}else{
				takePicture(CameraFile.generatePictureFilePath());
			}
		}
	}
	
	protected boolean canTake(){
		return XCamera.get().isAlive() && mCanTake;
	}
	
	private final synchronized void takePicture(String path){
		
		// The veto runs before the null-path check, so a vetoed capture never fails on a null
		// path.
		if(mOnInterceptTakePictureListener != null && 
				mOnInterceptTakePictureListener.onIntercepTakePicture(this) == true){
			return;
		}
		if(path == null){
			throw new NullPointerException("filePath must not null");
		}

		prepare();
		// Cleared before the capture is issued, so a second tap is rejected until
		// JpegPictureCallback's posted resumePreview() runs.
		mCanTake = false;
		XbLog.i(tag, "takePicture start");
		mCamera.takePicture(this, 
								null, 
								null,
								new JpegPictureCallback(path));
		
		onTakePictureStart();
	}
	
	/**
	 * Keeps each capture's file path, since several captures can be saving at once.
	 */
	private class JpegPictureCallback implements Camera.PictureCallback {
		
		String mFilePath;
		
		public JpegPictureCallback(String filePath){
			mFilePath = filePath;
		}

		@Override
		public void onPictureTaken(final byte[] jpeg, Camera camera) {

			try {
				// When the path is not usable, nothing is written, but preview still resumes
				// below.
				if(CameraUtil.isAvailableFile(mFilePath)){
					
					XbLog.i(tag, "onPictureTaken file:" + mFilePath);
					
					// The thumbnail decode and the file save both start from the same byte array
					// and run in parallel.
					asyShowThumbBitmap(jpeg,mFilePath);
					asyDirectSaveBitmap(jpeg,mFilePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
				XbLog.i(tag, "onPictureTaken file e:" + e.getMessage());
				// Removes a file left empty by a failed start of saving.
				CameraUtil.checkEmptyFile(mFilePath);
			}
			// Posted in every case, so the gate reopens and onTakePictureEnd() fires even when
			// saving failed or was skipped.
			mActivity.post(new Runnable() {
				@Override
				public void run() {
					resumePreview();
					onTakePictureEnd();
				}
			});
		}
	}
	
	protected void onThumbResult(final Bitmap bpt,final String path){
		if(mOnThumbResultListener != null){
			mOnThumbResultListener.onThumbResult(bpt, path);
		}
	}
	
	public void resumePreview(){
		
		// Android's Camera stops preview after takePicture, so it is restarted before captures are
		// allowed again.
		mCamera.startPreview();
		mCanTake = true;
	}
	
	
	/**
	 * Paths whose save is queued or running. It is added on the capturing thread and removed on
	 * pool threads, and hasPictureSaving() reads its size.
	 */
	Vector<String> task = new Vector<String>();
	private class JpegRunnable implements Runnable{

		byte[] jpeg;
		String mFilePath;
		CameraPictureTakenIntercepter mCameraPictureTakenIntercepter;
		
		public JpegRunnable(byte[] jpeg,String filePath,CameraPictureTakenIntercepter intercepter){
			this.jpeg = jpeg;
			mFilePath = filePath;
			mCameraPictureTakenIntercepter = intercepter;
		}
		
		@Override
		public void run() {
			Object data = jpeg;
			// The intercepter runs on the pool thread and may swap the JPEG for a Bitmap or other
			// bytes. With null nothing is written here, yet success stays true and the media-store
			// insert still runs.
			if(mCameraPictureTakenIntercepter != null){
				data = mCameraPictureTakenIntercepter.onIntercepterTakeData(jpeg, mFilePath);
			}
			boolean success = true;
			if(data != null){
				int []orientation = new int[]{ 0};
				if(data instanceof Bitmap){
					success = CameraUtil.saveBitmapToFile(mFilePath, (Bitmap)data, 100);
					((Bitmap)data).recycle();
					System.gc();
				}else{
					success = CameraUtil.addImage((byte[])data, mFilePath, orientation);					
				}
			}
			CameraUtil.checkEmptyFile(mFilePath);
			if(success){
				CameraUtil.insertImageToMediaStore(mActivity, new File(mFilePath), 0);
			}
			// Removed before completion is posted, so plugins that ask hasPictureSaving() no
			// longer count this file.
			task.remove(mFilePath);
			XApplication.getMainThreadHandler().post(new Runnable() {
				
				@Override
				public void run() {
					onPictureComplete(mFilePath);
				}
			});
		}
		
	}
	
	public boolean hasPictureSaving(){
		
		return task.size() > 0;
	}
	
	public boolean canTakePicture(){
		return mCamera != null;
	}
	
	/***
	 * 异步保存图片
	 * @param jpeg
	 * @param filePath
	 */
	public void asyDirectSaveBitmap(byte[] jpeg,String filePath){
		
		// Worker count follows the picture-size setting: default 3, "3600x2160" 2, "5120x3072"
		// core 0 and max 1. With an unbounded queue the pool never grows past its core size,
		// except that a core of 0 still starts one worker, so 5120x3072 saves run one at a time.
		int coreThreadNum = 3;
		int maxThreadNum = 3;
		String pictureSize = XCameraSettings.getPictureSize();
		ThreadPoolExecutor executor = mPictureCache.get(pictureSize);
		if(executor == null){
			if("3600x2160".equals(pictureSize)){
				coreThreadNum = 2;
				maxThreadNum = 2;
			}else if("5120x3072".equals(pictureSize)){
				coreThreadNum = 0;
				maxThreadNum = 1;
			}
			executor = 
				new ThreadPoolExecutor(coreThreadNum, 
						maxThreadNum, 60, 
						TimeUnit.SECONDS, 
						new LinkedBlockingQueue<Runnable>());
			// Idle workers exit after 60 seconds, so a pool for an unused size holds no threads.
			executor.allowCoreThreadTimeOut(true);
			mPictureCache.put(pictureSize, executor);
		}
		// Recorded before execute(), so hasPictureSaving() also covers saves still waiting in the
		// queue.
		task.add(filePath);
		executor.execute(new JpegRunnable(jpeg,filePath,mCameraPictureTakenIntercepter));
	}
	
	/***
	 * 异步获取图片缩略图
	 * @param jpeg
	 * @param path
	 */
	@SuppressLint("NewApi")
	public void asyShowThumbBitmap(final byte[] jpeg,final String path){
		// Decodes the thumbnail off the main thread and delivers it through onPostExecute on the
		// main thread. This local task is separate from the pending-save field.
		AsyncTask<Object, Void, Bitmap> task = new AsyncTask<Object, Void, Bitmap>(){

			@Override
			protected Bitmap doInBackground(Object... params) {
				
				return CameraUtil.getPictureThumb((byte[])params[0], 0);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				
				PictureCamera.this.onThumbResult(result, path);
			}
		};
		if(Build.VERSION.SDK_INT >= 11){
			// On API 11 and above, plain execute() runs AsyncTasks one after another, so the
			// shared pool keeps thumbnails from waiting behind other tasks.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jpeg);			
		}else{
			task.execute(jpeg);
		}
	}
	
	/***
	 * 设置拦截器，拦截器将在子线程回调<br>
	 * 请做好线程安全处理
	 * @see CameraPictureTakenIntercepter
	 * @param intercepter
	 * @return
	 */
	public PictureCamera setCameraPictureTakenIntercepter(CameraPictureTakenIntercepter intercepter){
		this.mCameraPictureTakenIntercepter = intercepter;
		return this;
	}
	
	public static interface OnPictureCompletePlugin extends ActivityBasePlugin{
		public void onPictureComplete(PictureCamera pictureCamera,String path);
	}
	protected void onPictureComplete(String path){
		// Runs before the attach check, so an empty file is cleaned up even after the plugin has
		// lost its activity.
		CameraUtil.checkEmptyFile(path);
		if(mActivity == null){
			return ;
		}
		
		// Every OnPictureCompletePlugin registered on the activity hears about the saved path.
		for(Iterator iterator = mActivity.getPlugins(OnPictureCompletePlugin.class).iterator(); iterator.hasNext();){
			OnPictureCompletePlugin p = (OnPictureCompletePlugin) iterator.next();
			p.onPictureComplete(this, path);
		}
	}
	
	public void showChooseView(Bitmap bpt){
		
		if(mChooseViewHelper == null){
			// The helper is created on first use. Because it applies the bitmap only on its first
			// show, later calls keep the first thumbnail.
			mChooseViewHelper = new ChooseViewHelper(mActivity);
		}
		
		mChooseView = mChooseViewHelper.showChooseView(bpt,false);
		// Registered on each show, so cancel and done always route back to onClick().
		mChooseView.findViewById(R.id.cancel).setOnClickListener(this);
		mChooseView.findViewById(R.id.done).setOnClickListener(this);
		if(mOnChooseViewListener != null){
			mOnChooseViewListener.onChooseViewVisiableChanged(true);
		}
	}
	private View mChooseView;
	public void hideChooseView(){
		if(mChooseViewHelper != null){
			mChooseViewHelper.hideChooseView();
		}
		// Listeners hear false even if the view was never shown.
		if(mOnChooseViewListener != null){
			mOnChooseViewListener.onChooseViewVisiableChanged(false);
		}
	}
	ChooseViewHelper mChooseViewHelper;
	
	OnThumbResultListener mOnThumbResultListener;
	OnTakeDataCallBackListener mOnTakeDataCallBackListener;
	
	public void hanldePick(byte[] img,Uri uri){
		// Pick mode without an output Uri finishes as cancelled.
		if(uri == null){
			mActivity.setResult(Activity.RESULT_CANCELED);
			mActivity.finish();
			return;
		}
		OutputStream outputStream = null;
		try {
			outputStream = mActivity.getContentResolver().openOutputStream(uri);
			outputStream.write(img);
			outputStream.close();
			mActivity.setResult(Activity.RESULT_OK);
			mActivity.finish();
			
		} catch (IOException e) {
			// On a write failure no result is set and the activity stays open; the finally block
			// still closes the stream.
			e.printStackTrace();
		}finally{
			CameraUtil.closeSilently(outputStream);
		}
		
	}

	@Override
	public void onCameraOpend(XCamera xCamera) {
		
		// Reopens the gate, so a capture that never reached resumePreview() does not keep
		// takePicture() blocked after the camera reopens.
		mCanTake = true;
	}

	@Override
	public void onShutter() {
		
		
	}

	@Override
	public void onCameraClosed() {
		
		
	}
	
	public PictureCamera setCameraPictureTakenListener(CameraPictureTakenListener listener){
		mCameraPictureTakenListener = listener;
		return this;
	}
	
	public PictureCamera setOnInterceptTakePictureListener(OnInterceptTakePictureListener instance){
		mOnInterceptTakePictureListener = instance;
		return this;
	}
}
