/*
 * Captures still photos from live camera preview frames instead of the camera's picture API. A
 * single shot or a throttled burst queues copied frames into a worker thread. The worker converts
 * YV12 to NV21, rotates, watermarks and JPEG-encodes each frame, then writes it to the record
 * folder and the media store. It reports progress through a main-thread Handler that drives the
 * counter, the focus rectangle and the thumbnail. takeData runs a separate one-frame path to a
 * caller-given file, and asyDirectSaveBitmap saves ready images in AsyncTasks tracked by path.
 */
package com.garbenor.videolive.video.preview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.camera.CameraActivityPlugin;
import com.garbenor.camera.CameraBaseActivity;
import com.garbenor.camera.CameraOrientationManager;
import com.garbenor.camera.CameraServiceActivity;
import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.SurfaceCameraActivity;
import com.garbenor.camera.XCamera;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;
import com.garbenor.video.R;
import com.garbenor.videolive.X1App;
import com.garbenor.videolive.utils.SoundUtils;
import com.garbenor.videolive.video.VideoPath;
import com.garbenor.videolive.video.videoback.WaterMarkTime;
import com.garbenor.videolive.view.FocusRectangle;
import com.garbenor.waiqing.vediolive.ArrayTool;
import com.garbenor.waiqing.vediolive.LocationProvider;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;
import com.garbenor.waiqing.vediolive.http.SaveFileToSystemStore.MediaFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Registered with the camera activity both as a plugin that is told when the camera opens or
 * closes and as a preview-frame receiver for the two activity kinds; without an open camera every
 * capture entry point returns early.
 */
public class XPreviewTakePicture extends ActivityPlugin<CameraBaseActivity> implements CameraActivityPlugin,
		SurfaceCameraActivity.PreviewCallBackPlugin,CameraServiceActivity.PreviewCallBackPlugin2{

	final static String tag="XPreviewTakePicture";
	public static final int TakePhotoResult=1;
	public static final int TakeMuiltPhotoNumber=2;
	public static final int TakePhotoSuccess=3;
	public static final int TakePhotoStart=4;
	public static final int TakeMuiltPhoto_ItemResult=5;//连拍单张结果
	public static final int TakePhotoEnd=6;
	
	/**
	 * Worker for the current takeData request; replaced by each new request and released by
	 * cancelTakeData.
	 */
	TakeData mTakeData;
	Camera mCamera;
	OnPerpareListener mOnPerpareListener;
	OnTakePictureListener mOnTakePictureListener;
	/**
	 * Set by takeData so the next preview frame is handed to mTakeData, then cleared after that
	 * one frame.
	 */
	boolean mTake;
	
	private takePhoto photo;
	private TextView photonumber;
	private FocusRectangle rectangle;
    private LocationProvider provider;
	/**
	 * Default until perpare replaces it with the orientation manager's rotation; it is copied into
	 * every queued frame and picks the rotation branch in handle.
	 */
	int mRotation = 90;
	/**
	 * Marks a pending single shot: the next preview frame is queued and the worker is told to
	 * finish.
	 */
	private boolean takephoto;
	/**
	 * Time of the last burst frame accepted, used to space burst frames more than 200 ms apart.
	 */
	private long lastContinueTime;
	private boolean crop;
	/**
	 * Runs on the thread that creates the plugin and turns the worker's messages into UI updates:
	 * start feedback, the "current/total" burst counter, per-frame and final thumbnails, and the
	 * end-of-capture cleanup.
	 */
	@SuppressLint("HandlerLeak")
	private Handler takephotonumber = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == TakePhotoStart) {
				onTakeStart();
			} else if (msg.what == TakePhotoSuccess) {
				rectangle.clear();
			} else if (msg.what == TakeMuiltPhotoNumber) {
				int one = msg.arg1;
				int total = msg.arg2;
				photonumber.setText(one + "/" + total);
				if(!photonumber.isShown()){
					photonumber.setVisibility(View.VISIBLE);
				}
			}else if (msg.what==TakeMuiltPhoto_ItemResult){
				String path=(String) msg.obj;
				setPictureThumb(path);
			} else if (msg.what == TakePhotoResult) {//拍照完成
				String path=(String) msg.obj;
				setPictureThumb(path);
				// arg1 carries the shot count, so the counter is hidden after a burst;
				// onTakePictureEnd then hides it in every case.
				if (msg.arg1 != 1) {
					photonumber.setVisibility(View.GONE);
				}
				onTakePictureEnd();
			}else if (msg.what==TakePhotoEnd){
				onTakePictureEnd();
			}
			super.handleMessage(msg);		
		}
	};
	/**
	 * Remembers how many single shots share the last file name, which has one-second resolution,
	 * so that names in the same second get distinct suffixes.
	 */
	private HashMap<String,Integer> timeToNumber = new HashMap<String, Integer>();

	/**
	 * Save tasks started by asyDirectSaveBitmap, keyed by target path; a second save to the same
	 * path replaces the entry.
	 */
	private HashMap<String, AsyncTask> task=new HashMap<String, AsyncTask>();
	
	/**
	 * Caches one watermark renderer per frame width and orientation, so the renderer is built once
	 * per preview size.
	 */
	private HashMap<Integer, WaterMarkTime> sizeToWaterMarkTime = new HashMap<Integer, WaterMarkTime>();


	
	@Override
	protected void onAttachActivity(CameraBaseActivity activity) {
		super.onAttachActivity(activity);
		photonumber = (TextView) activity.findViewById(R.id.photonumber);
		rectangle= (FocusRectangle) activity.findViewById(R.id.focus_rectangle);
	}
	
	public void setCamera(Camera mCamera) {
		this.mCamera = mCamera;
	}

	public void setProvider(LocationProvider provider) {
		this.provider = provider;
	}

	private WaterMarkTime getWaterMarkTime(int orientation,int w,int h){
		// Packs width and orientation into one key, e.g. w=1280 with orientation -720 gives
		// 1280*1000+720 = 1280720.
		int key=(w*1000+Math.abs(orientation));
		if(sizeToWaterMarkTime.containsKey(key)){
			return sizeToWaterMarkTime.get(key);
		}
		WaterMarkTime markTime = new WaterMarkTime(orientation, w, h, provider);
		sizeToWaterMarkTime.put(key, markTime);
		return markTime;
	}

	public void setRotation(int rotation){
		mRotation = rotation;
	}
	
	/**
	 * Refreshes the rotation and lets the listener adjust the camera before any capture. It then
	 * restarts the preview callback so frames start flowing.
	 */
	public void perpare(){
		if(mCamera==null){
			return;
		}
		mRotation=CameraOrientationManager.get().getRotation();
		
		if(mOnPerpareListener!=null){
			mOnPerpareListener.onPerpare(this);
		}
		
		restartPreviewCallBack();
	}
	
	/**
	 * Stopping before starting leaves exactly one preview callback active, even if one was already
	 * running.
	 */
	public void restartPreviewCallBack(){
		mActivity.stopPreviewCallBack();
		mActivity.startPreviewCallBack();
	}
	
	/**
	 * A new single-shot worker runs with all=1. takephoto is set only after the worker starts, so
	 * a frame is never queued into a thread that is not running.
	 */
	public void takePhoto(){
		if(mCamera==null){
			return;
		}
		if (photo==null){
			photo = new takePhoto();
			perpare();
			photo.all=1;
			photo.start();
			takephoto=true;
		}else{
			// A worker is still busy or has not yet been released by its delayed reset, so this
			// only restarts the callback and queues no new shot.
			restartPreviewCallBack();
		}
	}
	protected void onTakeStart(){
		rectangle.showSuccess();
		SoundUtils.play(R.raw.takephoto);
		if (mOnTakePictureListener != null) {
			mOnTakePictureListener.onTakeStart(this);
		}
	}
	/**
	 * Starts a burst that captures frames while crop is set. Returns false when there is no camera
	 * or a previous capture worker has not yet been released.
	 */
	public boolean startContinueTakePhoto(){
		if(mCamera==null){
			return false;
		}
		if (photo==null){
			photo = new takePhoto();
			perpare();
			// The burst stops by itself when a frame arrives after ten frames have been queued;
			// see addimageagree.
			photo.all=10;
			photo.start();
			crop=true;
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Ends a burst or a single shot. It stops frame delivery, and then sets isExit and wakes the
	 * worker so it drains its queue and posts the final result.
	 */
	public void stopContinueTakePhoto(){
		mActivity.stopPreviewCallBack();	
		crop=false;
		if (photo != null) {
			photo.isExit = true;
			synchronized (photo) {
				photo.notify();
			}
			takephotonumber.sendEmptyMessage(TakePhotoEnd);
		}
	}
	
	public XPreviewTakePicture setOnPerpareListener(OnPerpareListener listener){
		this.mOnPerpareListener = listener;
		return this;
	}

	public boolean isCanTakePicture() {
		return true;
	}

	@Override
	public void onCameraOpend(XCamera camera) {
		setCamera(camera.getCamera());
	}

	@Override
	public void onCameraClosed() {
		setCamera(null);
	}
	
	public boolean needWaterMark(){
		return true;
	}
	
	public interface OnPerpareListener{
		public void onPerpare(XPreviewTakePicture picture);
	}
	public interface TakeDataListener{
		public void takeComplete(String file);
	}
	
	public boolean revievePreviewFrameAnyTime(){
		return false;
	}
	
	/**
	 * Routes one preview frame to whichever capture is pending. All three checks run on the same
	 * frame, so one frame can feed both a photo and takeData. Any failure, such as a camera
	 * already released, is only logged.
	 */
	public void onPreviewFrame(byte[] data, int cameraid,int imageformat) {
		    try {
			// A single shot queues this frame and tells the worker to exit right away. The worker
			// still drains the queue before posting its result, so the frame is saved.
			if (takephoto) {
				Camera.Parameters parameters = mCamera.getParameters();
				Camera.Size cameraSize = parameters.getPreviewSize();
				photo.addimageagree(data, mRotation, imageformat ,cameraid, cameraSize.width, cameraSize.height);
				photo.isExit = true;
				synchronized (photo) {
					photo.notify();
				}
				takephoto = false;
			} else if (crop) {
				if (photo != null) {
					long nowTime = System.currentTimeMillis();
					if (nowTime - lastContinueTime > 200) {
						lastContinueTime = nowTime;
						Camera.Parameters parameters = mCamera.getParameters();
						Camera.Size cameraSize = parameters.getPreviewSize();
						photo.addimageagree(data, mRotation, imageformat,
								cameraid, cameraSize.width, cameraSize.height);
					}
				}
			}
			// Hands exactly one frame to the takeData worker; the frame buffer is shared with it,
			// not copied.
			if (mTake) {
				Camera.Parameters parameters = mCamera.getParameters();
				Camera.Size cameraSize = parameters.getPreviewSize();
				mTakeData.setFrame(data, cameraSize.width,cameraSize.height,imageformat ,
						mRotation);
				mTake = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * On the X1 device the format is reported as YV12 while local video recording runs in the live
	 * activity, whatever the camera's preview format says; otherwise the camera's setting is used.
	 */
	public int getImageFormat() {
		
		if(X1App.isDevice(X1App.Device.X1)&&mActivity instanceof OnLiveCameraActivity&&((OnLiveCameraActivity)mActivity).isLocalVideoRecording()){
			return ImageFormat.YV12;
    	}
		
		return  mCamera.getParameters().getPreviewFormat();
    }
	
	@Override
	public void onPreviewFrame(SurfaceCameraActivity activity, byte[] data,
			Camera camera) {
		onPreviewFrame(data,camera);
	}
	
	/**
	 * Null frames are dropped. The camera id comes from XCamera's current id, not from the Camera
	 * argument.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if(data==null){
			return ;
		}	
		
		int imageformat=getImageFormat();	

		 
		// Also the entry point for the SurfaceCameraActivity callback, which forwards here without
		// its activity argument.
		onPreviewFrame(data, XCamera.getCameraId(),imageformat);
	}

	public static interface OnTakePictureListener{
		public void onTakeStart(XPreviewTakePicture plugin);
		public void onTakeEnd(XPreviewTakePicture plugin);
	}
	
	public XPreviewTakePicture setOnTakePictureListener(OnTakePictureListener listener){
		mOnTakePictureListener =  listener;
		return this;
	}

	/**
	 * Zero-length results are deleted and ignored. A real file becomes the activity thumbnail,
	 * notifies the listener and announces the new media.
	 */
	protected void setPictureThumb(String path){
		if(path==null || isEmptyFile(path)){
			return;
		}
		mActivity.setThumb(null, path);
		if(mOnTakePictureListener!=null){
			mOnTakePictureListener.onTakeEnd(this);
		}
		CameraUtil.sendMediaAdded(mActivity);
	}
	
	
	protected void onTakePictureEnd(){ 
		rectangle.clear();
		photonumber.setVisibility(View.GONE);
	}
	
    
    /**
     * Returns true only if the file is empty and was deleted. A missing file also has length 0,
     * but its delete fails, so it yields false.
     */
    private boolean isEmptyFile(String path){
    	boolean result=false;
    	if(path!=null){
    		File file=new File(path);
    		// The check has a side effect: an empty capture file is removed here.
    		if(file.length()==0 && file.delete()){
    			result=true;
    		}
    	}
    	return result;
    }
    /**
     * Saves a Bitmap (quality 100, then recycled) or raw image bytes to path in the background. It
     * records the orientation reported by CameraUtil.addImage in the media store, and shows the
     * thumbnail when the save succeeds.
     */
    @SuppressLint("NewApi")
	public void asyDirectSaveBitmap(final Object src,final String path){
    	AsyncTask<Object, Void, Boolean> asyncTask=new AsyncTask<Object, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				int []temp={0};
				boolean result=false;
				if (src instanceof Bitmap)
				{
					result=CameraUtil.saveBitmapToFile(path, (Bitmap) src, 100);
					((Bitmap) src).recycle();
				}else{
					// addImage writes the orientation it detects into temp[0], which later goes to
					// the media-store insert. For a Bitmap it stays 0.
					result=CameraUtil.addImage((byte[]) src, path, temp);
				}
				
				// A save that was cancelled counts as failed, and its file is marked for deletion
				// on exit.
				if(isCancelled()){
					result=false;
					new File(path).deleteOnExit();
				}
				if(result){
					File file=new File(path);
					CameraUtil.insertImageToMediaStore(mActivity, file,temp[0]);
				}
				
				return result;
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				task.remove(path);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				task.remove(path);
				if(result){
					setPictureThumb(path);
				}
			}
		};
		 // From Honeycomb on, saves go to the thread pool so they can run in parallel; before
		 // that, execute already uses a pool.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, src,path);
		 } else {
			 asyncTask.execute(src,path);
		 }
		 // When this method is called on the main thread, the entry is stored before onPostExecute
		 // can run there and remove it.
		 task.put(path,asyncTask);
	}
    
    
    /**
     * True while any asyDirectSaveBitmap task has not yet finished or been cancelled.
     */
    public boolean hasPictureSaving(){
    	return task.size()>0;
    }
    
    /**
     * Clears the pending frame request and joins the worker. The caller blocks until its current
     * frame, if any, is written.
     */
    public void cancelTakeData(){
    	mTake=false;
    	if(mTakeData!=null){
    		mTakeData.exit();
    		mTakeData=null;
    	}
    }
    
	/**
	 * Writes the next preview frame as a JPEG to filePath and reports it to listener on the worker
	 * thread. The call is ignored while a request is still waiting for its frame, and an older
	 * worker is joined first.
	 */
	public synchronized void takeData(String filePath,TakeDataListener listener){
		if(mCamera==null){
			return;
		}
		if(mTake){
			return;
		}
		if(mTakeData!=null){
			mTakeData.exit();
			mTakeData=null;
		}
		// perpare restarts the preview callback, so the first new frame after this call reaches
		// onPreviewFrame with mTake set.
		perpare();
		mTakeData=new TakeData(filePath, listener);
		//先置位再启动，避免线程启动时立即退出
		mTakeData.setTake(true);
		mTakeData.start();
		mTake=true;
	}
	/**
	 * One preview frame with its size, format and rotation, as handed to TakeData.
	 */
	public static class Frame{
		byte[] data;
		int width;
		int height;
		int format;
		int rotate;
		public Frame(byte[] data, int width, int height,int format,int rotate) {
			super();
			this.data = data;
			this.width = width;
			this.height = height;
			this.format = format;
			this.rotate = rotate;
		}
		
	}
	/**
	 * Converts YV12 to NV21 into dst through the shared Yuv converter; dst must hold the same
	 * number of bytes as src.
	 */
	public static void yv12Tonv21(byte[] src,byte[] dst,int width,int height){
		Yuv.YV12toNV21(src, dst, width, height);
	}
	/**
	 * Polls every 20 ms for a frame set by setFrame, encodes it, and stops after the first frame
	 * or any failure, since clear resets mTake.
	 */
	public static class TakeData extends Thread{
		String mFilePath;
		Frame mFrame;
		boolean mTake;
		TakeDataListener mListener;
		ByteArrayObjectPool pool;
		public TakeData(String filePath,TakeDataListener listener) {
			mFilePath=filePath;
			pool=new ByteArrayObjectPool(3);
			mListener=listener;
		}
		public void setFrame(byte[] data,int width,int height, int format,int rotate){
			Frame frame = new Frame(data, width, height,format,rotate);
			mFrame = frame;
		}
		public void setTake(boolean take){
			mTake=take;
		}
		/**
		 * Makes the loop stop and waits for run to return. Calling it from the worker's own thread
		 * would block forever.
		 */
		public void exit(){
			try {
				mTake=false;
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		/**
		 * The frame is converted in place (YV12 into the frame's own buffer), then rotated by +90
		 * for the back camera and -90 otherwise. Width and height are swapped in the JPEG, e.g.
		 * 1280x720 preview becomes 720x1280.
		 */
		@Override
		public void run() {
			super.run();
			while(mTake){
				try {
					if(mFrame!=null){
						synchronized (mFrame) {
							Frame frame=mFrame;
							int width=frame.width;
							int height=frame.height;
							byte[] destData = null;
							// The conversion goes through a pool buffer and is copied back, so the
							// rotation below can always read NV21 from frame.data.
							if(frame.format == ImageFormat.YV12){//yv12统一转换为nv21
								destData = pool.get(frame.data.length);
			                	yv12Tonv21(frame.data, destData, width, height); 
								System.arraycopy(destData, 0, frame.data, 0, destData.length);
			    			}
							destData = pool.get(frame.data.length);
							if(XCamera.isFacingbackCamera()){
								VideoLiveUtil.rotateYUV420spDegree90(destData,frame.data, width, height);
							}else{
								VideoLiveUtil.YUV420spRotateNegative90(destData,frame.data, width, height);
							}
			                YuvImage image = new YuvImage(destData, ImageFormat.NV21,height,width,null); 
							Rect rect = new Rect(0, 0,height, width);
		                    ByteArrayOutputStream outstr = null;    
		                    FileOutputStream outstr1 = null;
		                    try {
		                    	outstr = new ByteArrayOutputStream();    
								image.compressToJpeg(rect,100, outstr);
								File file = new File(mFilePath);
								if(!file.getParentFile().exists()){
									file.getParentFile().mkdirs();
								}
								outstr1 = new FileOutputStream(file); 
								outstr1.write(outstr.toByteArray());
								outstr1.flush();
								outstr1.close();
								// The listener runs on this worker thread, not the main thread.
								mListener.takeComplete(mFilePath);
								outstr.close();
							} catch (Exception e) {
								e.printStackTrace();
								clear();
							}finally{
			                	try {
			                		if(outstr!=null)
			                			outstr.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								try {
									if(outstr1!=null)
										outstr1.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
		                    }
			                
							// One frame per request: clearing ends the loop even after a
							// successful write.
							clear();
						}
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					clear();
				}
			}
		}
		public void clear() {
			mFrame = null;
			mTake = false;
		}
	}
	
	/**
	 * Burst and single-shot worker. addimageagree copies preview frames into pooled buffers and
	 * queues them, and the thread converts, encodes and saves each in order until told to exit.
	 */
	private  class takePhoto extends Thread {
        boolean isExit;
		/**
		 * A Vector, because frames are added on the preview thread and removed on this worker.
		 */
		Vector<imageagree> frameBytes = new Vector<imageagree>();
		public int all = 10;
		private int current;
		/**
		 * Counts frames handled by this thread; it gives burst files their numeric suffix.
		 */
		private int handle;
		private List<MediaFile> mf;
		ByteArrayObjectPool pool=new ByteArrayObjectPool(3);
		public boolean canAdd(){
			return frameBytes.size() <= 3;
		}
		public takePhoto() {
		}
		/**
		 * Once all frames are queued, a further frame stops the capture instead of being added. In
		 * a burst each accepted frame posts the "current/all" counter. If the pool returns no
		 * buffer the frame is still counted but dropped.
		 */
		public void addimageagree(byte[] data,int rotation,int format, int cameraid,
				int width, int height) {
			XbLog.i(tag, "addimageagree format:" + format+"cameraid:"+cameraid);
			if(all<=current){
				stopContinueTakePhoto();
				return;
			}
			current++;
			if(all>1){
			Message m = takephotonumber.obtainMessage();
			m.what = TakeMuiltPhotoNumber;
			m.arg1 = current;
			m.arg2 = all;
			takephotonumber.sendMessage(m);
			}
			// The preview buffer may be reused by the camera, so the frame is copied before
			// queuing.
			byte[] destData=pool.get(data.length);//得到一个dest
			if(destData!=null){
					System.arraycopy(data, 0, destData, 0, data.length);
					imageagree temp = new imageagree();
					temp.data = destData;
					temp.degree = rotation;
					temp.imageFormat = format;
					temp.cameraid = cameraid;
					temp.width = width;
					temp.height = height;
					frameBytes.add(temp);
				// Wakes run if it is waiting on an empty queue.
				synchronized (this) {
					notify();
				}
			}
		}
		
		/**
		 * In the live activity, when isTencentVideoBackRuning reports true, ArrayTool's converter
		 * is used, which takes the destination first; otherwise the shared Yuv converter is used.
		 */
		private void yv12Tonv21(byte[] src,byte[] dst,int width,int height){
			if((mActivity instanceof OnLiveCameraActivity)&&((OnLiveCameraActivity)mActivity).isTencentVideoBackRuning()){
				ArrayTool.yv12Tonv21(dst, src, width, height);
			}else{
				Yuv.YV12toNV21(src, dst, width, height);
			}
		}
		/**
		 * Encodes the oldest queued frame and returns the saved path, or null if writing failed.
		 */
		private String handle(){
			takephotonumber.sendEmptyMessage(TakePhotoStart);
			// In a burst this gives _1r, _2r and so on, in queue order.
			handle++;
			imageagree temp = frameBytes.remove(0);
			XbLog
					.i(tag, "frame:format:" + temp.imageFormat + "size:"
							+ temp.width + "x" + temp.height
					);		
			String file=null;
			
			byte[] destData=null;
			try {
			int width=temp.width;
			int height=temp.height;
			destData=pool.get(temp.data.length);
			// After this block temp.data always holds NV21, and the YV12 buffer goes back to the
			// pool.
			if(temp.imageFormat==ImageFormat.YV12){
				byte[] nv21Data=pool.get(temp.data.length);
                yv12Tonv21(temp.data, nv21Data, width, height);
    			pool.recycle(temp.data);
    			temp.data = nv21Data;
			}
			
			XbLog.i(tag, "degree:"+temp.degree);
				YuvImage image;
				Rect rect;
				// For 90 and 270 the image is turned upright by rotating +90 for camera id 0 and
				// -90 otherwise. The watermark and JPEG then use the swapped size, height x width.
				if (temp.degree == 90||temp.degree==270) {
					if(temp.cameraid==0){
						VideoLiveUtil.rotateYUV420spDegree90(destData,temp.data, width, height);
					}else{
						VideoLiveUtil.YUV420spRotateNegative90(destData,temp.data, width, height);
					}
					if(needWaterMark()){
						getWaterMarkTime(-height, width, height).addWarterMark(destData, height, width);
					}
					image = new YuvImage(destData, ImageFormat.NV21,height, width, null); 
		            rect = new Rect(0, 0, height, width);
				}
				else{
					// At 0 degrees the source buffer itself is encoded and temp.data is nulled, so
					// the same buffer is not returned to the pool twice.
					if(temp.degree==0){
						destData=temp.data;
						temp.data=null;
					}else{
						VideoLiveUtil.rotateYUVsp420Degree180(destData, temp.data, width, height);
					}
					if(needWaterMark()){
						getWaterMarkTime(-width, width, height).addWarterMark(destData,  width, height);
					}
					image = new YuvImage(destData, ImageFormat.NV21,width, height, null);
					rect = new Rect(0, 0, width, height);
				}
				
				// Returns the source buffer, or passes null at 0 degrees, where destData already
				// owns it.
				pool.recyclebyte(temp.data);
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();    
			try {
				image.compressToJpeg(rect,100, outstr);
				String userNumber = VedioLiveApplication.getUserNumber();
				String suffix = "";
				String tempname = "";
				if (!TextUtils.isEmpty(userNumber)) {
					tempname = "IMG_"
							+ userNumber
							+ new SimpleDateFormat("_yyMMdd_HHmmss")
									.format(new Date(XApplication.getFixSystemTime()));
				} else {
					tempname = "IMG"
							+ new SimpleDateFormat("_yyMMdd_HHmmss")
									.format(new Date(XApplication.getFixSystemTime()));
				}
				// Single shots in the same second get distinct names: the first has no suffix, the
				// second _1, the third _2. The map keeps only the latest name, so the count
				// restarts when the second changes.
				if (all == 1) {
					Integer integer = timeToNumber.get(tempname);
					timeToNumber.clear();// 清除map
					if (integer == null) {
						integer = 1;
					} else {
						integer = integer + 1;
					}
					suffix = integer == 1 ? "" : "_" + (integer - 1);
					timeToNumber.put(tempname, integer);
				} else {
					// In a burst the frame number keeps files from the same second apart, e.g.
					// IMG_yyMMdd_HHmmss_3r for the third frame.
					suffix = "_" + handle + "r";
				}
				
				file=VideoPath.getRecordVedioPath(XApplication.getApplication(), tempname + suffix + ".jpg");
				File f=new File(file);
				if(!f.getParentFile().exists()){
					f.getParentFile().mkdirs();
				}
				FileOutputStream out=new FileOutputStream(f);
				try {
					out.write(outstr.toByteArray());
					out.flush();
				} finally {
					out.close();
				}
				MediaFile p=new MediaFile(file, 1);
				p.rotation = temp.degree;
				mf.add(p);
				CameraUtil.insertImageToMediaStore(XApplication.getApplication(), f, p.rotation);
				if(all>1){
					Message m = takephotonumber.obtainMessage();
					m.what = TakeMuiltPhoto_ItemResult;
					m.obj = file;
					takephotonumber.sendMessage(m);
				}
			} catch (FileNotFoundException e) {
				// A failed write deletes any partial file and returns null, so no thumbnail is set
				// for it.
				e.printStackTrace();
				if(file!=null){
					new File(file).delete();
				}
				file=null;
			}catch (IOException e) {
				e.printStackTrace();
				if(file!=null){
					new File(file).delete();
				}
				file=null;
			}	
		} catch (Throwable e) {
			throw e;
		}
			// At 0 degrees this is the original frame buffer, so each buffer goes back to the pool
			// once.
			if(destData!=null){
				pool.recyclebyte(destData);
			}
	return file;		
		}
		/**
		 * Handles frames until isExit is set, then drains whatever is still queued and posts the
		 * last path with the shot count as TakePhotoResult.
		 */
		@Override
		public void run() {
			mf = new ArrayList<MediaFile>();
			String file=null;
			while (!isExit) {
				if (!frameBytes.isEmpty()) {
					file= handle();
					continue;
				}
				// Rechecking both conditions under the lock keeps a notify sent between the
				// emptiness check and wait() from being lost.
				synchronized (this) {
					if (!isExit && frameBytes.isEmpty()) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
			// Frames queued just before exit, such as a single shot's only frame, are still saved.
			while(!frameBytes.isEmpty()){
				file=handle();
			}
			Message m = takephotonumber.obtainMessage();
			m.what = TakePhotoResult;
			m.obj=file;
			m.arg1 = all;
			takephotonumber.sendMessage(m);
			
			pool.clear();
			// photo is cleared on the main thread after a delay; until then takePhoto and
			// startContinueTakePhoto see a busy worker.
			XApplication.getMainThreadHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					photo=null;
				}
			}, 500);
			
		}

	}
	/**
	 * One queued preview frame: a pooled copy of its bytes, with rotation, format, camera id and
	 * preview size.
	 */
	public static class imageagree {
		byte[] data;
		int degree;
		int imageFormat;
		int cameraid;
		int width;
		int height;
	}
	public void onReceiveAudioData(byte[] data, int len) {
		
	}
}
