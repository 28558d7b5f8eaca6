/*
 * Asks a server whether a newer app version exists and decides how to offer it. check pushes a
 * CheckUpdate event with is_auto set to "0" for a user request or "1" otherwise. The registered
 * CheckUpdateRunner posts that request and returns a parsed Reply, and onEventRunEnd calls update
 * when is_update is "1". update then either opens CheckUpdateActivity, downloads silently over
 * Wi-Fi, or opens the install screen for a local package that is already valid. Download state
 * lives in the DownloadHelper singleton and in the static isWifiDownloading flag.
 */
package com.garbenor.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;
import com.garbenor.videolive.X1App;
import com.garbenor.waiqing.vediolive.VedioLiveDebugLog;
import com.garbenor.waiqing.vediolive.http.URLUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class CheckUpdate implements EventManager.OnEventListener {
	static final String TAG = "CheckUpdate";

	Activity mContext;
	Reply mReply;
	
	public CheckUpdate(Activity context) {
		this.mContext = context;
		
		// The runner for the CheckUpdate code is registered each time this class is constructed.
		// The same code is used as the URL path in getUpdateURL.
		AndroidEventManager.getInstance().registerEventRunner(URLUtils.CheckUpdate,
				new CheckUpdateRunner());
	}
	
	public void check(){
		check(false);
	}
	
	public void check(boolean byUser){
		this.byUser = byUser;
		// An automatic check stops when DownloadHelper reports STATUS_STOPPED, so a package that
		// was already downloaded waits to be installed instead of being checked again.
		if(!this.byUser && DownloadHelper.getInstance().getStatus() == DownloadHelper.STATUS_STOPPED) {
			VedioLiveDebugLog.write("down "+"已经手动下载好安装包，等待安装");
			return;
		}
		if(DownloadHelper.getInstance().isDownloading()){
			// While a download is running, a user request always opens the screen. An automatic
			// check opens it only if the download is not the silent Wi-Fi one.
			if(this.byUser || !isWifiDownloading) {
				CheckUpdateActivity.launch(mContext, mReply);
			}
		}else{
			// A version name that starts with "a" skips the server check entirely.
			if(!SystemUtils.getVersionName(mContext).startsWith("a")){
				if(SystemUtils.isNetworkAvailable(mContext)){
					// The third argument becomes is_auto in CheckUpdateRunner: "0" means the user
					// asked, "1" means an automatic check.
					AndroidEventManager.getInstance().pushEventEx(URLUtils.CheckUpdate,
							this,this.byUser?"0":"1");
				}else{
					Toast.makeText(mContext, mContext.getString(R.string.toast_disconnect), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onEventRunEnd(Event evt) {
		if (evt.isEventCode(URLUtils.CheckUpdate)) {
			if (evt.isSuccess()) {
				// The reply is kept so that a later check made during a download can pass it to
				// CheckUpdateActivity.
				mReply = (Reply)evt.getReturnParamAtIndex(0);
				if("1".equals(mReply.is_update)){
					update();
				}else{
					if(byUser){
						Toast.makeText(mContext, R.string.using_lastest_version, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	boolean byUser = false;
	/**
	 * The flag is static, so it is shared by every CheckUpdate instance. update sets it when it
	 * starts a Wi-Fi download, and MyDownloadListener.onFinish clears it.
	 */
	private static boolean isWifiDownloading = false;
	private void update() {

		DownloadHelper.getInstance().setmReply(mReply);
		String filepath = DownloadHelper.getInstance().getFilePath();
		// User requests and mandatory updates (is_must "1") go to the screen before the local file
		// is looked at. For other updates, an invalid file is deleted and then fetched in the
		// background on Wi-Fi or offered through the screen otherwise. A valid file goes straight
		// to install.
		if(byUser || "1".equals(mReply.is_must)) {
			CheckUpdateActivity.launch(mContext, mReply);
		}else if(isApkInvalid(filepath)){  //本地apk无法解析或版本与服务器不一致
			VedioLiveDebugLog.write("down "+"apk 无效,删除之");
			FileHelper.deleteFile(filepath);
			if(SystemUtils.isWifi(mContext)) {
				VedioLiveDebugLog.write("down "+"wifi下后台下载，");
				DownloadHelper.getInstance().setmDownloadListener(new MyDownloadListener(mReply));
				DownloadHelper.getInstance().download();
				isWifiDownloading = true;
			}else {
				CheckUpdateActivity.launch(mContext, mReply);
			}
		}else{
			VedioLiveDebugLog.write("down "+"apk 有效,调用activity安装");
			Intent intent = new Intent(mContext, CheckUpdateActivity.class);
			intent.putExtra("bReady", true);
			intent.putExtra("path", filepath);
			intent.putExtra("data", mReply);
			if(!(mContext instanceof Activity)){
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			mContext.startActivity(intent);
		}
	}

	private boolean isApkInvalid(String path){
		// The result starts as true, so a missing or unreadable archive, or any exception such as
		// a null versionName, counts as invalid. Only an exact versionName match with the reply's
		// ver makes the file valid; for example, local "2.1" against reply "2.2" gives invalid.
		boolean invalid = true;
		try{
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			String newVersion = mReply.ver;
			if(pInfo != null){
				invalid = !pInfo.versionName.equals(newVersion);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return invalid;
	}



	static class Reply implements Serializable{

		private static final long serialVersionUID = 1L;

		public Reply(JSONObject json){
			// JsonParseUtils fills these fields from the JSON. The time field is left out of
			// toString.
			JsonParseUtils.parse(json, this);
		}

		String is_update;// 1新版本，0没有
		String is_must;// 本次升级是否必须升级
		String title;
		String content;
		String ver;
		String url;
		long time;

		@Override
		public String toString() {
			return "Reply [is_update=" + is_update + ", is_must=" + is_must
					+ ", title=" + title + ", content=" + content + ", ver="
					+ ver + ", url=" + url + "]";
		}

	}

	static class CheckUpdateRunner extends XHttpRunner {

		@Override
		public void onEventRun(Event evt) throws Exception {

			String is_auto = (String) evt.getParamAtIndex(0);

			RequestParams params = new RequestParams();
			// A missing parameter falls back to "1", which is treated as an automatic check.
			params.add("is_auto", is_auto==null?"1":is_auto);
			JSONObject json = doPost(evt, getUpdateURL(), params);
			Reply reply = new Reply(json);
			evt.addReturnParam(reply);
			evt.setSuccess(true);
		}
		
		/**
		 * For example, a non-empty xz URL is used as the base, with the CheckUpdate path appended.
		 * A null or empty one falls back to the server host plus the same path.
		 */
		static String getUpdateURL(){
			String xzUrl = X1App.getXzUrl();
			if(!TextUtils.isEmpty(xzUrl)){
				return xzUrl + URLUtils.CheckUpdate;
			}
			return  URLUtils.getServerHost() + URLUtils.CheckUpdate; 
		}
	}
	
	private static class MyDownloadListener implements DownloadHelper.DownloadListener{
		Reply mReply;
		public MyDownloadListener(Reply reply){
			mReply = reply;
		}
		@Override
		public void onCheckError() {
			
		}
		@Override
		public void onFinish(String path) {
			// The status is reset to 0 and the Wi-Fi flag is cleared before the install screen
			// opens, so later checks no longer see a silent download in progress.
			DownloadHelper.getInstance().setStatus(0);
			isWifiDownloading = false;
			VedioLiveDebugLog.write("down "+"apk 有效,调用activity安装");
			Intent intent = new Intent(XApplication.getApplication(), CheckUpdateActivity.class);
			// The application context is not an Activity, so NEW_TASK is required. The bReady,
			// path and data extras match those that update sends for a valid local package.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("bReady", true);
			intent.putExtra("path", path);
			intent.putExtra("data", mReply);
			XApplication.getApplication().startActivity(intent);
		}
		@Override
		public void onFail() {
			
		}
		@Override
		public void onProgress(int rate) {
			
		}
		
		
	}

}
