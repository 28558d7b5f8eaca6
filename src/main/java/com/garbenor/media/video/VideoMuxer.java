/*
 * Writes encoded audio and video samples into numbered MP4 files with MediaMuxer, which requires
 * API 18 or above. The constructor opens the first file; addTrack records each format and starts
 * the muxer once a video and an audio track both exist, and pumpStream drops samples until then.
 * stopAndRestart finalizes the current file and opens the next, re-adding the saved formats so
 * callers need not register tracks again. stop finalizes the file, deletes it if empty, and
 * otherwise inserts it into the media store.
 */
package com.garbenor.media.video;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.garbenor.camera.CameraUtil;
import com.garbenor.camera.video.FileNumber;
import com.garbenor.core.XApplication;
import com.garbenor.meida.utils.MediaLog;
import com.garbenor.meida.utils.SDKINT;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class VideoMuxer{
	
	private static final String TAG = "VideoMuxer";
	
	private MediaMuxer mMuxer;
	private MediaFormat mVideoFormat;
	private MediaFormat mAudioFormat;
	private int mDegrees;
	private boolean mIsRecording;
	
	private String mRecordPath;
	private FileNumber mVideoFileNumber;
	
	/**
	 * -1 means the track has not been added to the current muxer.
	 */
	private int mVideoTrackIndex = -1;
	private int mAudioTrackIndex = -1;
	public VideoMuxer(String filePath)throws Exception {
		mVideoFileNumber = new FileNumber(filePath);
		if(SDKINT.isMin(18)){
			// The path comes from FileNumber, and an empty file is created first; the result is
			// null if that fails.
			mRecordPath = generateRecordPath();
			mMuxer = new MediaMuxer(mRecordPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			
			// mDegrees is still 0 here; a later setOrientationHint replaces it.
			mMuxer.setOrientationHint(mDegrees);
		}else{
			throw new Exception("sdk int must >= 18");
		}
	}
	
	/**
	 * 设置输出文件的方向标识
	 * @param hint 旋转角度
	 */
	public void setOrientationHint(int hint){
		if(mMuxer != null){
			mMuxer.setOrientationHint(hint);
		}
		// Kept so stopAndRestart applies the same hint to each new file; MediaMuxer accepts the
		// hint only before it starts.
		mDegrees = hint;
	}
	
	public String generateRecordPath(){
		String path = mVideoFileNumber.nextFilePath();
		if(isAvailableFile(path)){
			return path;
		}
		return null;
	}

	public static boolean isAvailableFile(String path) {
		return isAvailableFile(new File(path));
	}

	/**
	 * An existing file counts as available; otherwise missing parent directories are made and an
	 * empty file is created, with false returned on IOException.
	 */
	public static boolean isAvailableFile(File file) {
		if (file.exists()) {
			return true;
		}
		try {
			String paths = file.getParent();
			File fil = new File(paths);
			if (!fil.exists()) {
				fil.mkdirs();
			}
			file.createNewFile();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public synchronized void addTrack(MediaFormat format, boolean isVideo) {
		// 音视频轨道都添加后启动muxer
		if(mAudioTrackIndex != -1 && mVideoTrackIndex != -1){
			throw new RuntimeException("already add all tracks");
		}
		final int trackIndex = mMuxer.addTrack(format);
		if(isVideo){
			mVideoFormat = format;
			mVideoTrackIndex = trackIndex;
			// The muxer starts when the second kind arrives, whichever order the two come in.
			if(mAudioTrackIndex != -1){
				start();
			}
		}else{
			mAudioFormat = format;
			mAudioTrackIndex = trackIndex;
			if(mVideoTrackIndex != -1){
				start();
			}
		}
	}
	
	public void start(){
		if(mMuxer != null){
			mMuxer.start();
			mIsRecording = true;
		}
	}
	
	public boolean isRecording(){
		return mIsRecording;
	}
	
	public synchronized void pumpStream(ByteBuffer buffer,MediaCodec.BufferInfo bufferInfo,boolean isVideo) {
		if(!mIsRecording){
			return;
		}
		if (mMuxer == null) {
			return;
		}
		if(mAudioTrackIndex == -1 || mVideoTrackIndex == -1){
			Log.i(TAG, String.format(
					"pumpStream [%s] but muxer is not start.ignore..", isVideo ? "video" : "audio"));
			return;
		}
		// Codec-config buffers and zero-size buffers are not written as samples.
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
			if (bufferInfo.size != 0) {
				if (isVideo && mVideoTrackIndex == -1) {
					throw new RuntimeException("muxer hasn't started");
				}
				// Narrows the buffer to the sample bytes described by bufferInfo.
				buffer.position(bufferInfo.offset);
				buffer.limit(bufferInfo.offset + bufferInfo.size);
				MediaLog.d(TAG, "writeSampleData "+"isVideo:"+isVideo);
				mMuxer.writeSampleData(isVideo ? mVideoTrackIndex : mAudioTrackIndex, buffer, bufferInfo);
			}
		}
	}
	
	public synchronized boolean stopAndRestart(){
		// stop finalizes and registers the current file before a new path is generated.
		mIsRecording = false;
		stop();
		mAudioTrackIndex = mVideoTrackIndex = -1;
		
		try {
			mRecordPath = generateRecordPath();
			mMuxer = new MediaMuxer(mRecordPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			mMuxer.setOrientationHint(mDegrees);
			// Re-adding both saved formats restarts the muxer inside addTrack; if only one is
			// known, it waits for the other kind.
			if(mVideoFormat != null){
				addTrack(mVideoFormat, true);
			}
			if(mAudioFormat != null){
				addTrack(mAudioFormat, false);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public final synchronized void stop(){
		try {
			if(mMuxer != null){
				try {
					// stop throws IllegalStateException if the muxer never started; release still
					// runs after it is caught.
					mMuxer.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mMuxer.release();
				mMuxer = null;
				mIsRecording = false ;
				mAudioTrackIndex = -1;
				mVideoTrackIndex = -1;
				
				// Runs before the existence check, so a zero-length file is deleted and never
				// inserted into the media store.
				cleanupEmptyFile();
				File file = new File(mRecordPath);
				if(file.exists()){
					CameraUtil.insertVideoToMediaStore(XApplication.getApplication(), file);
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void release() {
		// Both tracks set means the muxer was started, so stop finalizes and registers the file;
		// otherwise the muxer is only released, with no media store entry.
		if (mMuxer != null && mAudioTrackIndex != -1 && mVideoTrackIndex != -1) {
			stop();
		} else if (mMuxer != null) {
			mMuxer.release();
			mMuxer = null;
		}
	}
	
	public String getRecordFile(){
		return mRecordPath;
	}
	
	private void cleanupEmptyFile() {
		File file = new File(mRecordPath);
		if (file.exists() && file.length() == 0) {
			deleteVideoFile(file.getAbsolutePath());
		}
	}
	
	private void deleteVideoFile(String fileName) {
		File f = new File(fileName);
		// If the file cannot be deleted, the matching media store row is removed instead.
		if (!f.delete()) {
			CameraUtil.deleteVideoToMiastore(XApplication.getApplication(), fileName);
		}
	}
	
	/**
	 * 通知媒体库更新文件信息
	 */
	public static void sendMeidaScan(Context context, File mediaFile) {
		Intent scanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.parse("file://"
				+ mediaFile.getAbsolutePath()));
		context.sendBroadcast(scanIntent);
	}
	
	public static void insertVideoToMediaStore(Context context, File file) {
		ContentResolver resolver = context.getContentResolver();
		// DATE_TAKEN keeps the milliseconds, while DATE_MODIFIED and DATE_ADDED get seconds (time
		// / 1000); SIZE is the file length when inserted.
		ContentValues v = getVideoContentValues(context,file, System.currentTimeMillis());
		resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
	}

	public static void deleteVideoToMiastore(Context context, String fileName) {
		// Matches the path exactly, so only the row for that file is removed.
		context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + " = ?", new String[] { fileName });
	}

	@SuppressLint("NewApi")
	private static ContentValues getVideoContentValues(Context context, File file, long time) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.TITLE, file.getName());
		values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.DATE_TAKEN, time);
		values.put(MediaStore.Video.Media.DATE_MODIFIED, time / 1000);
		values.put(MediaStore.Video.Media.DATE_ADDED, time / 1000);
		values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Video.Media.SIZE, file.length());
		return values;
	}
	
}
