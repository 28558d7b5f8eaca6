/*
 * Captures still pictures from the camera preview stream. takePicture arms a counter, and each
 * later preview frame is copied into a TakeThread that converts YV12 to NV21 when needed, rotates,
 * compresses to JPEG and registers the file. Only one worker runs at a time: onPreviewFrame
 * returns while the thread list is non-empty, and finish decrements the remaining count and
 * removes the worker under the instance lock. Frame copies are recycled through a bounded queue of
 * byte arrays. Rotation is read once in perpare, or for every frame when auto rotation is on.
 */
package com.garbenor.media.image;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.garbenor.camera.CameraOrientationManager;
import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.video.FileNumber;
import com.garbenor.media.video.YUVUtil;
import com.garbenor.utils.FileHelper;

import xmedia.yuv.YUV;

import java.io.FileOutputStream;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

/**	
 * 从相机预览帧中截取图像并保存为JPEG文件
 */  
public class PreviewTakePicture implements Camera.PreviewCallback{	
	
	/**
	 * Replaces the format read from the camera parameters in onPreviewFrame; the worker converts
	 * only YV12, so any other value goes to the encoder unchanged.
	 */
	public interface PreviewFormatCompatProvider{
		public int getPreviewFormat(Camera camera);
	}
	
	public interface OnPerpareListener{
		public void onPerpare(PreviewTakePicture previewTakePicture);
	}
	
	public interface TakePictureCallBack{
		public void onTakeComplete(String filePath);
	}
	
	/**
	 * onTakeProcessor runs on the worker thread after any YV12 conversion and before JPEG
	 * encoding, so in-place edits to frame.data end up in the saved file.
	 */
	public interface TakePictureProcessor extends TakePictureCallBack{
		public void onTakeProcessor(Frame frame);
	}
	
	public static class Frame{
		public int width;
		public int height;
		public int format;
		public int rotation;
		public byte[] data;
		
		public Frame(byte[] data,int width,int height,int format,int rotation){
			this.data = data;	//just set the pointer
			this.width = width;
			this.height = height;
			this.format = format;
			this.rotation = rotation;
		}
	}
	
	public PreviewTakePicture setPreviewFormatCompatProvider(PreviewFormatCompatProvider p){	
		mPreviewFormatCompatProvider = p;
		return this;
	}
	
	public PreviewTakePicture setOnPerpareListener(OnPerpareListener listener){
		mOnPerpareListener = listener;
		return this;
	}
	
	public PreviewTakePicture setAutoRotation(boolean auto){
		mAutoRotation = auto;
		return this;
	}
	
	public void setCamera(Camera camera){
		mCamera = camera;
	}
	
	/**
	 * Called from takePicture, so the rotation is fixed at arming time unless
	 * setAutoRotation(true) refreshes it per frame.
	 */
	public void perpare(){
		mRotation = CameraOrientationManager.get().getRotation();
		if(mOnPerpareListener != null){
			mOnPerpareListener.onPerpare(this);
		}
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {		
		synchronized (this) {
			if(mCount > 0){
				if(mTakeThreads == null){
					mTakeThreads = new Vector<PreviewTakePicture.TakeThread>();
				}else{
					// A frame that arrives while a worker is still saving is dropped; the next
					// frame after finish produces the next picture.
					if(!mTakeThreads.isEmpty()){
						return;
					}
				}
				Camera.Size size = camera.getParameters().getPreviewSize();
				int format = camera.getParameters().getPreviewFormat();
				if(mPreviewFormatCompatProvider != null){
					format = mPreviewFormatCompatProvider.getPreviewFormat(camera);
				}
				if(mAutoRotation){
					mRotation = CameraOrientationManager.get().getRotation();
				}
				// The constructor copies data before this callback returns, so the worker never
				// reads the camera's array.
				TakeThread thread = new TakeThread(data, size.width, size.height, format, mRotation);	
				mTakeThreads.add(thread);
				thread.start();
			}
		}
	}
	
	/**
	 * 判断是否能够拍照
	 */
	public boolean canTake(){
		return !isTakeing();
	}
	
	public boolean isTakeing(){
		return mCount > 0;
	}
	
	public synchronized void takePicture(String filePath,TakePictureCallBack callBack){
		takePicture(filePath, callBack, 1);
	}
	
	/**
	 * count is how many pictures to take, each from a separate later frame; for example, count 3
	 * yields three files named by successive nextFilePath calls. With no camera set the call does
	 * nothing, and while a session is active it throws.
	 */
	public synchronized void takePicture(String filePath,TakePictureCallBack callBack,int count){
		if(mCamera == null){
			return;
		}
		if(mCount > 0){
			throw new IllegalStateException("take busy now");
		}
		// A fresh FileNumber per session lets finish tell, by identity, whether a worker belongs
		// to the current session.
		mFileNumber = new FileNumber(filePath);		
		mListener = callBack;
		mCount = count;
		perpare();
	}
	
	public void cancelTake(){
		// Running workers still finish and save; the mCount > 0 check in finish keeps the count
		// from going below zero.
		mCount = 0;
		mByteCaches.clear();
	}
	
	public static void takePicture(String filePath,byte[] data,int width,int height)throws Exception{
		takePicture(filePath, data, width, height, 0);
	}
	
	public static void takePicture(String filePath,byte[] data,int width,int height,int rotation)throws Exception{
		FileOutputStream fos = FileHelper.createFileOutputStream(filePath);
		try {
			//先旋转数据,因为需要知道长宽
			if(rotation % 180 != 0){
				YUVUtil.rotateNV21(data, width, height, rotation);
				int temp = width;
				width = height;
				height = temp;
			}
			// data must be NV21 at this point; JPEG quality is 100 over the full frame.
			YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
			yuv.compressToJpeg(new Rect(0, 0, width, height), 100, fos);			
			fos.flush();
		} finally{
			if(fos != null){
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public class TakeThread extends Thread{
		
		Frame mFrame;
		FileNumber mNumber;
		TakePictureCallBack mCallBack;
		
		public TakeThread(byte[] data,int width,int height,int format,int rotation){
			// Session state is captured at creation so a later takePicture cannot redirect this
			// worker's file or callback.
			mNumber = mFileNumber;
			mCallBack = mListener;
			byte[] bytes = mByteCaches.poll();
			// A cached array is reused only when its length matches: a 640x480 NV21 frame needs
			// 460800 bytes, so a size change forces a new allocation.
			if(bytes == null || bytes.length != data.length){
				bytes = new byte[data.length];
			}
			System.arraycopy(data, 0, bytes, 0, data.length);
			mFrame = new Frame(bytes,width,height,format,rotation);
		}
		
		@Override
		public void run(){			
			super.run();
			String filePath = mNumber.nextFilePath();
			Frame frame = mFrame;
			boolean saved = false;
			try {
				if(frame.format == ImageFormat.YV12){
					YUV.YV12toNV21(frame.data, frame.width, frame.height);
				}
				if(mCallBack instanceof TakePictureProcessor){
					((TakePictureProcessor)mCallBack).onTakeProcessor(frame);
				}
				takePicture(filePath, frame.data, frame.width, frame.height,frame.rotation);
				saved = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// offer drops the array when the cache already holds 5.
			mByteCaches.offer(frame.data);
			
			CameraUtil.checkEmptyFile(filePath);
			if(saved){
				// When the pixels were rotated (90 or 270), the stored orientation is 0; otherwise
				// the frame's rotation of 0 or 180 is recorded as orientation.
				CameraUtil.insertImageToMediaStore(filePath, frame.rotation % 180 != 0 ? 0 : frame.rotation);
			}
			
			if(mCallBack != null){
				// Called on the worker thread, even when saving failed.
				mCallBack.onTakeComplete(filePath);
			}
			
			finish();
		}
		
		public void finish(){
			mFrame = null;
			synchronized (PreviewTakePicture.this) {
				// Workers from an earlier session do not consume the current session's count.
				if(mNumber == mFileNumber && mCount > 0){
					mCount--;
				}
				mTakeThreads.remove(this);
			}
		}
	}
	
	private Vector<TakeThread> mTakeThreads;		
	
	OnPerpareListener mOnPerpareListener;
	PreviewFormatCompatProvider mPreviewFormatCompatProvider;
	Camera mCamera;
	int mCount;
	TakePictureCallBack mListener;
	boolean mAutoRotation;
	int mRotation;
	FileNumber mFileNumber;
	
	private ArrayBlockingQueue<byte[]> mByteCaches = new ArrayBlockingQueue<byte[]>(5);
}
