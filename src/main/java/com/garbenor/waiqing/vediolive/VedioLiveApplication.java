package com.garbenor.waiqing.vediolive;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.camera.CameraAppManager;
import com.garbenor.camera.CameraBasePlugin;
import com.garbenor.camera.settings.XCameraSettings;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.exaliyun.AliyunKey;
import com.garbenor.gallery.UserManager;
import com.garbenor.im.IMManager;
import com.garbenor.videolive.GestureDetectorActivityPlugin;
import com.garbenor.videolive.UMStatisticsManager;
import com.garbenor.videolive.X1App;
import com.garbenor.videolive.video.VideoAppManager;
import com.garbenor.videolive.video.VideoBackPlugin;
import com.garbenor.waiqing.exaliyun.AliyunUploadRunner;
import com.garbenor.waiqing.vediolive.http.HttpCommonParams;
import com.garbenor.waiqing.vediolive.http.LoginRunner;
import com.garbenor.waiqing.vediolive.http.PostFileRunner;
import com.garbenor.waiqing.vediolive.http.URLUtils;
import com.garbenor.waiqing.vediolive.http.VideoHttpPlugin;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Application of the video-live app: sets up the device info, the HTTP runners and managers, and
 * keeps the signed-in user and the company's server data (in SharedPreferences, so a stored user
 * stays signed in across starts). The app itself (VApplication) gives the live-push engine
 * through the abstract hooks.
 */
public abstract class VedioLiveApplication extends XApplication implements X1App.OnLoginListener {

	public static final int Logined = EventCode.generateEventCode();

	public enum Version {
		Normal,
		/** No address text on the watermark, no record tip. */
		XJ,
	}

	public static Version mVersion = Version.Normal;

	public static boolean ChinaRegion = true;
	/** The device has the system account (own hardware): login goes through the system. */
	public static boolean mIsX1Phone;
	/** On such a device the system allows switching the account. */
	public static boolean mIsCanChange;
	/** The login screen asks for the company name. */
	public static boolean mLoginCompany;
	public static UserInfo mUserInfo;

	/** Uploads go to the object store (AliyunUploadRunner) instead of the backend (PostFileRunner). */
	protected boolean useAliyun;

	private static final String PREFS_USER = "vediolive_user";
	private static final String KEY_USER = "user";
	private static final String KEY_COMPANY_NAME = "company_name";
	private static final String KEY_COMPANY_ID = "company_id";
	private static final String KEY_APPURL = "appurl";
	private static final String KEY_OSS_BUCKET = "oss_bucket";
	private static final String KEY_OSS_HOST = "oss_host";
	private static final String KEY_IM_IP = "im_ip";
	private static final String KEY_IM_PORT = "im_port";
	private static final String KEY_MODULES = "modules";

	private static final String MODULE_VIDEO_BACK = "video_back";

	public static VedioLiveApplication getApplication() {
		return (VedioLiveApplication) XApplication.getApplication();
	}

	@Override
	public void onCreate() {
		X1App.init(this);
		ChinaRegion = !X1App.isRegionOverseas();
		mIsX1Phone = X1App.isXbDevice();
		if (mIsX1Phone) {
			mIsCanChange = "1".equals(X1App.getSettingBoolean("can_switch_account"));
		}

		AndroidEventManager.getInstance().registerEventRunner(URLUtils.Login, new LoginRunner());
		AndroidEventManager.getInstance().registerEventRunner(EventCode.HTTP_PostFile,
				useAliyun ? new AliyunUploadRunner() : new PostFileRunner());

		addManager(new HttpCommonParams());
		addManager(new VideoHttpPlugin());
		addManager(new CameraAppManager());
		addManager(new VideoAppManager());
		addManager(new IMManager());
		addManager(new UMStatisticsManager(new MobclickAgent.UMAnalyticsConfig(this,
				getMetaData("UMENG_APPKEY"), getMetaData("UMENG_CHANNEL"))));

		if (!TextUtils.isEmpty(GetOSS_HOST())) {
			AliyunKey.initHost(GetOSS_BUCKET_NAME(), GetOSS_HOST());
		}
		if (mIsX1Phone) {
			updateUserInfoFromSystem();
			X1App.loginTask(this);
		}
		super.onCreate();
		// A user kept from an earlier start is signed in again without a login.
		if (!TextUtils.isEmpty(getUser())) {
			notifyUserInitial(false);
		}
	}

	/** The analytics key and channel come from the manifest's meta-data. */
	private String getMetaData(String name) {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			return metaData == null ? null : metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The address of the media server that the live push goes to. */
	public abstract void setVideoUrl(String url);

	/** The activity side of the live push for the main screen. */
	public abstract VideoBackPlugin createVideoBack(OnLiveCameraActivity activity);

	/** The service side of the live push (VideoAppManager hands it to VideoLiveService). */
	public abstract CameraBasePlugin createVideoBackServicePlugin();

	/** Called when the main screen has registered its plugins. */
	public void onAttachCameraActivity(OnLiveCameraActivity activity) {
		// A tap on the screen restarts the screen-off timer (PowerManagerActivityPlugin).
		activity.registerPlugin(new GestureDetectorActivityPlugin());
	}

	/** The Tencent AV/IM push path is not used. */
	public boolean isTencentSdk() {
		return false;
	}

	/** The base url of the backend's API: the company's url from the server lookup, else the server host. */
	public String getApiUrl() {
		String url = getAPPURL();
		return TextUtils.isEmpty(url) ? URLUtils.getServerHost() : url;
	}

	/** After a login over HTTP: json is the login reply plus "account" and the plain "pwd". */
	public void onHttpLogined(JSONObject json) {
		IMManager.setPassword(json.optString("pwd"));
		notifyUserInitial(true);
	}

	private void notifyUserInitial(boolean init) {
		String user = getUser();
		for (UserInitialListener listener : getManagers(UserInitialListener.class)) {
			listener.onUserInitial(user, init);
		}
	}

	@Override
	protected void onLogout() {
		String user = getUser();
		getUserPreferences().edit()
				.remove(KEY_USER)
				.remove(KEY_MODULES)
				.commit();
		UserManager.getInstance().logout();
		mUserInfo = null;
		for (UserReleaseListener listener : getManagers(UserReleaseListener.class)) {
			listener.onUserRelease(user);
		}
	}

	/** The system account was read (X1App.loginTask): the system's server settings apply. */
	@Override
	public void onLoginRun(X1App.LoginInfo loginInfo) {
		X1App.Settings settings = X1App.getSettings();
		if (loginInfo == null || settings == null) {
			return;
		}
		if (!TextUtils.isEmpty(settings.video_server_url)) {
			setVideoUrl(settings.video_server_url);
		}
		if (!TextUtils.isEmpty(settings.oss_bucket_name) && !TextUtils.isEmpty(settings.oss_end_point)) {
			setOSS_BUCKET_NAME(settings.oss_bucket_name);
			setOSS_HOST(settings.oss_end_point);
			AliyunKey.initHost(settings.oss_bucket_name, settings.oss_end_point);
		}
	}

	/** Takes the user of the system account (own hardware) as the signed-in user. */
	public static void updateUserInfoFromSystem() {
		HashMap<String, String> attrs = X1App.updateUserInfoFromSystem(getApplication());
		if (attrs != null) {
			setUser(attrs.get("uid"));
			setUserName(attrs.get("user_name"));
			setUserNumber(attrs.get("code"));
			setCompanyID(attrs.get("com_id"));
			setCompanyName(attrs.get("com_name"));
		}
	}

	public static boolean isXbDevice() {
		return X1App.isXbDevice();
	}

	public static boolean isDevice(X1App.Device device) {
		return X1App.isDevice(device);
	}

	/** The camera ROM draws the watermark into recordings (found when the camera opened). */
	public static boolean isRomSupportRecordWater() {
		return XCameraSettings.isSupportWater();
	}

	/** No process of this app is in the foreground. */
	public static boolean isInBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.processName.equals(context.getPackageName())) {
					return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// user and server data

	private static SharedPreferences getUserPreferences() {
		return getApplication().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
	}

	private static String getValue(String key) {
		return getUserPreferences().getString(key, "");
	}

	private static void setValue(String key, String value) {
		getUserPreferences().edit().putString(key, value).commit();
	}

	public static void setUserInfo(UserInfo userInfo) {
		mUserInfo = userInfo;
	}

	/** The signed-in user's id (uid); empty when nobody is signed in. */
	public static String getUser() {
		return getValue(KEY_USER);
	}

	public static void setUser(String user) {
		setValue(KEY_USER, user);
	}

	/** The user's name and number are kept by the gallery's UserManager, which finds the user's folder by them. */
	public static String getUserName() {
		String name = UserManager.getInstance().getUserName();
		return name == null ? "" : name;
	}

	public static void setUserName(String name) {
		UserManager.getInstance().setUserName(name);
	}

	public static String getUserNumber() {
		String number = UserManager.getInstance().getUserNumber();
		return number == null ? "" : number;
	}

	public static void setUserNumber(String number) {
		UserManager.getInstance().setUserNumber(number);
	}

	public static String getCompanyName() {
		return getValue(KEY_COMPANY_NAME);
	}

	public static void setCompanyName(String name) {
		setValue(KEY_COMPANY_NAME, name);
	}

	public static String getCompanyID() {
		return getValue(KEY_COMPANY_ID);
	}

	public static void setCompanyID(String id) {
		setValue(KEY_COMPANY_ID, id);
	}

	public static String getAPPURL() {
		return getValue(KEY_APPURL);
	}

	public static void setAPPURL(String url) {
		setValue(KEY_APPURL, url);
	}

	public static String GetOSS_BUCKET_NAME() {
		return getValue(KEY_OSS_BUCKET);
	}

	public static void setOSS_BUCKET_NAME(String bucket) {
		setValue(KEY_OSS_BUCKET, bucket);
	}

	public static String GetOSS_HOST() {
		return getValue(KEY_OSS_HOST);
	}

	public static void setOSS_HOST(String host) {
		setValue(KEY_OSS_HOST, host);
	}

	public static String getIMIP() {
		return getValue(KEY_IM_IP);
	}

	public static void setIMIP(String ip) {
		setValue(KEY_IM_IP, ip);
	}

	public static int getIMPort() {
		return getUserPreferences().getInt(KEY_IM_PORT, 0);
	}

	public static void setIMPort(int port) {
		getUserPreferences().edit().putInt(KEY_IM_PORT, port).commit();
	}

	/**
	 * The modules the user may use, comma separated (login's fun_list or /x/index/modules' list),
	 * kept alike for the system account of own hardware (isX1) and for a login here.
	 */
	public static void setModules(String list, boolean isX1) {
		setValue(KEY_MODULES, list);
	}

	/** The module list grants the live push ("video back"). */
	public static boolean isVideoBackAuthed() {
		for (String module : getValue(KEY_MODULES).split(",")) {
			if (MODULE_VIDEO_BACK.equals(module.trim())) {
				return true;
			}
		}
		return false;
	}
}
