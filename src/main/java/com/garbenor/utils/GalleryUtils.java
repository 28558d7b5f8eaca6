package com.garbenor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class GalleryUtils {

	/**
	 * Sent to the lock-screen app, which unlocks and answers with its keyguard_unlocked broadcast.
	 */
	static final String Action_DoUnlock = "com.garbenor.xlockscreen.broadcast.do_unlock_screen";
	
	private static DateFormat sYMdHm;
	
	/**
	 * "yyyy-MM-dd HH:mm" of a time in seconds.
	 */
	public static String formatYMdHm(long seconds){
		if(sYMdHm == null){
			sYMdHm = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		}
		return DateFormatUtils.format(seconds, sYMdHm);
	}
	
	/**
	 * A file uri or a bare path gives its path; a content uri gives its DATA column, or null.
	 */
	public static String getRealPathFromUri(Context context,Uri uri){
		String scheme = uri.getScheme();
		if(scheme == null || "file".equals(scheme)){
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, 
				new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if(cursor != null){
			try{
				if(cursor.moveToFirst()){
					return cursor.getString(0);
				}
			}finally{
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * The MIME type of the file's extension; "image/*" when it is unknown.
	 */
	public static String getMediaType(String path){
		String ext = FileHelper.getFileExt(path, "").toLowerCase(Locale.ENGLISH);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return mimeType == null ? "image/*" : mimeType;
	}
	
	/**
	 * A page hosted in the tab picker gets only extras, so the parent's intent counts too.
	 */
	public static boolean isPickIntent(Activity activity){
		if(isPickAction(activity.getIntent())){
			return true;
		}
		Activity parent = activity.getParent();
		return parent != null && isPickAction(parent.getIntent());
	}
	
	private static boolean isPickAction(Intent intent){
		if(intent == null){
			return false;
		}
		String action = intent.getAction();
		return Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action);
	}
	
	/**
	 * Lock-screen mode: the viewer was opened with the "list" of files taken while locked.
	 */
	public static boolean isLockScreen(Activity activity){
		return activity.getIntent().getStringArrayListExtra("list") != null;
	}
	
	public static void requestLockWindow(Activity activity){
		activity.sendBroadcast(new Intent(Action_DoUnlock));
	}
	
	/**
	 * Needs a BaseActivity whose back button is a TextView; otherwise nothing changes.
	 */
	public static void setBackText(Activity activity,int stringId){
		if(activity instanceof BaseActivity){
			View back = ((BaseActivity)activity).getButtonBack();
			if(back instanceof TextView){
				((TextView)back).setText(stringId);
			}
		}
	}
}
