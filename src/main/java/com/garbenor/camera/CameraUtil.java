package com.garbenor.camera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.garbenor.core.XApplication;
import com.garbenor.media.video.VideoMuxer;
import com.garbenor.meida.utils.XUtils;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.ViewUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Helpers of the camera screens: sizes, orientations, capture requests, files and the media
 * store.
 */
public class CameraUtil {

	/**
	 * "1280x720" gives {1280, 720}.
	 */
	public static int[] parseSize(String size){
		return XUtils.parseSize(size);
	}
	
	/**
	 * The preview size for pictures of the given width/height ratio: among the sizes of that ratio
	 * (within 0.05) the one whose height is nearest the screen's short side; when no size has the
	 * ratio, the one of the nearest ratio. Null for a null or empty list.
	 */
	public static Camera.Size fixSize(float ratio, List<Camera.Size> sizes){
		if(sizes == null){
			return null;
		}
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int targetHeight = Math.min(dm.widthPixels, dm.heightPixels);
		Camera.Size best = null;
		for(Camera.Size size : sizes){
			if(Math.abs((float)size.width / size.height - ratio) > 0.05f){
				continue;
			}
			if(best == null || Math.abs(size.height - targetHeight) < Math.abs(best.height - targetHeight)){
				best = size;
			}
		}
		if(best == null){
			for(Camera.Size size : sizes){
				if(best == null || Math.abs((float)size.width / size.height - ratio) 
						< Math.abs((float)best.width / best.height - ratio)){
					best = size;
				}
			}
		}
		return best;
	}
	
	/**
	 * Rounds to the nearest of 0, 90, 180 and 270.
	 */
	public static int roundOrientation(int orientation){
		return ((orientation + 45) / 90 * 90) % 360;
	}
	
	/**
	 * The rotation of the activity's display in degrees.
	 */
	public static int getRotationAngle(Activity activity){
		switch(activity.getWindowManager().getDefaultDisplay().getRotation()){
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}
	
	public static int determineDisplayOrientation(Activity activity, int cameraId){
		return determineDisplayOrientation(getRotationAngle(activity), cameraId);
	}
	
	/**
	 * The value for Camera.setDisplayOrientation that shows the preview upright in a window turned
	 * by the given degrees. A front camera's preview is mirrored, so its angle is counted the other
	 * way.
	 */
	public static int determineDisplayOrientation(int degrees, int cameraId){
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
			int result = (info.orientation + degrees) % 360;
			return (360 - result) % 360;
		}else{
			return (info.orientation - degrees + 360) % 360;
		}
	}
	
	/**
	 * The activity was started to capture one picture for its caller.
	 */
	public static boolean isPickImage(Activity activity){
		return MediaStore.ACTION_IMAGE_CAPTURE.equals(activity.getIntent().getAction());
	}
	
	/**
	 * The activity was started to capture one video for its caller.
	 */
	public static boolean isPickVideo(Activity activity){
		return MediaStore.ACTION_VIDEO_CAPTURE.equals(activity.getIntent().getAction());
	}
	
	public static boolean isAvailableFile(String path){
		return VideoMuxer.isAvailableFile(path);
	}
	
	public static boolean isAvailableFile(File file){
		return VideoMuxer.isAvailableFile(file);
	}
	
	/**
	 * Deletes the file if it is empty.
	 */
	public static void checkEmptyFile(String path){
		if(path != null){
			File file = new File(path);
			if(file.exists() && file.length() == 0){
				file.delete();
			}
		}
	}
	
	public static boolean saveBitmapToFile(String path, Bitmap bitmap, int quality){
		return FileHelper.saveBitmapToFile(path, bitmap, quality);
	}
	
	/**
	 * Writes the JPEG to the path and puts the rotation its EXIF asks for into degree[0].
	 */
	public static boolean addImage(byte[] jpeg, String path, int[] degree){
		FileOutputStream fos = null;
		try {
			fos = FileHelper.createFileOutputStream(path);
			fos.write(jpeg);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally{
			closeSilently(fos);
		}
		degree[0] = getExifOrientation(path);
		return true;
	}
	
	static int getExifOrientation(String path){
		try {
			ExifInterface exif = new ExifInterface(path);
			switch(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)){
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public static void insertImageToMediaStore(Context context, File file, int orientation){
		long time = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, time);
		values.put(MediaStore.Images.Media.DATE_MODIFIED, time / 1000);
		values.put(MediaStore.Images.Media.DATE_ADDED, time / 1000);
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.SIZE, file.length());
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/**
	 * Adds the picture if its file exists.
	 */
	public static void insertImageToMediaStore(String path, int orientation){
		File file = new File(path);
		if(file.exists()){
			insertImageToMediaStore(XApplication.getApplication(), file, orientation);
		}
	}
	
	public static void insertVideoToMediaStore(Context context, File file){
		VideoMuxer.insertVideoToMediaStore(context, file);
	}
	
	/**
	 * Adds the video if its file exists.
	 */
	public static void insertVideoToMediaStore(Context context, String path){
		if(path != null && new File(path).exists()){
			insertVideoToMediaStore(context, new File(path));
		}
	}
	
	public static void deleteVideoToMiastore(Context context, String path){
		VideoMuxer.deleteVideoToMiastore(context, path);
	}
	
	public static void sendMeidaScan(Context context, File file){
		VideoMuxer.sendMeidaScan(context, file);
	}
	
	/**
	 * Tells the app's screens that new pictures or videos were saved (a scan broadcast without a
	 * file), so they show the newest one.
	 */
	public static void sendMediaAdded(Context context){
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
	}
	
	/**
	 * A small bitmap of the JPEG (its long side about 200 px), turned by rotation degrees. Null
	 * when the bytes do not decode.
	 */
	public static Bitmap getPictureThumb(byte[] jpeg, int rotation){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, 200, 200);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		if(bitmap != null && rotation % 360 != 0){
			Matrix matrix = new Matrix();
			matrix.setRotate(rotation);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if(rotated != bitmap){
				bitmap.recycle();
			}
			bitmap = rotated;
		}
		return bitmap;
	}
	
	/**
	 * The largest power of two that keeps the decoded image at least width x height.
	 */
	static int computeSampleSize(int outWidth, int outHeight, int width, int height){
		int sampleSize = 1;
		while(outWidth / (sampleSize * 2) >= width && outHeight / (sampleSize * 2) >= height){
			sampleSize *= 2;
		}
		return sampleSize;
	}
	
	/**
	 * Shows the picture file in the view, decoded no larger than needed for width x height. When
	 * memory runs out the view is left as it is.
	 */
	public static void safeSetImageBitmap(ImageView imageView, String path, int width, int height){
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, width, height);
			options.inJustDecodeBounds = false;
			imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	
	public static void closeSilently(Closeable c){
		if(c != null){
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static void setViewEnable(View view, boolean enable){
		ViewUtils.setViewEnable(view, enable);
	}
	
	/**
	 * "MM:SS" under an hour, "H:MM:SS" from an hour on; with showCentis ".CC" (hundredths) after
	 * it. 65000 ms gives "01:05".
	 */
	public static String millisecondToTimeString(long milliSeconds, boolean showCentis){
		long seconds = milliSeconds / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		StringBuilder sb = new StringBuilder();
		if(hours > 0){
			sb.append(hours).append(':');
			appendTwoDigits(sb, minutes % 60);
		}else{
			appendTwoDigits(sb, minutes);
		}
		sb.append(':');
		appendTwoDigits(sb, seconds % 60);
		if(showCentis){
			sb.append('.');
			appendTwoDigits(sb, milliSeconds % 1000 / 10);
		}
		return sb.toString();
	}
	
	private static void appendTwoDigits(StringBuilder sb, long value){
		if(value < 10){
			sb.append('0');
		}
		sb.append(value);
	}
}
