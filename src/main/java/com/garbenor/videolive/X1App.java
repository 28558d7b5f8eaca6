/*
 * Holds process-wide static state for the app: the device kind detected from system properties,
 * the signed-in account read from a content provider, and a Settings snapshot read from an
 * app-settings provider. init must run first so that initDevice fixes M_DEVICE, which isX1, isX1C,
 * isDevice and getSN then read. loginTask reads the account through updateUserInfoFromSystem,
 * builds a LoginInfo from it via JSON, then fills mSettings using getSettingValue and
 * getSettingBoolean before handing the result to the listener. getXzUrl derives a URL from that
 * snapshot, and logout clears only the login info.
 */
package com.garbenor.videolive;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.utils.JsonParseUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class X1App {

	/**
	 * Snapshot of server and storage settings, keyed by the signed-in user's id and filled only by
	 * loginTask; any field may be null when its provider row is missing or empty.
	 */
	public static class Settings extends IDObject{
		private static final long serialVersionUID = 1l;
		public String video_server_url;
		public String oss_bucket_name;
		public String oss_end_point;
		
		/**
		 * Holds the raw switch_on text of the xz_manual row; getXzUrl treats exactly "1" as on.
		 */
		public String xz_manual;
		public String xz_manual_url;
		public String xz_default_url;
		public Settings(String id) {
			super(id);
		}
	}
	
	public static final String Action_Logout = "com.garbenor.xdeamon.broadcast.logout_user";
	private static final String X1_URI = "content://com.garbenor.xdeamon.xaccount.XAccountContentProvider/xaccount";
	public static final String AppSettings = "content://com.garbenor.xdeamon.appsettings.AppSettingsContentProvider/appsettings";
	public static boolean ChinaRegion = true;
	
	static XApplication mApplication;
	static LoginInfo mLoginInfo;
	static Settings mSettings;
	/**
	 * Stays X1C until init calls initDevice, so device checks made before init report X1C.
	 */
	private static Device M_DEVICE = Device.X1C;
	
	public enum Device{
		UNKown,
		X1,
		X1C,
	}
	public interface OnLoginListener{
		public void onLoginRun(LoginInfo loginInfo);
	}
	/**
	 * The X1 serial wins: when both properties are set the device is X1, and it becomes UNKown
	 * only when neither is set.
	 */
	private static void initDevice() {
		String x1sn = getX1SN();
		String x1csn = getX1CSN();
		if(!TextUtils.isEmpty(x1sn)){
			M_DEVICE = Device.X1;
		}else if(!TextUtils.isEmpty(x1csn)){
			M_DEVICE = Device.X1C;
		}else{
			M_DEVICE = Device.UNKown;
		}
		XbLog.i("initDevice", ""+M_DEVICE);
	}
	/**
	 * Returns null for UNKown; otherwise re-reads the matching system property on each call rather
	 * than caching it.
	 */
	public static String getSN() {
		if(isX1()){
			return getX1SN();
		}else if(isX1C()){
			return getX1CSN();
		}
		return null;
	}
	/**
	 * Compares the value column (index 2 of the projection) of the first row whose name matches
	 * "region" with "Overseas", case-sensitively. A missing provider, no row or a read error all
	 * give false.
	 */
	public static boolean isRegionOverseas(){
		Uri noteUri = Uri.parse(AppSettings);
		String[] selectionArgs = {"region"};
		String[] projection = {
				"id",
				"name", 
				"value"};
		Cursor cursor = XApplication.getApplication()
				.getContentResolver()
				.query(noteUri, 
						projection, 
						"name like ?", 
						selectionArgs, 
						null);
		// The finally closes the cursor on the return path; the second close below covers a cursor
		// that came back with no rows.
		if ((cursor != null)
				&& (cursor.moveToFirst())) {
			try {
				return "Overseas".equals(cursor.getString(2));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if ((cursor != null)
						&& (!cursor.isClosed())) {
					cursor.close();
				}
			}
		}
		if ((cursor != null)
				&& (!cursor.isClosed())) {
			cursor.close();
		}
		return false;
	}
	
	public static boolean isDevice(Device device){
		return M_DEVICE.equals(device);
	}
	// 账号 ContentProvider 可用即视为自有设备
	public static boolean isXbDevice() {
		// Only whether the query returns a cursor matters: null gives false, any cursor gives true
		// even with no rows, and it is closed without being read.
		Uri noteUri = Uri.parse(X1_URI);
		Cursor cursor = XApplication.getApplication()
				.getContentResolver()
				.query(noteUri, 
						null, 
						null, 
						null, 
						null);
		boolean result = false;
		try {
			result = cursor != null;
		} finally {
			if ((cursor != null) && (!cursor.isClosed())) {
				cursor.close();
			}
		}
		return result;
	}
	
	public static boolean isX1() {
		return M_DEVICE.equals(Device.X1);
	}
	
	public static boolean isX1C() {
		return M_DEVICE.equals(Device.X1C);
	}

	/**
	 * Reads the gsm.serial system property by reflection on the hidden SystemProperties class,
	 * trims it and keeps at most the first 10 characters, e.g. " ABCDEFGHIJKL " becomes
	 * "ABCDEFGHIJ". An empty property or any reflection failure returns null.
	 */
	private static String getX1SN() {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getDeclaredMethod("get", String.class);
			get.setAccessible(true);
			String sn = (String) get.invoke(null, "gsm.serial");
			if (!TextUtils.isEmpty(sn)) {
				sn = sn.trim();
				if(sn.length() >= 10){
					sn = sn.substring(0, 10);
				}
				return sn;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Works like getX1SN but calls getStable with stable.sys.msnno; where getStable does not
	 * exist, NoSuchMethodException is caught and null returned, which initDevice reads as not X1C.
	 */
	private static String getX1CSN() {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getDeclaredMethod("getStable", String.class);
			get.setAccessible(true);
			String sn = (String) get.invoke(null, "stable.sys.msnno");
			if (!TextUtils.isEmpty(sn)) {
				sn = sn.trim();
				if(sn.length() >= 10){
					sn = sn.substring(0, 10);
				}
				return sn;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses the version text as a float, e.g. "2.5" gives 2.5f; a null version or text such as
	 * "2.5.1" throws inside Float.valueOf and is caught, leaving 0.
	 */
	public static float getSystemVerCode() {
		float ver = 0;
		try {
			ver = Float.valueOf(getSystemVersion());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ver;
	}
	
	/**
	 * Takes ver from the first row of the current-version URI; returns null when the provider is
	 * unavailable or has no row.
	 */
	public static String getSystemVersion() {
		String Ver = null;
		Uri noteUri = Uri
				.parse("content://com.garbenor.xdeamon.update.SystemUpdateContentProvider/softwareupdate/current");
		Cursor cursor = XApplication.getApplication()
				.getContentResolver()
				.query(noteUri, 
						new String[] {
						"ver"}, 
						null, 
						null, 
						null);
		try {
			if (cursor != null && cursor.moveToNext()) {
				Ver = cursor.getString(0);
			}
		} finally {
			if ((cursor != null) && (!cursor.isClosed())) {
				cursor.close();
			}
		}
		return Ver;
	}

	/**
	 * Returns def when the row is missing, its value is empty, or it reads "null" in any letter
	 * case, e.g. "NULL". Any exception during the lookup also yields def.
	 */
	public static String getSettingValue(String name, String def) {
		Cursor cursor = null;
		try {
			// String.valueOf 保持 null 名称按 "null" 查询
			cursor = XApplication.getApplication().getContentResolver()
					.query(Uri.parse(X1App.AppSettings), new String[] { "value" }, "name = ?",
							new String[] { String.valueOf(name) }, null);
			String value = null;
			if (cursor.moveToNext()) {
				value = cursor.getString(0);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (TextUtils.isEmpty(value) || "null".equals(value.toLowerCase())) {
				return def;
			}
			return value;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The isClosed check keeps this from closing the cursor a second time after the close
			// inside the try.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return def;
	}

	/**
	 * Returns the raw switch_on text of the named row, or null when the provider or row is
	 * missing; callers compare the text themselves.
	 */
	public static String getSettingBoolean(String name) {
		Cursor cursor = XApplication.getApplication().getContentResolver()
				.query(Uri.parse(AppSettings), new String[] { "switch_on" }, "name = ?",
						new String[] { String.valueOf(name) }, null);
		String value = null;
		if (cursor != null && cursor.moveToNext()) {
			value = cursor.getString(0);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return value;
	}

	/**
	 * Must run before loginTask, which passes mApplication to updateUserInfoFromSystem.
	 */
	public static void init(XApplication application) {
		mApplication = application;
		initDevice();
	}
	
	public static boolean isLogin(){
		return mLoginInfo != null;
	}
	
	/**
	 * Work is handed to XApplication.runOnBackground. The listener receives null when no account
	 * uid is found or parsing throws, and mSettings is rebuilt only when a LoginInfo is built.
	 */
	public static void loginTask(final OnLoginListener listener){
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> attrs = updateUserInfoFromSystem(mApplication);
				LoginInfo loginInfo = null;
				if(attrs != null){
					try {
						// LoginInfo is annotated with uid as its id key, matching the uid entry of
						// the map; the other map keys share the names of LoginInfo's fields.
						loginInfo = JsonParseUtils.buildObject(LoginInfo.class, new JSONObject(attrs));
						if(loginInfo != null){
							// The new snapshot replaces any earlier one; a later lookup that
							// builds no LoginInfo leaves the previous mSettings in place.
							mSettings = new Settings(loginInfo.getId());
							mSettings.video_server_url = getSettingValue("video_server_url",null);
							mSettings.oss_bucket_name = getSettingValue("oss_bucket_name",null);
							mSettings.oss_end_point = getSettingValue("oss_end_point",null);
							mSettings.xz_manual  = getSettingBoolean("xz_manual");
							mSettings.xz_manual_url  = getSettingValue("xz_manual_url",null);
							mSettings.xz_default_url  = getSettingValue("xz_default_url",null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(listener != null){
					mLoginInfo = loginInfo;
					listener.onLoginRun(loginInfo);
				}
			}
		});
	}
	
	public static LoginInfo getLoginInfo(){
		return mLoginInfo;
	}
	public static Settings getSettings(){
		return mSettings;
	}
	/**
	 * Null whenever no LoginInfo is held, e.g. after logout.
	 */
	public static String getUid(){
		return mLoginInfo != null?mLoginInfo.getId():null;
	}
	/**
	 * mSettings is left as is, so getSettings and getXzUrl keep returning the last snapshot.
	 */
	public static void logout(){
		mLoginInfo = null;
	}
	
	/**
	 * Returns null unless the app-settings provider answers and the account provider yields a
	 * first row with a non-empty uid. On success each map value is the raw column text, and the
	 * name column is stored under the key user_name.
	 */
	public static HashMap<String, String> updateUserInfoFromSystem(Context ct) {
		HashMap<String, String> vdown_map = null;
		String uid = "";
		String user_name = "";
		String com_id = "";
		String code = "";
		String com_name = "";
		String account = "";
		String pwd = "";
		String imid = "";
		String pwdex = "";
		
		ContentResolver cr = ct.getContentResolver();
		Cursor cursor = cr.query(Uri.parse(AppSettings), new String[] { "switch_on" }, "name ='can_switch_account'", null,
				null);
		if(cursor != null){
			// 该查询只用于判断 provider 是否可用
			cursor.close();
			try {
				cursor = cr.query(Uri.parse(X1_URI), new String[] {
						"com_name",
						"account",
						"pwd",
						"com_id",
						"uid",
						"pwdex",
						"code",
						"name",
						"modules",
						"imid", }, null,
						null, null);
				// Only the first account row is used, and columns are read by their position in
				// the projection, so reordering the projection means changing these indices.
				if (cursor.moveToNext()) {
					com_name = cursor.getString(0);
					account = cursor.getString(1);
					pwd = cursor.getString(2);
					com_id = cursor.getString(3);
					uid = cursor.getString(4);
					pwdex = cursor.getString(5);
					code = cursor.getString(6);
					user_name = cursor.getString(7);
					imid = cursor.getString(9);
				}

				// An empty uid is taken as no signed-in account, so the map stays null.
				if (!TextUtils.isEmpty(uid)) {
					vdown_map = new HashMap<String, String>();
					vdown_map.put("uid", uid);
					vdown_map.put("user_name", user_name);
					vdown_map.put("com_id", com_id);
					vdown_map.put("code", code);
					vdown_map.put("com_name", com_name);
					vdown_map.put("account", account);
					vdown_map.put("pwd", pwd);
					vdown_map.put("pwdex", pwdex);
					vdown_map.put("imid", imid);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return vdown_map;
	}
	@JsonImplementation(idJsonKey = "uid")
	public static class LoginInfo extends IDObject{
		private static final long serialVersionUID = 1l;
		public String user_name;
		public String com_id;
		public String com_name;
		public String account;
		public String pwd;
		public String pwdex;
		public String imid;
		public String code;
		public LoginInfo(String id) {
			super(id);
		}
	}

	/**
	 * Uses the manual URL when xz_manual is exactly "1", otherwise the default. A non-empty URL
	 * that does not already contain "xz" gets "/xz" appended, e.g. "base" becomes "base/xz", while
	 * "base/xz/api" stays as it is. Returns null until loginTask has built settings.
	 */
	public static String getXzUrl() {
		String url  = null;
		if(mSettings != null){
			if("1".equals(mSettings.xz_manual)){
				url = mSettings.xz_manual_url;
			}else{
				url = mSettings.xz_default_url;
			}
			if(!TextUtils.isEmpty(url) && !url.contains("xz")){
				url += "/xz";
			}
		}
		return url;
	}
}
