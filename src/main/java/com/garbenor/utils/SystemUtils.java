package com.garbenor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.XApplication;

import java.io.File;

public class SystemUtils {

	/**
	 * Inflated without a parent, so the root's own layout params are not applied.
	 */
	public static View inflate(Context context,int layoutId){
		return LayoutInflater.from(context).inflate(layoutId, null);
	}
	
	/**
	 * Rounded to the nearest pixel: 25dp at density 3 gives 75, 7dp at density 1.5 gives 11.
	 */
	public static int dipToPixel(Context context,int dip){
		return (int)(dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	/**
	 * True only when the active, connected network is Wi-Fi.
	 */
	public static boolean isWifi(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	public static String getTrimText(TextView textView){
		return textView.getText().toString().trim();
	}
	
	public static void setTextColorResId(TextView textView,int colorResId){
		textView.setTextColor(textView.getResources().getColor(colorResId));
	}
	
	/**
	 * The value is in pixels; the other three paddings are kept.
	 */
	public static void setPaddingLeft(View view,int left){
		view.setPadding(left, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
	}
	
	/**
	 * "" when the package cannot be read.
	 */
	public static String getVersionName(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String getPhoneModel(){
		return Build.MODEL;
	}
	
	/**
	 * Hands the APK to the system installer in a new task.
	 */
	public static void install(Context context,File apkFile){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Whether the running application is a debuggable build.
	 */
	public static boolean isDebug(){
		return (XApplication.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	
	public static boolean isExternalStorageMounted(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
