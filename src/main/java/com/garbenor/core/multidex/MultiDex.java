package com.garbenor.core.multidex;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import dalvik.system.BaseDexClassLoader;

/**
 * Loads the secondary dex files the app ships in its assets (assets/classes2.dex, classes3.dex
 * ... up to the first missing number): each is copied to the app's code cache and added to the
 * app class loader's dex path.
 */
public class MultiDex {
	
	private static final String TAG = "MultiDex";
	
	private static boolean sInstalled;
	
	/**
	 * Does nothing (but log) when there is no secondary dex in assets or the class loader is not a
	 * dex class loader. A failure to copy or add a dex is thrown as a RuntimeException.
	 */
	public static synchronized void install(Context context) {
		if (sInstalled) {
			return;
		}
		try {
			File dexDir = new File(context.getApplicationInfo().dataDir, "code_cache/secondary-dexes");
			List<File> dexFiles = extractDexFiles(context.getAssets(), dexDir);
			if (dexFiles.isEmpty()) {
				Log.i(TAG, "no secondary dex in assets");
				return;
			}
			ClassLoader loader = context.getClassLoader();
			if (!(loader instanceof BaseDexClassLoader)) {
				Log.i(TAG, "class loader " + loader + " is not a BaseDexClassLoader, nothing installed");
				return;
			}
			Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
			pathListField.setAccessible(true);
			Object pathList = pathListField.get(loader);
			Method addDexPath = pathList.getClass().getDeclaredMethod("addDexPath", String.class, File.class);
			addDexPath.setAccessible(true);
			for (File dex : dexFiles) {
				addDexPath.invoke(pathList, dex.getAbsolutePath(), dexDir);
				Log.i(TAG, "installed " + dex.getName());
			}
			sInstalled = true;
		} catch (Exception e) {
			Log.e(TAG, "MultiDex installation failure", e);
			throw new RuntimeException("MultiDex installation failed (" + e.getMessage() + ")", e);
		}
	}
	
	/**
	 * Copies assets/classesN.dex from N = 2 upward into dir. Each copy goes to a temporary file
	 * that is then renamed, so another process never reads a half-written dex.
	 */
	private static List<File> extractDexFiles(AssetManager assets, File dir) throws IOException {
		List<File> files = new ArrayList<File>();
		for (int n = 2;; n++) {
			String name = "classes" + n + ".dex";
			InputStream is;
			try {
				is = assets.open(name);
			} catch (FileNotFoundException e) {
				break;
			}
			try {
				if (!dir.exists() && !dir.mkdirs()) {
					throw new IOException("cannot create " + dir);
				}
				File tmp = File.createTempFile(name, ".tmp", dir);
				OutputStream os = new FileOutputStream(tmp);
				try {
					byte[] buffer = new byte[16 * 1024];
					int read;
					while ((read = is.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
				} finally {
					os.close();
				}
				File dex = new File(dir, name);
				if (!tmp.renameTo(dex)) {
					tmp.delete();
					throw new IOException("cannot rename " + tmp + " to " + dex);
				}
				files.add(dex);
			} finally {
				is.close();
			}
		}
		return files;
	}
}
