/*
 * Static helpers for media files and app identity. It writes a Bitmap as a PNG under the DCIM
 * folder and registers it in the MediaStore images table, adds or deletes video rows in
 * MediaStore, dims and disables views, and builds a colon-separated hex SHA-1 of the app's first
 * signing certificate. saveImageToGallery writes and closes the file before calling
 * insertImageToMediaStore, which reads the file's length and passes it to addImage. The class
 * keeps no state beyond the two constants computed at class load.
 */
package com.garbenor.waiqing.vedioback;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.view.View;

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

public class VedioLiveUtil {

	/**
	 * Computed once, when the class loads, from the external storage root. Every saved image goes
	 * directly into this folder.
	 */
	public static final String DCIM_FilePath = Environment.getExternalStorageDirectory()
            .toString() + "/DCIM";

	/**
	 * Gates setImageSize, so width and height columns are written only on API 16 and above.
	 */
	public static final boolean HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT = Build.VERSION.SDK_INT >= 16;

	/**
     * 保存图片到SD卡相册目录
     * 
     * @param bitmap
     * @return the path of saved picture
     */
    public static String saveImageToGallery(Context context, Bitmap bitmap) {
        // The file name is the current time in milliseconds plus ".png", for example
        // "<millis>.png". mkdirs creates DCIM if it is missing, and its result is ignored.
        File file = new File(DCIM_FilePath + "/" + System.currentTimeMillis() + ".png");
        file.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // The stream is closed before the MediaStore insert so that imageFile.length() counts
            // every written byte.
            fos.close();
            // Registers the image with orientation 0.
            insertImageToMediaStore(context, file, 0);
        } catch (Exception e) {
            e.printStackTrace();
            // Any I/O or compress failure returns null instead of a path, so callers must check
            // for null. A failed MediaStore insert does not reach this catch, because addImage
            // swallows it.
            return null;
        }
        return file.getAbsolutePath();
    }
    public static void insertImageToMediaStore(Context context,
            File imageFile,
            int orientation) {
      // The title is the file name with its extension. The file length is cast to int for the size
      // column.
      addImage(context.getContentResolver(), imageFile.getName(),
              System.currentTimeMillis(),
              orientation,
              (int) imageFile.length(), imageFile.getAbsolutePath());
    }

    private static void setImageSize(ContentValues values, int width, int height) {
        // The two fields are available since ICS but got published in JB
        if (HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT) {
          values.put(MediaColumns.WIDTH, width);
          values.put(MediaColumns.HEIGHT, height);
        }
    }

    public static Uri addImage(ContentResolver cr, String title, long dateTaken,
            int orientation, int jpegLength, String path) {
        ContentValues values = new ContentValues(9);
        values.put(ImageColumns.TITLE, title);
        // The MIME type comes from the path's extension, checked without regard to case. "a.PNG"
        // gives image/png with the display name equal to the title. Any other extension is treated
        // as JPEG, and ".jpg" is appended to the display name, so "shot" becomes "shot.jpg".
        boolean isPng = path.toLowerCase().endsWith(".png");
        values.put(ImageColumns.DISPLAY_NAME, isPng ? title : title + ".jpg");
        values.put(ImageColumns.DATE_TAKEN, dateTaken);
        values.put(ImageColumns.MIME_TYPE, isPng ? "image/png" : "image/jpeg");
        values.put(ImageColumns.ORIENTATION, orientation);
        values.put(ImageColumns.DATA, path);
        values.put(ImageColumns.SIZE, jpegLength);

        Uri uri = null;
        try {
        	// On any Throwable the row is not added and the method returns null.
        	uri = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Throwable th)  {
            // This can happen when the external volume is already mounted, but
        	// MediaScanner has not notify MediaProvider to add that volume.
        	// The picture is still safe and MediaScanner will find it and
        	// insert it into MediaProvider. The only problem is that the user
            // cannot click the thumbnail to review the picture.
        }
        return uri;
    }
    
    /**
     * 发送广播，通知图库更新
     * 
     * @param context
     * @param file
     */
    public static void sendBroadcastScan(Context context, File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + file.getAbsolutePath())));
    }
    
    /**
     * 增加视频到系统媒体数据库
     * 
     * @param context
     * @param recordFile
     */
    public static void insertVideoToMediaStore(Context context, File recordFile) {
        ContentResolver resolver = context.getContentResolver();
        long currentTimeMillis = System.currentTimeMillis();

        // One timestamp feeds every date column, so the row's dates all agree.
        ContentValues videoContentValues = getVideoContentValues(context, recordFile, currentTimeMillis);

        // The returned row URI is discarded. Unlike addImage, an insert failure here propagates to
        // the caller.
        resolver.insert(Video.Media.EXTERNAL_CONTENT_URI, videoContentValues);
    }
    /**
     * 从系统媒体数据库删除视频
     * 
     * @param context
     * @param data
     */
    public static void deleteVideoToMiastore(Context context, String data) {
        ContentResolver resolver = context.getContentResolver();
        // The path is matched exactly, so only the row for that file is removed. The count removed
        // is logged.
        int del = resolver.delete(Video.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[] { data });
        VedioLiveDebugLog.write("deleteVideoToMiastore :" + del+" path:"+data);
    }

    
    /**
     * 获取视频信息。
     * 
     * @param recordFile
     * @param currentTimeMillis
     * @return
     */
    private static ContentValues getVideoContentValues(Context context, File recordFile, long currentTimeMillis) {
        ContentValues videoContentValues = new ContentValues();
        videoContentValues.put(Video.Media.TITLE, recordFile.getName());
        videoContentValues.put(Video.Media.DISPLAY_NAME, recordFile.getName());
        // The MIME type is fixed as video/avc whatever the file's extension.
        videoContentValues.put(Video.Media.MIME_TYPE, "video/avc");// 视频类型
        // DATE_TAKEN is stored in milliseconds, while the next two columns take seconds, hence the
        // division by 1000.
        videoContentValues.put(Video.Media.DATE_TAKEN, currentTimeMillis);
        videoContentValues.put(Video.Media.DATE_MODIFIED, currentTimeMillis / 1000);
        // Audio.Media.DATE_ADDED comes from the shared MediaColumns set, so it names the same
        // column as the video table's date-added field.
        videoContentValues.put(Audio.Media.DATE_ADDED, currentTimeMillis / 1000);
        videoContentValues.put(Video.Media.DATA, recordFile.getAbsolutePath());
        videoContentValues.put(Video.Media.SIZE, recordFile.length());
        return videoContentValues;
    }
    public static void setViewEnable(View view,boolean enable){
    	// A null view is ignored. Enabled views get full opacity and disabled ones get half, set
    	// through the nineoldandroids helper.
    	if(view != null){
	    	if(enable){
	    		view.setEnabled(true);
	    		com.nineoldandroids.view.ViewHelper.setAlpha(view, 1f);
	    	}else{
	    		view.setEnabled(false);
	    		com.nineoldandroids.view.ViewHelper.setAlpha(view, 0.5f);
	    	}
    	}
    }
    
    public static String getCertificateSHA1Fingerprint(Context context) {  
        //获取包管理器  
        PackageManager pm = context.getPackageManager();  
          
        //获取当前要获取 SHA1 值的包名，也可以用其他的包名，但需要注意，  
        //在用其他包名的前提是，此方法传递的参数 Context 应该是对应包的上下文。   
        String packageName = context.getPackageName();  
          
        //返回包括在包中的签名信息  
        int flags = PackageManager.GET_SIGNATURES;  
      
        PackageInfo packageInfo = null;  
          
        try {  
            //获得包的所有内容信息类  
            packageInfo = pm.getPackageInfo(packageName, flags);  
        } catch (NameNotFoundException e) {  
            e.printStackTrace();  
        }  
          
        //签名信息  
        Signature[] signatures = packageInfo.signatures;  
        // Only the first signature is fingerprinted, even if the package has more than one.
        byte[] cert = signatures[0].toByteArray();  
          
        //将签名转换为字节数组流  
        InputStream input = new ByteArrayInputStream(cert);  
        //证书工厂类  
        CertificateFactory cf = null;  
        try {  
            // Certificate type "X509", used to parse the raw signature bytes as a certificate.
            cf = CertificateFactory.getInstance("X509");  
        } catch (CertificateException e) {  
            e.printStackTrace();  
        }  
        //X509 证书，X.509 是一种非常通用的证书格式  
        X509Certificate c = null;  
        try {  
            c = (X509Certificate) cf.generateCertificate(input);  
        } catch (CertificateException e) {  
            e.printStackTrace();  
        }  
          
        String hexString = null;   
        try {  
            //摘要算法的类，这里使用 SHA1  
            MessageDigest md = MessageDigest.getInstance("SHA1");  
              
            //证书编码的 SHA1 摘要  
            byte[] publicKey = md.digest(c.getEncoded());  
              
            //字节到十六进制的格式转换  
            hexString = byte2HexFormatted(publicKey);  
              
        } catch (NoSuchAlgorithmException e1) {  
            e1.printStackTrace();  
        } catch (CertificateEncodingException e) {  
            e.printStackTrace();  
        }  
          
        // Stays null if the digest algorithm is missing or the certificate cannot be encoded.
        return hexString;  
    }  
      
    // 这里是将获取到得编码进行16进制转换  
    private static String byte2HexFormatted(byte[] arr) {  
        // The capacity is only a hint. Each byte actually takes two hex digits plus a separator.
        StringBuilder str = new StringBuilder(arr.length * 2);  
        for (int i = 0; i < arr.length; i++) {  
            // A negative byte sign-extends: -1 gives "ffffffff", so only the last two characters
            // are kept. A byte of 10 gives "a", which is padded to "0a". For example, {10, -1}
            // becomes "0A:FF".
            String h = Integer.toHexString(arr[i]);  
            int l = h.length();  
            if (l == 1)  
                h = "0" + h;  
            if (l > 2)  
                h = h.substring(l - 2, l);  
            str.append(h.toUpperCase());  
            if (i < (arr.length - 1))  
                str.append(':');  
        }  
        return str.toString();  
    } 
}
