/*
 * Resolves the storage paths the gallery uses. The execute-law folder comes from the "filepath"
 * field of a JSON configuration file when one exists, and otherwise from a Camera folder under the
 * app's data path. In both cases the current user's folder from UserManager is appended. The
 * configuration text and the app label are cached in static fields after their first successful
 * read.
 */
package com.garbenor.gallery;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.android.gallery.R;
import com.garbenor.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFile {

	/**
	 * Both paths are computed once, when the class is first loaded.
	 */
	public static final String DCIM_FilePath = Environment.getExternalStorageDirectory()
			.toString() + "/DCIM";

	public static final String Picture_FilePath = Environment
			.getExternalStorageDirectory().toString() + "/Pictures";

	/**
	 * Set only by readConfig when the file has content, so while it is null or empty every
	 * getExecuteLawFile call reads the file again.
	 */
	private static String configStr = null;
	protected static String AppName = null;
	protected static String AppPackageName = "com.garbenor.waiqing_videolive";
	
    public static String getAppNameByPackageName(Context ctx,
			String packageName) {
		PackageManager pm = ctx.getPackageManager();
		String name = null;
		try {
			// Looks up the label of the given package; if that package is not installed, the app's
			// own law_app_name string is returned instead.
			ApplicationInfo info = pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			name = pm.getApplicationLabel(info).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			name = ctx.getString(R.string.law_app_name);
		}
		return name;
	}
    
    public static String getConfigStr() {
        return configStr;
    }

	public static String getSubFileName(String str, int index) {
		// index counts segments from the end, starting at 1. "/a/b/c.jpg" splits into "", "a",
		// "b", "c.jpg", so 1 gives "c.jpg", 2 gives "b" and 4 gives the empty leading segment; a
		// larger index gives null.
		String[] splits = str.split("/");
		String filename = null;
		if (splits != null && index <= splits.length) {
			filename = splits[splits.length - index];
		}
		return filename;
	}

	protected static String getSystemFolderCachePath(Context context) {
		return context.getFilesDir().toString();
	}

	

	public static String appendFile(String path,String append){
		// An empty or null part leaves the path unchanged; "/x" with "u1" gives "/x/u1".
		if(TextUtils.isEmpty(append)){
			return path;
		}else{
			return path+"/"+append;
		}
	}
	
	/** 
     * 返回配置文件中的路径，没有配置时返回默认路径
     */
    public static String getExecuteLawFile(Context context) {
    	if(TextUtils.isEmpty(configStr)){
    		readConfig(context);
    	}
    	if(!TextUtils.isEmpty(configStr)){
    		try {
    			JSONObject json = new JSONObject(configStr);
				String filePath = json.getString("filepath");
				// One trailing slash is trimmed so the join has no double slash: "/sdcard/law/"
				// with user folder "u1" gives "/sdcard/law/u1".
				if(!TextUtils.isEmpty(filePath) && filePath.endsWith("/")){
				    filePath = filePath.substring(0,filePath.length()-1);
				}
				return appendFile(filePath, UserManager.getInstance().getUserFolder());
			} catch (JSONException e) {
				e.printStackTrace();
			}	
    	}
    	return appendFile(getAppCameraParentPath(context), UserManager.getInstance().getUserFolder());
    }

    public static String getLawAppName(Context context){
    	// Cached after the first call, whatever context later callers pass.
    	if(AppName == null){
    		AppName = getAppNameByPackageName(context, AppPackageName);
    	}
    	return AppName;
    }
    
	/**
	 * External storage when mounted, else the internal files dir, e.g.
	 * ".../xbcx/data/com.garbenor.waiqing_videolive/Camera/<label>".
	 */
	public static String getAppCameraParentPath(Context context) {
		String cachePath = SystemUtils.isExternalStorageMounted() ? getExternalFolderCachePath(context) :
				getSystemFolderCachePath(context);
		return cachePath + "/Camera/" + getLawAppName(context);
	}

	protected static String getExternalFolderCachePath(Context context) {
		return Environment.getExternalStorageDirectory().getPath() + "/xbcx/data/" + AppPackageName;
	}
    
	public static String getAppConfigurationPath(Context context) {
        // Same external-or-internal choice as getAppCameraParentPath, so both roots switch
        // together when storage is unmounted.
        String root = SystemUtils.isExternalStorageMounted() ? 
                Environment.getExternalStorageDirectory().getPath() : getSystemFolderCachePath(context);
        return root + "/xbcx/configuration/mediapath";
    }

    /**
     * 读取配置文件内容，读到时同时保存到 configStr
     */
    public static String readConfig(Context context) {
        InputStreamReader inputReader  = null;
        BufferedReader bufReader = null; 
        FileInputStream fis = null;
        String result = null;
        try {
            String filename = getAppConfigurationPath(context);
            // 打开文件
            File configFile = new File(filename);
            if (!configFile.exists()){
                return null;
            }
            fis = new FileInputStream(configFile);
            // 打开文件输入流
            inputReader = new InputStreamReader(fis);
            bufReader = new BufferedReader(inputReader); //  读取
			StringBuffer buffer = new StringBuffer();
			String line = null;
			// Lines are joined without their line breaks before being stored.
			while ((line = bufReader.readLine()) != null) {
				buffer.append(line);
			}
			// An empty file returns null and leaves configStr unchanged.
			if(!TextUtils.isEmpty(buffer)){
			    configStr = result = buffer.toString();
        	}
        	return result;
        } catch (Exception e) {   
            e.printStackTrace();
        } finally {
			try {
				if(inputReader!=null){
					inputReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
            try {
            	if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(bufReader!=null){
					bufReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return null;
    }
}
