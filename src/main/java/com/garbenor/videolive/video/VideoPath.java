/*
 * Builds file paths for the app's pictures, videos, screenshots and configuration files. Media
 * paths start with a storage root chosen on the first lookup and cached in storagepath, then
 * xbcx/data/<package>/Camera/<app name>/<user folder>/<yyyyMMdd>/. Their file names join a prefix,
 * an optional user number, a yyMMdd_HHmmss timestamp and an extension. Configuration paths use
 * primary external storage when it is mounted, otherwise the app's files directory. Paths are only
 * composed here; no directories are created.
 */
package com.garbenor.videolive.video;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.video.R;
import com.garbenor.videolive.utils.DateFormatUtils;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * 录像 目前存入到手机内存里
 * 
 * */
public class VideoPath {
	
	/**生成图片文件 */
	public static String generatePicturePath(){
		StringBuilder sb = new StringBuilder();
		// 用户编号
		String userNumber = VedioLiveApplication.getUserNumber();
		if (TextUtils.isEmpty(userNumber)) {
			sb.append("IMG_").append(formatFileName()).append(".jpg");
		} else {
			sb.append("IMG_").append(userNumber).append("_")
					.append(formatFileName()).append(".jpg");
		}
		// The camera folder is put in front only after the name is built, so the folder and the
		// name each read the clock separately.
		sb.insert(0, getAppCameraPath(XApplication.getApplication()));
		return sb.toString();
	}
	
	/**
	 * Decides whether the root lookup prefers internal or removable storage; it matters only
	 * before the root is first cached.
	 */
	public static  boolean Internal = true;
	public static String generateVideoPath(String _char){
		StringBuilder sb = new StringBuilder();
		// 用户编号
		String userNumber = VedioLiveApplication.getUserNumber();
		if(TextUtils.isEmpty(userNumber)){
			// The suffix goes between the timestamp and the extension; for example, "p" gives
			// VID_<user>_<timestamp>p.mp4.
			sb.append("VID_").append(formatFileName()).append(_char).append(".mp4");
		}else{
			sb.append("VID_").append(userNumber).append("_")
			.append(formatFileName()).append(_char).append(".mp4");
		}
		sb.insert(0, getAppCameraPath(XApplication.getApplication()));
		return sb.toString();
	}
	
	public static  String formatFileName(){
		// Names have one-second resolution, so two calls in the same second with the same suffix
		// give the same path.
		return DateFormatUtils.getDateFormat("yyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
	}
	
	protected static String getExternalFolderCachePath(Context context) {
		return getExternalFolderRootPath(context) + "/xbcx/data/"
				+ context.getPackageName() + "/";
	}
	
	private static String storagepath;
	
	public static String  getExternalFolderRootPath(Context context){
		// The result is computed once and cached, so later changes to Internal or to mounted cards
		// have no effect.
		if(TextUtils.isEmpty(storagepath)){
			List<GetLocalFileUtils.SDCardInfo> infos = GetLocalFileUtils.getAllSDCard(context);
			GetLocalFileUtils.SDCardInfo path=null;
			for (GetLocalFileUtils.SDCardInfo sdCardInfo : infos) {
				if(sdCardInfo.isMounted()){
					// When Internal is true, the first mounted internal card wins. Otherwise the
					// first writable removable card wins, and each mounted internal card is
					// recorded only as a fallback while the loop keeps looking.
					if(Internal){
						if(sdCardInfo.isInternal()){
							path = sdCardInfo;
							break;
						}
					}
					else {
						if(!sdCardInfo.isInternal()){
							// 写入测试文件，确认外置存储可写
							File file = new File(sdCardInfo.getMountPoint(), "debug");
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(file);
								fos.write("debug".getBytes());
								fos.flush();
								fos.close();
								path = sdCardInfo;
								break;
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}else {
							path = sdCardInfo;
						}
					}
				}
			}
			if(path != null){
				storagepath = path.getMountPoint();
			}else {
				// Used when no card matched, so a root always exists.
				storagepath=context.getFilesDir().getAbsolutePath();
			}
		}
		return storagepath;
	}

	public static boolean isExternalStorageMounted(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static String getAppConfigurationUsers(Context context) {
		// Doesn't use the cached root; it checks primary external storage state at each call.
		String result = ((isExternalStorageMounted()) ? (Environment
				.getExternalStorageDirectory().getPath() + "/")
				: (context.getFilesDir() + "/"))
				+ "xbcx/configuration/users.txt";
		return result;
	}
	
	public static String getAppConfigurationPath(Context context) {
		String result = ((isExternalStorageMounted()) ? (Environment
				.getExternalStorageDirectory().getPath() + "/")
				: (context.getFilesDir() + "/"))
				+ "xbcx/configuration/mediapath";
		return result;
	}

	/**
	 * camera上级目录
	 */
	public static String getAppCameraParentPath(Context context) {
		return getExternalFolderCachePath(context) + "Camera/"
				+ context.getString(R.string.app_name) + "/";
	}
	
	public static String getAppCameraPath(Context context) {
		String userNumber = VedioLiveApplication.getUserNumber();
		// The user folder is the user name, with _<user number> added when there is one, followed
		// by a folder for the current day.
		if (TextUtils.isEmpty(userNumber)) {
			return getAppCameraParentPath(context) + VedioLiveApplication.getUserName()
					+ "/" + timeFolder() + "/";
		} else {
			return getAppCameraParentPath(context) + VedioLiveApplication.getUserName() + "_"
					+ userNumber + "/" + timeFolder() + "/";
		}
	}

	private static String timeFolder() {
		return DateFormatUtils.getDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
	}

	public static String getAppScreenShotPath(Context context) {
		return getExternalFolderCachePath(context) + "ScreenShot/"
				+ VedioLiveApplication.getUserName() + "/";
	}

	public static String getRecordVedioPath(Context context, String fileName) {
		return getAppCameraPath(context) + fileName;
	}
	
	public static String getVideoBackCropPath(Context context) {
		return getExternalFolderCachePath(context) + "crop.png";
	}

}
