/*
 * Holds process-wide static state for the gallery: which device variant is running and the
 * currently logged-in user. init stores the application and picks the device from two system
 * serial properties read by reflection, and isDevice compares against that choice. loginTask reads
 * account fields on a background thread through updateUserInfoFromSystem, builds a LoginInfo from
 * them as JSON, stores it in mLoginInfo and passes it to the listener. isLogin, getLoginInfo and
 * getUid read that shared field and logout clears it. init must run before loginTask, because the
 * background task queries with mApplication.
 */
package com.garbenor.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.utils.GalleryLog;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.utils.JsonParseUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class X1App {
	
	public enum Device{
		X1,
		X1C
	}
	
	public interface OnLoginListener{
		public void onLoginRun(LoginInfo l);
	}
	
	/**
	 * The map from updateUserInfoFromSystem stores the user id under "uid", the key named here,
	 * and its other keys match the public field names below.
	 */
	@JsonImplementation(idJsonKey="uid")
	public static class LoginInfo extends IDObject{

		private static final long serialVersionUID = 1L;

		public String user_name;
		public String com_name;
		public String com_id;
		public String code;
		public String account;
		public String pwd;
		public String pwdex;
		public String imid;

		public LoginInfo(String id) {
			super(id);
		}
	}
	
	public static final String Action_Logout = "com.garbenor.xdeamon.broadcast.logout_user";
	
	/**
	 * Stays X1C unless initDevice finds a non-empty serial, so a device reporting neither
	 * property, or code running before init, counts as X1C.
	 */
	private static Device M_DEVICE = Device.X1C;
	
	private static void initDevice(){
		String x1sn = getX1SN();
		String x1csn = getX1CSN();
		// gsm.serial is checked first, so when both properties are set the device is X1.
		if (!TextUtils.isEmpty(x1sn)) {
			M_DEVICE = Device.X1;
		} else if (!TextUtils.isEmpty(x1csn)) {
			M_DEVICE = Device.X1C;
		}
		GalleryLog.i("initDevice", "" + M_DEVICE);
	}
	
	
	public final static String AppSettings = 
			"content://com.garbenor.xdeamon.appsettings.AppSettingsContentProvider/appsettings";
	public static boolean ChinaRegion = true;
	
	/**
	 * Returns true only when the first settings row whose name matches "region" has the value
	 * "Overseas", compared case-sensitively; a null cursor, no rows or an exception all give
	 * false.
	 */
	public static boolean isRegionOverseas() {
		Uri settings = Uri.parse(AppSettings);

		String[] selectionArgs = new String[] { "region" };
		String[] projects = new String[] {"id", "name", "value" };
		Cursor cur = XApplication.getApplication().getContentResolver().query(settings, projects, "name like ?", selectionArgs, null);
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					// Index 2 is "value" in the projection above.
					String region = cur.getString(2);
					return "Overseas".equals(region);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}
		return false;
	}
	
	static XApplication mApplication;
	
	public static void init(XApplication applicaiton) {
		mApplication = applicaiton;
		initDevice();
	}
	
	static LoginInfo mLoginInfo;
	
	public static boolean isLogin(){
		return mLoginInfo != null;
	}
	
	/**
	 * The listener runs on the background thread. If no map comes back, mLoginInfo is left as it
	 * was, so the listener gets the earlier login or null, not a fresh result.
	 */
	public static void loginTask(final OnLoginListener l){
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				HashMap<String,String> map = updateUserInfoFromSystem(mApplication);
				if(map!=null){
					try {
						mLoginInfo = JsonParseUtils.buildObject(LoginInfo.class, new JSONObject(map));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(l!=null){
					l.onLoginRun(mLoginInfo);
				}
			}
		});
	}
	
	public static LoginInfo getLoginInfo(){
		return mLoginInfo;
	}
	
	public static void logout(){
		mLoginInfo = null;
	}
	
	/**
	 * The first query only has to return a non-null cursor for can_switch_account; its switch_on
	 * value is never read. Only the first account row is used, and the method returns null when
	 * that cursor is null, the uid is empty or null, or any step throws.
	 */
	public static HashMap<String,String> updateUserInfoFromSystem(Context context) {
		Uri settings = Uri.parse(AppSettings);
		
		ContentResolver resolver = context.getContentResolver();
		Cursor cur = resolver.query(
				settings, new String[] { "switch_on" },
				"name ='can_switch_account'", null, null);
		if (cur != null) {
			try {
				
				String com_name = "";
				String account = "";
				String pwd = "";
				String com_id = "";
				String uid = "";
				String pwdex = "";
				String code = "";
				String user_name = "";
				String imid = "";
				Uri xaccsetting = Uri.parse("content://com.garbenor.xdeamon.xaccount.XAccountContentProvider/xaccount");
				// The first cursor is closed here because the variable is reassigned; the finally
				// block only reaches the second cursor.
				cur.close();
				cur = resolver.query(xaccsetting,
						new String[] { "com_name", "account", "pwd", "com_id", "uid", "pwdex", "code", "name", "modules", "imid" }, null, null, null);
				// Indices follow the projection order, so imid is read at 9 and index 8 is
				// skipped.
				if (cur.moveToNext()) {
					com_name = cur.getString(0);
					account = cur.getString(1);
					pwd = cur.getString(2);
					com_id = cur.getString(3);
					uid = cur.getString(4);
					pwdex = cur.getString(5);
					code = cur.getString(6);
					user_name = cur.getString(7);
					imid = cur.getString(9);
				}
				// TextUtils.isEmpty treats null as empty, so an empty provider or a null uid
				// column yields null.
				if (!TextUtils.isEmpty(uid)) {
					HashMap<String,String> map = new HashMap<String, String>();
					map.put("uid", uid);
					map.put("user_name", user_name);
					map.put("com_id", com_id);
					map.put("code", code);
					map.put("com_name", com_name);
					map.put("account", account);
					map.put("pwd", pwd);
					map.put("pwdex", pwdex);
					map.put("imid", imid);
					return map;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}
		return null;
	}
	
	public static String getUid(){
		return mLoginInfo != null ? mLoginInfo.getId() : null;
	}
	
	/**
	 * Calls the hidden SystemProperties.get for gsm.serial, trims the result and keeps at most its
	 * first 10 characters; for example, " ABCDEFGHIJKL " becomes "ABCDEFGHIJ". Returns null when
	 * the value is empty or reflection fails.
	 */
	private static String getX1SN() {
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");// 获取SystemProperties
			Method declaredMethod = clazz.getDeclaredMethod("get", new Class<?>[] { String.class });// 获取get函数
			declaredMethod.setAccessible(true);
			String sn = (String) declaredMethod.invoke(null, new Object[] { "gsm.serial" });// 调用get函数
			if (!TextUtils.isEmpty(sn)) {
				sn = sn.trim();
				if (sn.length() >= 10) {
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
	 * Same steps as getX1SN, but through SystemProperties.getStable with the key stable.sys.msnno.
	 */
	private static String getX1CSN(){
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");// 获取SystemProperties
			Method declaredMethod = clazz.getDeclaredMethod("getStable", new Class<?>[] { String.class });// 获取getStable函数
			declaredMethod.setAccessible(true);
			String sn = (String) declaredMethod.invoke(null, new Object[] { "stable.sys.msnno" });// 调用getStable函数
			if (!TextUtils.isEmpty(sn)) {
				sn = sn.trim();
				if (sn.length() >= 10) {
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
	
	public static boolean isDevice(Device device) {
		return M_DEVICE.equals(device);
	}

}
