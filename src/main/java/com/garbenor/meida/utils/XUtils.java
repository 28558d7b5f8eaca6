/*
 * Static helpers for activities and views: reading flags and a proximity value from the launching
 * intent, vibrating through the application context, parsing "WxH" sizes, hiding empty text rows
 * and bringing an activity's task to the front.
 */
package com.garbenor.meida.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;

public class XUtils {
	
	public static float getProximityValue(Activity activity){
		return activity.getIntent().getFloatExtra("proximity", 1f);
	}
	
	/**
	 * True only when the intent's "proximity" extra is exactly 0; a missing extra reads as 1,
	 * which gives false.
	 */
	public static boolean isPowerClose(Activity activity){
		return getProximityValue(activity) == 0.0f;
	}
	
	public static void vibrate(long millis){
		Vibrator vibrator = (Vibrator)XApplication.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(millis);
	}
	
	public static boolean isNearOpened(BaseActivity activity){
		return activity.getIntent().getBooleanExtra("near_opened", false);
	}
	
	public static boolean isRedOpened(BaseActivity activity){
		return activity.getIntent().getBooleanExtra("red_opened", false);
	}
	
	/**
	 * Splits at the first "x", so "1280x720" gives {1280, 720}; input without an "x" or with
	 * non-numeric parts throws.
	 */
	public static int[] parseSize(String str){
		int index = str.indexOf("x");
		int width = Integer.parseInt(str.substring(0, index));
		int height = Integer.parseInt(
				str.substring(index+1, str.length()));
		return new int[]{width,height};
	}
	
	/**
	 * Null or empty text hides the whole container and leaves the text view's previous text in
	 * place.
	 */
	public static void setTextEmptyGone(TextView tv,CharSequence text,View viewContainer){
		if(TextUtils.isEmpty(text)){
			viewContainer.setVisibility(View.GONE);
		}else{
			viewContainer.setVisibility(View.VISIBLE);
			tv.setText(text);
		}
	}
	
	public static String safeText(String str){
		return TextUtils.isEmpty(str)?"":str;
	}
	
	public static void resumeActivity(Activity activity){
		ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		am.moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
	}
}
