/*
 * Holds separate static helpers that share no state. They read extras from an activity's launch
 * intent, read a switch row from a content provider and start gallery screens with a fallback
 * component. They also parse "WxH" size strings, toggle views by text and read a ';'-separated
 * resolution list from preferences.
 */
package com.garbenor.videolive.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.gallery.GalleryLookActivity;
import com.garbenor.gallery.GalleryPickerActivity;
import com.garbenor.util.XbLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XUtils {

	/**
	 * Returns 1 when the launch intent has no "proximity" extra.
	 */
	public static float getProximityValue(Activity activity){
		return activity.getIntent().getFloatExtra("proximity", 1);
	}

	/**
	 * Only an exact 0 counts as closed; a missing extra reads as 1 and gives false.
	 */
	public static boolean isPowerClose(Activity activity){
		return getProximityValue(activity) == 0;
	}

	final static String AppSettings = "content://com.garbenor.xdeamon.appsettings.AppSettingsContentProvider/appsettings";

	/**
	 * Asks the provider for the row named "app_preview_status" and returns true only when its
	 * fourth projected column, "switch_on", is the string "1". No row, a null cursor or an
	 * exception while reading all give false. The finally block closes the cursor on the early
	 * return.
	 */
	public static boolean app_preview_status(Context context){
		Uri uri = Uri.parse(AppSettings);
		String[] selectionArgs={"app_preview_status"};
		String[] PROJECTION = new String[] {"id","name", "value", "switch_on"};
		Cursor cur=context.getContentResolver().query(uri,PROJECTION,"name like ?",selectionArgs, null);
		if(cur!=null&&cur.moveToFirst()){
			try {
				String switch_on=cur.getString(3);
				XbLog.i("app_preview_status", "switch_on:"+switch_on);
				return "1".equals(switch_on);
			}catch (Exception e){
				e.printStackTrace();
			}finally {
				if(cur!=null&&!cur.isClosed()){
					cur.close();
				}
			}
		}
		// an empty cursor still has to be closed
		if(cur!=null&&!cur.isClosed()){
			cur.close();
		}
		return false;
	}

	/**
	 * Uses the application context, so it works without any activity in hand.
	 */
	public static void vibrate(long milliseconds) {
		Vibrator vibrator = (Vibrator) XApplication.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}
	
	/**
	 * Both flags read false when the launch intent lacks the extra.
	 */
	public static boolean isNearOpened(BaseActivity activity){
		return activity.getIntent().getBooleanExtra("near_opened", false);
	}
	public static boolean isRedOpened(BaseActivity activity){
		return activity.getIntent().getBooleanExtra("red_opened", false);
	}
	
	/**
	 * Tries the in-app gallery activity first. If starting it throws, it launches the same class
	 * name as an explicit component in the external gallery package, in a new task. A failure
	 * there is rethrown to the caller.
	 */
	public static void launchGallery(BaseActivity activity) {
		try {
			activity.startActivity(new Intent(activity, GalleryPickerActivity.class));
		} catch (Exception e) {
			try{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName("com.android.gallery", "com.garbenor.gallery.GalleryPickerActivity"));
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}catch(Exception e2){
				throw e2;
			}
		}
	}
	
	/**
	 * The caller's extras are copied onto both the in-app intent and the fallback VIEW intent, so
	 * the gallery gets the same data on either path.
	 */
	public static void launchGalleryLook(BaseActivity activity,Intent extra) throws Exception{
		try {
			Intent intent = new Intent(activity,GalleryLookActivity.class);
			intent.putExtras(extra);
			activity.startActivity(intent);
		} catch (Exception e) {
			try{
				Intent intent = new Intent("com.garbenor.action.VIEW");
				intent.setType("image/*");
				intent.putExtras(extra);
				intent.setComponent(new ComponentName("com.android.gallery", "com.garbenor.gallery.GalleryLookActivity"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}catch(Exception e2){
				throw e2;
			}
		}
	}
	
	/**
	 * Splits at the first 'x': "1920x1080" gives index 4, width 1920 and height 1080. A string
	 * without 'x' makes indexOf return -1, so substring throws; non-numeric parts throw
	 * NumberFormatException.
	 */
	public static int[] parseSize(String size){
		int index = size.indexOf("x");
		int width = Integer.parseInt(size.substring(0, index));
		int height = Integer.parseInt(size.substring(index+1,size.length()));
		return new int[]{width,height};
	}
	
	/**
	 * For null or empty text the view is hidden and tv keeps its old text; otherwise the view is
	 * shown before the text is set.
	 */
	public static void setTextEmptyGone(TextView tv, CharSequence text,View viewGone){
		if(TextUtils.isEmpty(text)){
			viewGone.setVisibility(View.GONE);
		}else{
			viewGone.setVisibility(View.VISIBLE);
			tv.setText(text);
		}
	}
	
	/**
	 * Turns null into "" so callers can concatenate or compare without a null check.
	 */
	public static String safeText(String text){
		return TextUtils.isEmpty(text)?"":text;
	}
	
	/**
	 * MOVE_TASK_WITH_HOME also brings the home screen behind the task.
	 */
	public static void resumeActivity(Activity activity){
		ActivityManager activitymanager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		activitymanager.moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
	}
	
	/**
	 * "1280x720;1920x1080" gives two entries. A missing or empty value gives an empty ArrayList.
	 * ";" splits to a zero-length array because trailing empty strings are dropped, so the length
	 * check also yields the empty list. A parsed result comes from Arrays.asList and is
	 * fixed-size.
	 */
	public static List<String> getSupportResolution(Context cxt){
		SharedPreferences settings = cxt.getSharedPreferences("easy_pref", Context.MODE_PRIVATE);
		final String RES_KEY = "k_resolution";
		String resolutions = settings.getString(RES_KEY, "");
		List<String> list = new ArrayList<String>();
		if(!TextUtils.isEmpty(resolutions)){
			String[] data = resolutions.split(";");
			if(data.length > 0){
				list = Arrays.asList(data);
			}
		}
		return list;
	}
}
