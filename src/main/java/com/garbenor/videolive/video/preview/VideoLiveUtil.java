/*
 * Stateless helpers for the video-live screens. The YUV420sp rotations pass straight to ArrayTool,
 * and the media-store insert, delete and scan calls pass straight to CameraUtil.
 * saveImageToGallery writes a PNG and then registers it through the same insert helper. The class
 * also trims address strings and builds XDialog prompts with retry, cancel, OK or settings
 * buttons. It greys out views and computes the app's signing-certificate SHA-1 fingerprint as
 * colon-separated uppercase hex.
 */
package com.garbenor.videolive.video.preview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.garbenor.camera.CameraUtil;
import com.garbenor.core.XApplication;
import com.garbenor.video.R;
import com.garbenor.videolive.XDialog;
import com.garbenor.videolive.video.VideoPath;
import com.garbenor.waiqing.vediolive.ArrayTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class VideoLiveUtil {
	

	 /**
	  * True when the device runs Jelly Bean (API level 16) or later.
	  */
	 public static final boolean HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT =
	            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	 
	 /**
	  * The three rotation helpers pass their arguments unchanged, in src, dst, width, height
	  * order, to the matching ArrayTool method.
	  */
	 public static void rotateYUVsp420Degree180(byte[] src,byte[] dst,int imageWidth,int imageHeight) {
		 ArrayTool.rotateYUV420spDegree180(src, dst, imageWidth, imageHeight);
	 }
	 
	 public static void rotateYUV420spDegree90(byte[] src,byte[] dst,int imageWidth,int imageHeight){
		 ArrayTool.rotateYUV420spDegree90(src, dst, imageWidth, imageHeight);
	 }
	 
	 public static void YUV420spRotateNegative90(byte[] src,byte[] dst,int imageWidth,int imageHeight) {
		 ArrayTool.rotateYUV420spNegative90(src, dst, imageWidth, imageHeight);
	 }
	 
	 /**
	  * The file name is the screenshot directory plus the current time in milliseconds plus
	  * ".png". The result is the absolute path, or null if writing or the media-store insert
	  * throws.
	  */
	 public static String saveImageToGallery(Context context,Bitmap bitmap){
        File f = new File(VideoPath.getAppScreenShotPath(context)+System.currentTimeMillis()+".png");
        // Creates any missing directories so the FileOutputStream can open the file; the mkdirs
        // result is not checked.
        f.getParentFile().mkdirs();
        try {
			FileOutputStream fout = new FileOutputStream(f);
            // PNG is lossless, so the quality value 100 is only a hint that PNG ignores.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.close();
            // Screenshots are registered with rotation 0.
            insertImageToMediaStore(context, f,0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
        return f.getAbsolutePath();
    }
	 
	 public static void insertImageToMediaStore(Context context,File file,int rotation){
		 CameraUtil.insertImageToMediaStore(context, file, rotation);
	 }
	 
	 public static void sendBroadcastScan(Context context,File dir){
		 CameraUtil.sendMeidaScan(context,dir);
	 }
	 
	 public static void insertVideoToMediaStore(Context context,File file){
		 CameraUtil.insertVideoToMediaStore(context, file);
	 }
	 
	 public static void deleteVideoToMiastore(Context context,String file){
		 CameraUtil.deleteVideoToMiastore(context, file);
	 }
	 
	 // Strips the address up to and including the province, city and district markers
	 public static String removeProvinces(String province){
	 	// Each step cuts at the first match of its marker and keeps the text after index+1, which
	 	// is the marker's first character. Province is cut first, then city, then district. For
	 	// example, a marker found at index 2 keeps the text from index 3. A missing marker leaves
	 	// the string as it is.
	 	int index = province.indexOf(XApplication.getApplication().getString(com.garbenor.video.R.string.location_province));
		if(index>=0){
			province = province.substring(index+1);
		}
		index = province.indexOf(XApplication.getApplication().getString(com.garbenor.video.R.string.location_city));
		if(index>=0){
			province = province.substring(index+1);
		}
		index = province.indexOf(XApplication.getApplication().getString(com.garbenor.video.R.string.location_district));
		if(index>=0){
			province = province.substring(index+1);
		}
		return province;
	 }
	 
	 /**
	  * Retry is the negative button with l, cancel is the positive button with l1; the dialog is
	  * shown and returned so the caller can dismiss it.
	  */
	 public static Dialog showCustomTip(Activity act, int resId,DialogInterface.OnClickListener l,DialogInterface.OnClickListener l1){
			XDialog customDialog = new XDialog(act);
			customDialog.setMessage(resId);
			customDialog.setNegativeButton(act.getString(com.garbenor.video.R.string.retry), l);
			customDialog.setPositiveButton(act.getString(com.garbenor.video.R.string.cancel), l1);
			customDialog.show();
			return customDialog;
		}
		
		/**
		 * Cancel finishes the activity only when finishactivity is true; retry runs l.
		 */
		public static void showCustomTip(Activity act, int resId,boolean finishactivity,DialogInterface.OnClickListener l){
			XDialog customDialog = new XDialog(act);
			customDialog.setMessage(resId);
			customDialog.setNegativeButton(act.getString(com.garbenor.video.R.string.retry), l);
			customDialog.setPositiveButton(act.getString(com.garbenor.video.R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(finishactivity){
						act.finish();
					}
				}
			});
			customDialog.show();
		}
		
		/**
		 * A single OK button runs l; the dialog is shown but not returned.
		 */
		public static void showCustomTip(Activity act, int resId,DialogInterface.OnClickListener l){
			XDialog customDialog = new XDialog(act);
			customDialog.setMessage(resId);
			customDialog.setNegativeButton(act.getString(com.garbenor.video.R.string.ok), l);
			customDialog.show();
		}
		
		/**
		 * A titletId of 0 means no title. negativel goes to the positive button and negativel1 to
		 * the negative button. The dialog is returned unshown.
		 */
		public static XDialog createCustomTip(Activity act,int titletId, int resId,int negativetresId,int postitivetresId,DialogInterface.OnClickListener negativel,DialogInterface.OnClickListener negativel1){
			XDialog customDialog = new XDialog(act);
			if(titletId != 0){
				customDialog.setTitle(titletId);
			}
			customDialog.setMessage(resId);
			customDialog.setNegativeButton(act.getString(negativetresId), negativel1);
			customDialog.setPositiveButton(act.getString(postitivetresId), negativel);
			return customDialog;
		}

		public static XDialog createNetNotWork(final Activity context,boolean haveVideo){
			// The setup button (negative) opens system settings, and cancel (positive) gets a null
			// listener.
			XDialog customDialog = createCustomTip(context, 0,com.garbenor.video.R.string.login_network_noworking, com.garbenor.video.R.string.setup, com.garbenor.video.R.string.cancel,null,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					launchAndroidSettings(context);
				}
			}); 
			return customDialog;
		}
		
		public static void launchAndroidSettings(Activity context){
			context.startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
		
		public static XDialog createNetNotWork(Activity context){
			return createNetNotWork(context, false);
		}
	 
		/**
		 * A null view is ignored; disabled views are drawn at half opacity through ViewHelper so
		 * alpha also works on older APIs.
		 */
		public static void setViewEnable(View view,boolean enable){
	 	   if(view != null){
	 		   if(enable){
		 		   view.setEnabled(true);
		 		   ViewHelper.setAlpha(view, 1.0f);
	 		   }else{
		 		   view.setEnabled(false);
		 		   ViewHelper.setAlpha(view, 0.5f);
	 		   }
	 	   }
	    }
	    
	    /**
	     * Reads the package's signatures and parses the first one as an X.509 certificate. It
	     * hashes that certificate's encoded form with SHA-1 and formats the 20-byte digest as
	     * colon-separated hex. Each failure is printed and the method carries on; the result stays
	     * null when hashing or encoding fails.
	     */
	    public static String getCertificateSHA1Fingerprint(Context context) {
	        PackageManager pm = context.getPackageManager();
	        String packageName = context.getPackageName();
	        int flags = PackageManager.GET_SIGNATURES;
	        PackageInfo packageInfo = null;
	        try {
	            packageInfo = pm.getPackageInfo(packageName,flags);
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
	        Signature[] signatures = packageInfo.signatures;
	        byte[] cert = signatures[0].toByteArray();//use the first signing certificate
	        InputStream input = new ByteArrayInputStream(cert);
	        CertificateFactory cf = null;
	        try {
	            cf = CertificateFactory.getInstance("X509");
	        } catch (CertificateException e) {
	            e.printStackTrace();
	        }
	        X509Certificate c = null;
	        try {
	            c = (X509Certificate) cf.generateCertificate(input);
	        } catch (CertificateException e) {
	            e.printStackTrace();
	        }
	        String hexString = null;
	        try {
	            MessageDigest md = MessageDigest.getInstance("SHA1");
	            // The digest covers the whole encoded certificate, not only its key.
	            byte[] publicKey = md.digest(c.getEncoded());
	            hexString = byte2HexFormatted(publicKey);
	        } catch (NoSuchAlgorithmException e1) {
	            e1.printStackTrace();
	        } catch (CertificateEncodingException e) {
	            e.printStackTrace();
	        }
	        return hexString;
	    }

	    /**
	     * Writes two uppercase hex digits per byte, with a colon between bytes but none after the
	     * last, so 20 bytes give 59 characters.
	     */
	    private static String byte2HexFormatted(byte[] arr) {
	        StringBuilder str = new StringBuilder(arr.length * 2);
	        for (int i = 0; i < arr.length; i++) {
	            // toHexString sign-extends negative bytes, so -1 gives "ffffffff", and the last
	            // two digits, "FF", are kept. A small value such as 10 gives "a", which is padded
	            // to "0A".
	            String h = Integer.toHexString(arr[i]);
	            int l = h.length();
	            if (l == 1) h = "0" + h;
	            if (l > 2) h = h.substring(l - 2, l);
	            str.append(h.toUpperCase());
	            if (i < (arr.length - 1)) str.append(':');
	        }
	        return str.toString();
	    }
}
