/*
 * Collects lists of storage volumes, installed non-system apps, images, audio files and videos,
 * and fills the nested holder classes with them. Above API 14, storage volumes come from the
 * StorageManager through reflection; on older releases they come from parsing the system
 * vold.fstab file. The image, audio and video lists each run a projection query on external
 * content through Activity.managedQuery and copy every row into a holder, and the matching count
 * methods run the same query. Image thumbnails are loaded later, one at a time, by
 * getBitmapIfneed, while getAllVideo loads a thumbnail for every video row as it reads it.
 */
package com.garbenor.videolive.video;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取本地sd卡、应用、图片、音频、视频信息的工具类
 */
public class GetLocalFileUtils {
	
	/**
	 * One row of the images media store; thumb stays null until getBitmapIfneed fills it.
	 */
	public static class PictureInfo{
		private long size;
		private int _id;
		private String display_name;
		private String data;
		private Bitmap thumb;
		public long getSize() {
			return size;
		}
		public void setSize(long size) {
			this.size = size;
		}
		public int get_id() {
			return _id;
		}
		public void set_id(int _id) {
			this._id = _id;
		}
		public String getDisplay_name() {
			return display_name;
		}
		public void setDisplay_name(String display_name) {
			this.display_name = display_name;
		}
		public String getData() {
			return data;
		}
		public void setData(String data) {
			this.data = data;
		}
		public Bitmap getThumb() {
			return thumb;
		}
		public void setThumb(Bitmap thumb) {
			this.thumb = thumb;
		}
		@Override
		public String toString() {
			// The thumb part prints the bitmap's byte count as height times row bytes; a 96x96
			// ARGB_8888 bitmap has 384 row bytes, giving 36864.
			return "_id:"+_id+" display_name:"+display_name+" data:"+data+" thumb:"+(null == thumb?"":(thumb.getHeight()*thumb.getRowBytes()))+" size:"+size;
		}
		
	}
	
	/**
	 * One row of the audio media store, where time holds the DATE_ADDED column value.
	 */
	public static class AudioInfo{
		private long size;
		private int _id;
		private String display_name;
		private String data;
		private long time;
		public long getTime() {
			return time;
		}
		public void setTime(long time) {
			this.time = time;
		}
		public long getSize() {
			return size;
		}
		public void setSize(long size) {
			this.size = size;
		}
		public int get_id() {
			return _id;
		}
		public void set_id(int _id) {
			this._id = _id;
		}
		public String getDisplay_name() {
			return display_name;
		}
		public void setDisplay_name(String display_name) {
			this.display_name = display_name;
		}
		public String getData() {
			return data;
		}
		public void setData(String data) {
			this.data = data;
		}
		@Override
		public String toString() {
			return "_id:"+_id+" display_name:"+display_name+" data:"+data+" size:"+size+" time:"+time;
		}
		
	}
	
	/**
	 * thumb_data is the path taken from the video thumbnails table and stays null when no
	 * thumbnail row exists; thumb is the decoded micro thumbnail; getAllVideo sets both.
	 */
	public static class VideoInfo{
		private long size;
		private int _id;
		private String display_name;
		private String data;
		private String thumb_data;
		private Bitmap thumb;
		private long time;
		public long getTime() {
			return time;
		}
		public void setTime(long time) {
			this.time = time;
		}
		public long getSize() {
			return size;
		}
		public void setSize(long size) {
			this.size = size;
		}
		public Bitmap getThumb() {
			return thumb;
		}
		public void setThumb(Bitmap thumb) {
			this.thumb = thumb;
		}
		public int get_id() {
			return _id;
		}
		public void set_id(int _id) {
			this._id = _id;
		}
		public String getDisplay_name() {
			return display_name;
		}
		public void setDisplay_name(String display_name) {
			this.display_name = display_name;
		}
		public String getData() {
			return data;
		}
		public void setData(String data) {
			this.data = data;
		}
		public String getThumb_data() {
			return thumb_data;
		}
		public void setThumb_data(String thumb_data) {
			this.thumb_data = thumb_data;
		}
		@Override
		public String toString() {
			return "_id:"+_id+" display_name:"+display_name+" data:"+data+" thumb_data:"+thumb_data+" thumb:"+(null == thumb?"":(thumb.getHeight()*thumb.getRowBytes()))+" size:"+size;
		}

	}
	
	/**
	 * resource is the app's sourceDir path and size is the length of that file in bytes; icon may
	 * stay null when the icon lookup fails.
	 */
	public static class ApkInfo {
		private String packagename;
		private String appname;
		private String resource;
		private long size;
		private long time;

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public String getPackagename() {
			return packagename;
		}

		public void setPackagename(String packagename) {
			this.packagename = packagename;
		}

		public String getAppname() {
			return appname;
		}

		public void setAppname(String appname) {
			this.appname = appname;
		}

		public String getResource() {
			return resource;
		}

		public void setResource(String resource) {
			this.resource = resource;
		}

		public Drawable getIcon() {
			return icon;
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		private Drawable icon;

		@Override
		public String toString() {
			return "packagename:" + packagename + " appname:" + appname + " resource:" + resource + " size:" + size;
		}
	}
	
	/**
	 * label is set only on the vold.fstab path; the reflection path leaves it null.
	 */
	public static class SDCardInfo {
		private String label;// sd卡标签
		private String mountPoint;// 挂载点
		private boolean mounted;// 是否挂载
		private boolean Internal;// 是否为内置sd卡
		
		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getMountPoint() {
			return mountPoint;
		}

		public void setMountPoint(String mountPoint) {
			this.mountPoint = mountPoint;
		}

		public boolean isMounted() {
			return mounted;
		}

		public void setMounted(boolean mounted) {
			this.mounted = mounted;
		}

		public boolean isInternal() {
			return Internal;
		}

		public void setInternal(boolean internal) {
			Internal = internal;
		}



		@Override
		public String toString() {
			return "SDCardInfo [Internal=" + Internal + ", label=" + label
					+ ", mountPoint=" + mountPoint + ", mounted=" + mounted
					+ "]";
		}
	}
	/**
	 * 获取所有的sd卡信息
	 */
	public static List<SDCardInfo> getAllSDCard(Context c) {
		// Volumes are added in the order they are found; the result is an empty list when nothing
		// is found or every lookup fails, because exceptions here are only printed.
		List<SDCardInfo> sdcards = new ArrayList<SDCardInfo>();

		// Above API 14 the getVolumePaths method is called by reflection; the first path is taken
		// as internal, the second, if present, as external, and any further paths are ignored.
		if (Build.VERSION.SDK_INT > 14) {
			String[] paths = null;
			try {
				StorageManager sm = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
				Method m = sm.getClass().getMethod("getVolumePaths");
				paths = (String[]) m.invoke(sm);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// paths is null when the reflection call threw, so the list stays empty.
			if (paths != null && paths.length > 0) {
				String innerpath = paths[0];
				SDCardInfo innernSDcard = new SDCardInfo();

				innernSDcard.setMountPoint(innerpath);
				innernSDcard.setMounted(checkSDCardMount14(c,innerpath));
				innernSDcard.setInternal(true);

				sdcards.add(innernSDcard);

				if (paths.length >= 2) {
					String extrernalPath = paths[1];
					SDCardInfo externalSDCard = new SDCardInfo();
					externalSDCard.setMountPoint(paths[1]);
					externalSDCard.setMounted(checkSDCardMount14(c,extrernalPath));
					externalSDCard.setInternal(false);

					sdcards.add(externalSDCard);
				}
			}

		} else {
			// Older releases read vold.fstab under the system root directory and keep only the
			// lines that start with dev_mount.
			BufferedReader bufferedReader = null;
			List<String> dev_mounts = null;
			try {
				bufferedReader = new BufferedReader(new FileReader(Environment.getRootDirectory().getAbsoluteFile() + File.separator + "etc" + File.separator + "vold.fstab"));
				String line = null;
				dev_mounts = new ArrayList<String>();
				while ((line = bufferedReader.readLine()) != null) {// 读取Linux文件以dev_mount开头的行
					if (line.startsWith("dev_mount")) {
						dev_mounts.add(line);
					}
				}
				bufferedReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (int i = 0; dev_mounts != null && i < dev_mounts.size(); i++) {
				/*
				 * dev_mount(sdcard) /mnt/sdcard [flags]
				 */
				SDCardInfo sdcard = new SDCardInfo();
				// The line is split on single spaces: for "dev_mount sdcard /mnt/sdcard auto",
				// arrs[1] is the label "sdcard" and arrs[2] is the mount point "/mnt/sdcard".
				String[] arrs = dev_mounts.get(i).split(" ");
				sdcard.setLabel(arrs[1]);
				sdcard.setMountPoint(arrs[2]);

				// The entry that matches the primary external storage directory is treated as
				// internal and takes its mounted flag from the external storage state.
				if (sdcard.getMountPoint().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? true : false;
					sdcard.setMounted(mounted);
					sdcard.setInternal(true);
					sdcards.add(sdcard);
				} else {
					// Any other entry is kept only if its mount point is under /mnt; entries
					// elsewhere are dropped.
					if (sdcard.getMountPoint().startsWith("/mnt") && !sdcard.getMountPoint().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
						// Mounted is judged by whether a temp directory already exists there or
						// can be created; a directory created for the test is deleted again, so
						// the check leaves nothing behind.
						File mountPointFile = new File(sdcard.getMountPoint() + File.separator + "temp");
						if (mountPointFile.exists()) {
							sdcard.setMounted(true);
						} else {
							boolean mounted = mountPointFile.mkdir();
							if (mounted) {
								mountPointFile.delete();
								sdcard.setMounted(true);
							} else {
								sdcard.setMounted(false);
							}
						}
						sdcard.setInternal(false);
						sdcards.add(sdcard);
					}
				}
			}
		}
		return sdcards;
	}

	/**
	 * 检测sd卡是否挂载(android 4.0以上可检测指定sd卡)
	 */
	private static boolean checkSDCardMount14(Context c,String mountPoint) {
		// Calls getVolumeState by reflection; only the MEDIA_MOUNTED state gives true, and a null
		// path or any reflection failure gives false.
		if (mountPoint == null) {
			return false;
		}
		try {
			StorageManager sm = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
			Method m = sm.getClass().getMethod("getVolumeState", String.class);
			String state = (String) m.invoke(sm, mountPoint);
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Builds an ApkInfo for each installed package whose flags AND FLAG_SYSTEM is zero, storing
	 * firstInstallTime as time and the length of the sourceDir file as size.
	 */
	public static List<ApkInfo> getAllPackage(Activity context){
		List<ApkInfo> list = new ArrayList<GetLocalFileUtils.ApkInfo>();
		PackageManager mPackageManager = context.getPackageManager();
		List<PackageInfo> paks = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < paks.size(); i++) {
			final PackageInfo pak = paks.get(i);
			if((pak.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)<=0){
				ApkInfo data = new ApkInfo();
				data.setPackagename(pak.packageName);
				data.setAppname(mPackageManager.getApplicationLabel(pak.applicationInfo).toString());
				data.setResource(pak.applicationInfo.sourceDir);
				data.setTime(pak.firstInstallTime);
				File f = new File(data.getResource());
				data.setSize(f.length());
				// A failed icon lookup only prints the trace; the entry is still added, with a
				// null icon.
				try {
					Drawable ico = mPackageManager.getApplicationIcon(pak.packageName);
					data.setIcon(ico);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				list.add(data);
			}
		}
		return list;
	}
	
	/**
	 * Applies the same FLAG_SYSTEM test as getAllPackage but only counts, without reading labels,
	 * file sizes or icons.
	 */
	public static int getAllPackageSize(Activity context){
		int count = 0;
		List<PackageInfo> paks = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < paks.size(); i++) {
			final PackageInfo pak = paks.get(i);
			if((pak.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)<=0){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Row count of the same image query that getAllPic walks.
	 */
	public static int getAllPicSize(Activity context){
		Cursor c = getAllPicCursor(context);
		return c.getCount();
	}
	
	/**
	 * Copies the id, display name, file path and size of every image row; thumbnails are not
	 * loaded here.
	 */
	public static List<PictureInfo> getAllPic(Activity context){
		List<PictureInfo> list = new ArrayList<GetLocalFileUtils.PictureInfo>();
		Cursor cursor = getAllPicCursor(context);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// moveToFirst is false on an empty result, so no rows gives an empty list.
		if(cursor != null && cursor.moveToFirst()){
			do {
				PictureInfo p = new PictureInfo();
				p.set_id(cursor.getInt(cursor.getColumnIndex(Images.Media._ID)));
				p.setDisplay_name(cursor.getString(cursor.getColumnIndex(Images.Media.DISPLAY_NAME)));
				p.setData(cursor.getString(cursor.getColumnIndex(Images.Media.DATA)));
				p.setSize(cursor.getLong(cursor.getColumnIndex(Images.Media.SIZE)));
				list.add(p);
			} while (cursor.moveToNext());
		}
		return list;
	}
	
	/**
	 * Loads the micro-kind thumbnail for the image id only when none is stored yet. Returns true
	 * when that call completes, even if it yields a null bitmap. Returns false when p is null,
	 * already has a thumb, or the lookup throws.
	 */
	public static boolean getBitmapIfneed(PictureInfo p,Activity context){
		boolean result = false;
		if(null != p && null == p.getThumb()){
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try {
				p.setThumb(MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), p.get_id(), MediaStore.Images.Thumbnails.MICRO_KIND, opts));
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * managedQuery ties the cursor's lifecycle to the Activity, so callers in this class never
	 * close these cursors.
	 */
	private static Cursor getAllPicCursor(Activity context) {
		String[] photo_projection = new String[]{Images.Media._ID,Images.Media.DISPLAY_NAME,Images.Media.DATA,Images.Media.SIZE };
		return context.managedQuery(Images.Media.EXTERNAL_CONTENT_URI, photo_projection, null, null, null);
	}
	
	private static Cursor getAllAudioCursor(Activity context){
		String[] audio_projection = new String[]{Audio.Media._ID,Audio.Media.DISPLAY_NAME,Audio.Media.DATA,Audio.Media.SIZE,Audio.Media.DATE_ADDED};
		return context.managedQuery(Audio.Media.EXTERNAL_CONTENT_URI, audio_projection, null, null, null);
	}
	
	/**
	 * Counts audio rows with getCount on the shared audio query.
	 */
	public static int GetAllAudioSize(Activity context){
		Cursor cursor = getAllAudioCursor(context);
		return cursor.getCount();
	}
	
	/**
	 * Copies the id, name, path, size and DATE_ADDED of every audio row; an empty result gives an
	 * empty list.
	 */
	public static List<AudioInfo> getAllAudio(Activity context){
		List<AudioInfo> list = new ArrayList<GetLocalFileUtils.AudioInfo>();
		Cursor audio_cursor = getAllAudioCursor(context);
		if(audio_cursor != null && audio_cursor.moveToFirst()){
			do {
				AudioInfo p = new AudioInfo();
				p.set_id(audio_cursor.getInt(audio_cursor.getColumnIndex(Audio.Media._ID)));
				p.setDisplay_name(audio_cursor.getString(audio_cursor.getColumnIndex(Audio.Media.DISPLAY_NAME)));
				p.setData(audio_cursor.getString(audio_cursor.getColumnIndex(Audio.Media.DATA)));
				p.setSize(audio_cursor.getLong(audio_cursor.getColumnIndex(Audio.Media.SIZE)));
				p.setTime(audio_cursor.getLong(audio_cursor.getColumnIndex(Audio.Media.DATE_ADDED)));
				list.add(p);
			} while (audio_cursor.moveToNext());
		}
		return list;
	}
	
	private static Cursor getAllVideoCursor(Activity context){
		String[] video_projection = new String[]{MediaStore.Video.Media._ID,MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DATA,MediaStore.Video.Media.SIZE,MediaStore.Video.Media.DATE_ADDED};
		return context.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video_projection, null, null, null);
	}
	
	/**
	 * Counts video rows by stepping through the cursor; an empty or null cursor gives 0.
	 */
	public static int getAllVideoSize(Activity context){
		Cursor cursor = getAllVideoCursor(context);
		int count = 0;
		if(cursor != null && cursor.moveToFirst()){
			do {
				count++;
			} while (cursor.moveToNext());
		}
		return count;
	}
	
	/**
	 * For each video row, a second query on the thumbnails table by video_id supplies thumb_data
	 * from its first match, and getThumbnail decodes a micro bitmap, so each row costs one extra
	 * query and one bitmap decode.
	 */
	public static List<VideoInfo> getAllVideo(Activity context){
		List<VideoInfo> list = new ArrayList<GetLocalFileUtils.VideoInfo>();
		Cursor video_cursor = getAllVideoCursor(context);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		ContentResolver cr = context.getContentResolver();
		if(video_cursor != null && video_cursor.moveToFirst()){
			do {
				VideoInfo p = new VideoInfo();
				p.set_id(video_cursor.getInt(video_cursor.getColumnIndex(MediaStore.Video.Media._ID)));
				p.setDisplay_name(video_cursor.getString(video_cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
				p.setData(video_cursor.getString(video_cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
				p.setSize(video_cursor.getLong(video_cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
				p.setTime(video_cursor.getLong(video_cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));
				String[] thumb_projection = new String[]{MediaStore.Video.Thumbnails.DATA};
				// The selection is built by concatenating the integer id, for example video_id=42.
				Cursor thumb_cursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumb_projection, "video_id="+p.get_id(), null, null);
				try {
					if(thumb_cursor.moveToFirst()){
						p.setThumb_data(thumb_cursor.getString(thumb_cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA)));
					}
				} finally {
					// This cursor is not managed by the Activity, so it is closed in finally even
					// if reading the column throws.
					thumb_cursor.close();
				}
				p.setThumb(MediaStore.Video.Thumbnails.getThumbnail(cr, p.get_id(), MediaStore.Video.Thumbnails.MICRO_KIND, opts));
				list.add(p);
			} while (video_cursor.moveToNext());
		}
		return list;
	}

}
