/*
 * Installs secondary dex files while the application attaches. If the APK's secondary dex digests
 * differ from those stored for the current version name, it first launches LoadDexActivity and
 * polls until they match or a timeout passes. needWait and installFinish both walk the manifest
 * entries assets/classes2.dex, classes3.dex and so on, comparing or storing each SHA1-Digest, so
 * these stored values are the handshake between the waiting attach call and LoadDexActivity.
 * attachBaseContext must set sApplication before the other helpers run, because getPackageInfo
 * reads it.
 */
package com.garbenor.core.multidex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.library.R;

import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class XMultiDex {
	
	/**
	 * Lets the app supply its own loading screen and react just before that screen is started.
	 */
	public static interface XMultiDexListener{
		void onLoadDexActivityCreated(Activity activity);
		void onLoadDexActivityLaunched();
	}
	
	static Application sApplication;
	static XMultiDexListener sListener;
	
	public static void setXMultiDexListner(XMultiDexListener listener){
		sListener = listener;
	}
	
	public static void attachBaseContext(Application context,Context base_context){
		// Does nothing at all unless this string resource equals "1".
		if("1".equals(context.getString(R.string.use_multi_dex))){
			sApplication = context;
			long time = System.currentTimeMillis();
			// Processes whose names contain one of these suffixes return before both the wait and
			// MultiDex.install.
			if(quickStart()){
				return;
			}
			if(needWait(base_context)){
				waitForDexopt(base_context);
			}
			MultiDex.install(context);
			System.out.println("attach Elapsed:"+(System.currentTimeMillis() - time));
		}
	}
	
	private static boolean quickStart(){
		boolean quick = false;
		String process_name = XApplication.getCurProcessName(sApplication);
		if(!TextUtils.isEmpty(process_name)){
			if(process_name.contains(":loaddex") || process_name.contains(":locate") ||
					process_name.contains(":bdservice_v1")){
				quick = true;
			}
		}
		if(quick){
			System.out.println("loadDex:process-"+process_name+" quick start");
		}
		return quick;
	}
	
	/**
	 * Returns true at the first secondary dex whose manifest digest differs from its stored value,
	 * so a dex with no stored digest also counts as a mismatch. Numbering starts at 2 and stops at
	 * the first missing index. If the manifest cannot be read, the exception is printed and false
	 * is returned, so no wait happens.
	 */
	private static boolean needWait(Context base_context) {
		// app版本变化时，需要重新校验
		SharedPreferences sp = base_context.getSharedPreferences(
				getPackageInfo().versionName,
				getSharedPreferencesMode());
		
		// sourceDir is the APK path, and its manifest carries a SHA1-Digest attribute for each
		// entry.
		String source_dir = base_context.getApplicationInfo().sourceDir;
		JarFile jar = null;
		try {
			jar = new JarFile(source_dir);
			Manifest mf = jar.getManifest();
			Map<String, Attributes> map = mf.getEntries();

			int dex_number = 2;
			Attributes a = map.get("assets/classes"+dex_number+".dex");
			while (a != null) {
				String dex_sha1_digest = a.getValue("SHA1-Digest");
				System.out.println("loadDex:dex"+dex_number+"-sha1:"+dex_sha1_digest);
				if(!TextUtils.equals(dex_sha1_digest, sp.getString(getDexSharedPreferenceKey(dex_number), ""))){
					return true;
				}
				a = map.get("assets/classes"+(++dex_number)+".dex");
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			closeJar(jar);
		}

		return false;
	}
	
	@SuppressLint("InlinedApi")
	private static int getSharedPreferencesMode(){
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB?Context.MODE_MULTI_PROCESS:Context.MODE_MULTI_PROCESS;
	}
	
	/**
	 * Falls back to an empty PackageInfo if the lookup fails, so versionName is then null.
	 */
	private static PackageInfo getPackageInfo(){
		PackageManager pm = sApplication.getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(sApplication.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			info = new PackageInfo();
		}
		return info;
	}

	/**
	 * Every digest is queued on one editor and written by a single synchronous commit, so a later
	 * needWait call reads the whole set.
	 */
	public static void installFinish(Context base_context){
		SharedPreferences sp = base_context.getSharedPreferences(
				getPackageInfo().versionName,
				getSharedPreferencesMode());
		
		String source_dir = base_context.getApplicationInfo().sourceDir;
		JarFile jar = null;
		try {
			jar = new JarFile(source_dir);
			Manifest mf = jar.getManifest();
			Map<String, Attributes> map = mf.getEntries();

			int dex_number = 2;
			Attributes a = map.get("assets/classes"+dex_number+".dex");
			
			SharedPreferences.Editor editor = sp.edit();
			while (a != null) {
				String dex_sha1_digest = a.getValue("SHA1-Digest");
				editor.putString(getDexSharedPreferenceKey(dex_number),
						dex_sha1_digest);

				a = map.get("assets/classes"+(++dex_number)+".dex");
			}
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeJar(jar);
		}
	}

	private static void closeJar(JarFile jar) {
		if (jar != null) {
			try {
				jar.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * For example, 3 gives "dex3-SHA1-Digest".
	 */
	private static String getDexSharedPreferenceKey(int dex_number) {
		return "dex" + dex_number + "-SHA1-Digest";
	}


	/**
	 * Blocks the calling thread and re-checks the digests every 200 ms, with a limit of 20 s below
	 * Honeycomb MR1 and 10 s otherwise. On timeout it simply returns, and attachBaseContext goes
	 * on to MultiDex.install anyway.
	 */
	private static void waitForDexopt(Context base_context) {
		
		if(sListener!=null){
			sListener.onLoadDexActivityLaunched();
		}

		Intent intent = new Intent(sApplication, LoadDexActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		base_context.startActivity(intent);

		long startWait = System.currentTimeMillis();
		long waitTime = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1
				? (20 * 1000) : (10 * 1000);

		while (needWait(base_context)) {
			try {
				long nowWait = System.currentTimeMillis() - startWait;
				System.out.println("loadDex:wait ms:"+nowWait);
				if (nowWait >= waitTime) {
					return;
				}
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
				
			}
		}
	}
	
	
}
