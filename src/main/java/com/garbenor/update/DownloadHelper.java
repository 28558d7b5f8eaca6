/*
 * A process-wide singleton that runs one APK download at a time on an AsyncTask and passes its
 * events to whichever DownloadListener the current screen has registered. Downloader byte counts
 * become percentages and go through the internal mDownloadListener, which logs each event and
 * forwards it to mCallback when one is set. Status goes from PREPARE to RUNNING when the transfer
 * starts, and back to PREPARE on failure or when the task ends, unless a caller set it otherwise.
 * setmReply must be called before download, because the URL, file name and mandatory flag all come
 * from the stored reply.
 */
package com.garbenor.update;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.vediolive.VedioLiveDebugLog;

import java.io.File;

public class DownloadHelper {
	public interface DownloadListener{
		void onProgress(int progress);
		void onFinish(String filePath);
		void onFail();
		void onCheckError();
	}
	
	/**
	 * Computed when the class loads, so the application object must already exist at that point.
	 */
	public static final String  APK_SAVE_DIR = Environment.getExternalStorageDirectory().getPath()+File.separator+"xbcx"+File.separator+"data"+File.separator+XApplication.getApplication().getPackageName()+File.separator+"Download"+File.separator;

	/**
	 * Static, so it outlives the activity instances that set and read it.
	 */
	private static boolean isRunningBackground = false;

	private static DownloadHelper instance = null;

	TextView background;
	TextView cancel;
	Dialog d;
	Downloader.DownloadProgressListener listener;
	ProgressBar p;
	TextView t;

	private CheckUpdate.Reply  mReply;
	

	/** 下载任务 */
	private AsyncTask<String, Integer, Integer> task;
	
	/** 下载器 */
	private volatile Downloader downloader;
	
	protected final String TAG = "DownloadHelper";

	public static final int STATUS_PREPARE = 0;//准备中,未开始,下载,取消,，还原
	public static final int STATUS_RUNNING = 1;//正在下载
	public static final int STATUS_STOPPED = 2;//停止
	
	private volatile int status = STATUS_PREPARE;

	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}

	DownloadListener mCallback;
	public static DownloadHelper getInstance(){
		if(instance == null){
			synchronized (DownloadHelper.class) {
				if(instance == null){
					instance = new DownloadHelper();
				}
			}
		}
		return instance;
	}
	
	public void setmDownloadListener(DownloadListener callback) {
		mCallback = callback;
	}
	
	public void setmReply(CheckUpdate.Reply mReply) {
		this.mReply = mReply;
	}

	public CheckUpdate.Reply getmReply() {
		return mReply;
	}
	
	/**
	 * Only the exact string "1" marks the update as mandatory.
	 */
	public boolean isMustUpdate() {
		return "1".equals(mReply.is_must);
	}

	public static void setRunningBackground(boolean isRunningBackground) {
		DownloadHelper.isRunningBackground = isRunningBackground;
	}
	
	public static boolean isRunningBackground() {
		return isRunningBackground;
	}
	
	public boolean isDownloading(){
		return status == STATUS_RUNNING;
	}

	/**
	 * Clearing task lets the next download() call create a new one.
	 */
	public void reset() {
		downloader = null;
		task = null;
	}
	
	/**
	 * Does nothing until doInBackground has created the downloader.
	 */
	public void stop(){
		if(downloader != null){
			downloader.stop();
		}
	}

	/**
	 * Takes everything after the last slash, for example "a/b/app.apk" gives "app.apk".
	 */
	private String getFileName(){
		return mReply.url.substring(mReply.url.lastIndexOf('/')+1);
	}
	
	public String getFilePath() {
		return new File(APK_SAVE_DIR, getFileName()).getAbsolutePath();
	}
	
	protected void download() {
		if (TextUtils.isEmpty(mReply.url)) {
			VedioLiveDebugLog.write("down url null");
			return;
		}
		VedioLiveDebugLog.write("down start");
		// While a task exists, further calls only log, so taps cannot start a second download.
		if(task == null){
			VedioLiveDebugLog.write("down new task");
			task = new AsyncTask<String, Integer, Integer>() {

				@Override
				protected Integer doInBackground(String... params) {
					File dir = new File(APK_SAVE_DIR);
					if(!dir.exists()){
						dir.mkdirs();
					}

					downloader = new Downloader(XApplication.getApplication(), mReply.url, dir, 1);
					
					downloader.setListener(new Downloader.DownloadProgressListener() {
						
						@Override
						public void onDownloadSize(int size) {
							// The float division avoids integer truncation, for example 512 of
							// 2048 bytes gives 25.
							int progress = (int) ((float)size / downloader.getFileSize() * 100);
							mDownloadListener.onProgress(progress);
						}

						@Override
						public void onDownloadFinish(String filePath) {
							mDownloadListener.onFinish(filePath);
							// Cleared after onFinish, because the activity's onFinish reads the
							// flag to choose between installing and relaunching.
							DownloadHelper.isRunningBackground = false;
						}

						@Override
						public void onHttpException(Exception e) {
							e.printStackTrace();
							VedioLiveDebugLog.write("down onHttpException :" + e.getMessage());
							mDownloadListener.onCheckError();
						}
					});

					// Stays -1 if download() throws, which onPostExecute treats as a failure.
					int fileSize = -1;
					status = STATUS_RUNNING;//开始下载
					try {
						fileSize = downloader.download();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return fileSize;
				}

				@Override
				protected void onPostExecute(Integer result) {
					// Both an exception and a short read, such as 900 of 1000 bytes, count as
					// failure.
					if(result == -1 || result != downloader.getFileSize()){
						mDownloadListener.onFail();
					} 
					// Reset only from RUNNING, so a STOPPED status set in onFinish is kept.
					if(status == STATUS_RUNNING){
						setStatus(STATUS_PREPARE);
					}
					reset();
				}

			};
			task.execute(mReply.url);
		}else{
			VedioLiveDebugLog.write("down start has task");
		}
	}
	
	/**
	 * Forwards to mCallback. Because that is read on every event, switching screens mid-download
	 * redirects later events.
	 */
	DownloadListener mDownloadListener = new DownloadListener() {
		
		int progress = 0;
		
		@Override
		public void onProgress(int pro) {
			// Logs only when the percentage rises, so repeated calls with the same value are not
			// logged again.
			if(progress < pro){
				VedioLiveDebugLog.write("down onProgress("+pro+")");
			}
			progress = pro;
			if(DownloadHelper.this.mCallback != null){
				DownloadHelper.this.mCallback.onProgress(pro);
			}
		}
		
		@Override
		public void onFinish(String filePath) {
			VedioLiveDebugLog.write("down onFinish("+filePath+")");
			if(DownloadHelper.this.mCallback != null){
				DownloadHelper.this.mCallback.onFinish(filePath);
			}
		}
		
		@Override
		public void onFail() {
			VedioLiveDebugLog.write("down onFail()");
			// Reset before notifying, so the callback already sees isDownloading as false.
			setStatus(STATUS_PREPARE);//失败，还原正常状态
			if(DownloadHelper.this.mCallback != null){
				DownloadHelper.this.mCallback.onFail();
			}
		}
		
		@Override
		public void onCheckError() {
			VedioLiveDebugLog.write("down onCheckError()");
			if(DownloadHelper.this.mCallback != null){
				DownloadHelper.this.mCallback.onCheckError();
			}
		}
	};

	
}
