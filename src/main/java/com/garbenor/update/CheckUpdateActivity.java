/*
 * Runs the app-update screens: the prompt offering a new version, the download progress dialog,
 * the retry prompt after a failure, and the hand-off of the APK to the installer. onCreate reads
 * the intent extras to pick a screen, and registers this activity as the DownloadHelper
 * singleton's listener so that download events come back here. Progress is posted to the main
 * thread and drawn by notifyDialog, which takes a percentage plus two sentinels: 100 for finished
 * and 200 for failed. When the user sends the download to the background, the activity finishes;
 * on completion onFinish launches a fresh instance with bFinish set to install the file.
 */
package com.garbenor.update;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;
import com.garbenor.waiqing.vediolive.VedioLiveDebugLog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CheckUpdateActivity extends BaseActivity implements DialogInterface.OnClickListener, DownloadHelper.DownloadListener{

	protected static final String TAG = "CheckUpdateActivity";

	String filePath;
	
	private CheckUpdate.Reply mReply;
	
	int type = 0;
	
	final int NOTIFICATION_ID = 1;
	String mWifiReadyPath;
	
	NotificationManager manager = null;
	Notification notification;

	/**
	 * Set when the user cancels the progress dialog, so a failure reported after the download was
	 * stopped does not open the retry dialog.
	 */
	boolean bCancelByUser = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null, because the retry and finish paths relaunch with a null reply; those paths
		// read the version from DownloadHelper instead.
		mReply = (CheckUpdate.Reply) getIntent().getSerializableExtra("data");
		// bFinish is set by onFinish when a background download completes, so this instance only
		// installs.
		if(getIntent().getBooleanExtra("bFinish", false)){
			installDialog();
		}else{
			if(!DownloadHelper.getInstance().isDownloading()){
				// Neither launch overload sets bReady or path, so this branch is only reached from
				// an intent built outside this file.
				if (getIntent().getBooleanExtra("bReady", false)){
					VedioLiveDebugLog.write("down wifi下准备好apk，直接调用安装");
					installDialogByReadyApk();
				}else{
					defaultDialog();
				}
			}else{
				// If the download runs in the background, downloadingDialog finishes the activity.
				// Otherwise this instance becomes the listener and the dialog starts at 0% until
				// the next onProgress call updates it.
				downloadingDialog();
				if (DownloadHelper.getInstance().isDownloading()) {
					notifyDialog(0);
				}else{
					notifyDialog(200);
				}
			}
			
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// While in the background, the listener stays registered so onFinish can still relaunch an
		// instance to install. Otherwise it is detached so the singleton does not call into a
		// destroyed activity.
		if(!DownloadHelper.isRunningBackground()){
			DownloadHelper.getInstance().setmDownloadListener(null);
		}
	}

	private void defaultDialog() {
		if(mReply == null){
			finish();
			return;
		}
		// A retry opens straight into the failed state (200) with its Retry button. That path
		// relies on the reply already stored in DownloadHelper, because setmReply is skipped.
		if(getIntent().getBooleanExtra("bRetry", false)){
			DownloadHelper.getInstance().setmDownloadListener(CheckUpdateActivity.this);
			notifyDialog(200);
		}else{
			DownloadHelper.getInstance().setmDownloadListener(CheckUpdateActivity.this);
			DownloadHelper.getInstance().setmReply(mReply);
			showCheckUpdateDialog();
		}
		
	}
	
	private void downloadingDialog(){
		if(DownloadHelper.isRunningBackground()){
			finish();
		}else{
			DownloadHelper.getInstance().setmDownloadListener(CheckUpdateActivity.this);
		}
	}
	
	private void installDialog(){
		filePath = getIntent().getStringExtra("filePath");
		if(filePath == null){
			return;
		}
		// Shows the dialog in the finished state, then waits three seconds before starting the
		// installer. filePath is also what the Install button reads later.
		notifyDialog(100);
		XApplication.getMainThreadHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				install(CheckUpdateActivity.this, new File(filePath));
			}
		}, 3000);
	}
	
	/**
	 * Cancelling here finishes without going through exit(), so even a mandatory update can be
	 * declined on this path. mReply must be non-null for the message.
	 */
	private void installDialogByReadyApk() {
		mWifiReadyPath = getIntent().getStringExtra("path");
		CheckUpdateDialog dialog = new CheckUpdateDialog(this) {
			@Override
			public void cancel() {
				super.cancel();
				finish();
			}
		};
		dialog.setTitle(R.string.dialog_install_title);
		String updateCont = getString(R.string.update_last_version);
		String content = getString(R.string.update_content);
		// update_last_version receives the version and update_content the release notes. The notes
		// get a leading newline so they start on their own line.
		String strMode = String.format(updateCont, mReply.ver) + "\n"
				+ String.format(content, "\n" + mReply.content);
		dialog.setMessage(strMode).setPositiveButton(getString(R.string.dialog_btn_ok), CheckUpdateActivity.this)
				.setNegativeButton(getString(R.string.dialog_btn_cancel), CheckUpdateActivity.this);

		dialog.show();
	}

	public void showCheckUpdateDialog() {

		// Cancelling goes through exit(), so for a mandatory update, declining shuts the app down.
		CheckUpdateDialog dialog = new CheckUpdateDialog(this) {
			@Override
			public void cancel() {
				super.cancel();
				exit();
			}
		};

		String updateCont = getString(R.string.update_last_version);
		String content = getString(R.string.update_content);
		String strMode = String.format(updateCont, mReply.ver) + "\n" + String.format(content, "\n" + mReply.content);

		dialog.setMessage(strMode).setPositiveButton(getString(R.string.dialog_btn_ok), CheckUpdateActivity.this)
				.setNegativeButton(getString(R.string.dialog_btn_cancel), CheckUpdateActivity.this);

		// With no title, CheckUpdateDialog.show hides the title view altogether.
		if (mReply.title != null) {
			dialog.setTitle(mReply.title);
		}

		dialog.show();
	}

	/**
	 * Reads the singleton's reply rather than mReply, so instances launched with a null reply
	 * still get a version. Returns null if no reply was ever stored.
	 */
	private String getVersionName() {
		return DownloadHelper.getInstance().getmReply() != null ? DownloadHelper
				.getInstance().getmReply().ver : null;
	}

	TextView mBtnCancel;
	TextView mTextViewTitle;
	TextView mTextViewContent;
	TextView mBtnRunInBackground;
	ProgressBar mDownloadProgressBar;
	Dialog mDownloadDialog;

	/**
	 * Called from onFail. In the background case this activity has already finished, so a
	 * standalone TYPE_SYSTEM_ALERT window is shown. In the foreground the progress dialog just
	 * switches to its failed state.
	 */
	public void showRetryDialog() {
		//判断是后台运行还是在前台运行
		if (DownloadHelper.isRunningBackground()) {
			Dialog mRetryDialog = new Dialog(this, R.style.dialog) {
				@Override
				public void cancel() {
					super.cancel();
					exit();
				};
			};
			mRetryDialog.setContentView(R.layout.notification_download);
			TextView cancelBtn = (TextView) mRetryDialog.findViewById(R.id.cancelBtn);
			TextView titleView = (TextView) mRetryDialog.findViewById(R.id.tvTitle);
			TextView backgroundBtn = (TextView) mRetryDialog.findViewById(R.id.backgroundBtn);
			TextView progressDescrible = (TextView) mRetryDialog.findViewById(R.id.progressDescrible);
			ProgressBar progressBar = (ProgressBar) mRetryDialog.findViewById(R.id.downloadProgress);
			

			String title = getVersionName();
			if(title == null){
				finish();
				return;
			}
			titleView.setText(getString(R.string.download_update, title));
			String content = getString(R.string.download_fail);
			backgroundBtn.setText(R.string.retry);
			progressBar.setProgress(0);
			backgroundBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Restarts the download, takes it out of background mode and launches a new
					// activity to host the progress dialog.
					if (SystemUtils.isNetworkAvailable(CheckUpdateActivity.this)) {
						DownloadHelper.getInstance().download();
						DownloadHelper.setRunningBackground(false);
						launch(CheckUpdateActivity.this, null);
						mRetryDialog.dismiss();
					} else {
						showNetWorkError();
					}

				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mRetryDialog.cancel();
				}
			});
			progressDescrible.setText(content);

			mRetryDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mRetryDialog.show();
		} else {
			notifyDialog(200);
		}
	}

	/**
	 * Posted so the toast is shown on the main thread whatever thread calls this.
	 */
	private void showNetWorkError(){
		XApplication.getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				mToastManager.show(R.string.toast_disconnect);
			}
		});
	}

	/**
	 * Null-safe shortcut with every flag false and an empty path, so the new instance picks its
	 * screen from the download state.
	 */
	public static void launch(Context context,CheckUpdate.Reply reply) {
		launch(context,reply,false, "",false);
	}
	
	public static void launch(Context context,CheckUpdate.Reply reply,boolean bFinish,String filePath,boolean bRetry) {
		Intent it = new Intent(context, CheckUpdateActivity.class);
		// NEW_TASK is required because onFinish starts this activity from the application context.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("data", reply);
		it.putExtra("bFinish", bFinish);
		it.putExtra("filePath", filePath);
		it.putExtra("bRetry", bRetry);
		context.startActivity(it);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (getIntent().getBooleanExtra("bReady", false)){
			if (which == DialogInterface.BUTTON_POSITIVE){
				install(CheckUpdateActivity.this, new File(mWifiReadyPath));
			} else {
				dialog.cancel();
			}
		}else{
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				DownloadHelper.getInstance().download();
			} else {
				dialog.cancel();
				finish();
			}
		}
	}
	
	/**
	 * For a mandatory update, leaving fires the LoginActivityLaunched event and then ends the
	 * process. Posting System.exit lets the current call stack return first. An optional update
	 * just closes this screen.
	 */
	private void exit(){
		if(DownloadHelper.getInstance().isMustUpdate()){
			AndroidEventManager.getInstance().runEvent(EventCode.LoginActivityLaunched);
			XApplication.getMainThreadHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					System.exit(0);
				}
			}, 0);
		}else{
			finish();
		}
	}
	
	public static void forceStopProgress(Context context, String pkgName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			System.exit(0);
			// 权限
			Method forceStopPackage = manager.getClass().getDeclaredMethod("forceStopPackage", String.class);
			forceStopPackage.setAccessible(true);
			// 包名
			forceStopPackage.invoke(manager, pkgName);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the dialog once and afterwards only refreshes its text and progress. downloadType
	 * records what the second button does. For example, 42 shows 42% with the run-in-background
	 * action, 100 shows the finished text with Install, and 200 shows the failure text with Retry
	 * and leaves the bar unchanged.
	 */
	private void notifyDialog(int progress){
		if(mDownloadDialog == null){
			mDownloadDialog = new Dialog(CheckUpdateActivity.this,R.style.dialog){
				@Override
				public void cancel()  {
					// Marks the cancel before stopping, so the resulting failure is not answered
					// with a retry prompt. Resetting to PREPARE makes isDownloading false for the
					// next launch.
					bCancelByUser = true;
					DownloadHelper.getInstance().stop();
					DownloadHelper.getInstance().setStatus(DownloadHelper.STATUS_PREPARE);
					super.cancel();
					exit();
					
				};
			};
			mDownloadDialog.setContentView(R.layout.notification_download);
			mBtnCancel = (TextView) mDownloadDialog.findViewById(R.id.cancelBtn);
			mTextViewTitle = (TextView) mDownloadDialog.findViewById(R.id.tvTitle);
			mBtnRunInBackground = (TextView) mDownloadDialog.findViewById(R.id.backgroundBtn);
			downloadType = 2;
			mBtnRunInBackground.setOnClickListener(new MyBackgroundBtnClickListener());
			mBtnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDownloadDialog.cancel();
				}
			});
			
			final String appName =  getVersionName();
			// Without a stored reply there is no version for the title, so the activity closes
			// before showing anything.
			if(appName == null){
				finish();
				return;
			}
			mTextViewTitle.setText(getString(R.string.download_update, appName));
			
			// A mandatory update cannot be moved to the background. The button is only re-enabled
			// at 100 or 200, when it becomes Install or Retry.
			if(DownloadHelper.getInstance().isMustUpdate()){
				setViewEnable(mBtnRunInBackground, false);
			}
			
			// Back and outside touches are ignored, so the cancel button is the only way out of
			// the dialog.
			mDownloadDialog.setCanceledOnTouchOutside(false);
			mDownloadDialog.setCancelable(false);
			mDownloadDialog.show();
		}
		
		mTextViewContent = (TextView) mDownloadDialog.findViewById(R.id.progressDescrible);
		mDownloadProgressBar = (ProgressBar) mDownloadDialog.findViewById(R.id.downloadProgress);
		// At 100 the finished string replaces the percentage; any other value is shown as, for
		// example, "37%".
		String content = getString(R.string.download_update_progress, progress == 100 ? getString(R.string.download_finished) : progress + "%");
		if (progress == 100) {
			mBtnRunInBackground.setText(R.string.download_install);
			downloadType = 1;
			if(DownloadHelper.getInstance().isMustUpdate()){
				setEnabled(true, mBtnRunInBackground);
			}
			mDownloadProgressBar.setProgress(progress);
		}else if (progress == 200){
			downloadType = 0;
			content = getString(R.string.download_fail);
			mBtnRunInBackground.setText(R.string.retry);
			if(DownloadHelper.getInstance().isMustUpdate()){
				setEnabled(true, mBtnRunInBackground);
			}
		}else {
			downloadType = 2;
			mBtnRunInBackground.setText(R.string.download_background);
			mDownloadProgressBar.setProgress(progress);
			if(DownloadHelper.getInstance().isMustUpdate()){
				setEnabled(false, mBtnRunInBackground);
			}
		}

		mTextViewContent.setText(content);
	}
	
	/**
	 * Same as setViewEnable with the arguments reversed.
	 */
	private void setEnabled(boolean bEnabled,View view){
		setViewEnable(view, bEnabled);
	}
	
	// 点击后台运行按钮，如果是取消网络提示网络连接错误
	int downloadType = 2;

	class MyBackgroundBtnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(downloadType == 2){//后台下载
				mDownloadDialog.dismiss();
				// The background flag stops onProgress from touching the UI and makes onFinish
				// relaunch an activity to install.
				DownloadHelper.setRunningBackground(true);
				finish();
			}else if(downloadType == 0){//重试
				if (SystemUtils.isNetworkAvailable(CheckUpdateActivity.this)) {
					DownloadHelper.getInstance().download();
				}else{
					showNetWorkError();
				}
			}else if(downloadType == 1){
				// filePath comes from installDialog or onFinish, the only places that set it
				// before the install state.
				File file = new File(filePath);
				if(file.exists()){
					install(CheckUpdateActivity.this, file);
				}
			}
		}

	}

	@Override
	public void onProgress(final int progress) {
		if(!DownloadHelper.isRunningBackground()){
			XApplication.getMainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						notifyDialog(progress);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onCheckError() {
	}

	@Override
	public void onFinish(String filePath) {
		this.filePath = filePath;
		File file = new File(filePath);
		if(!file.exists()){
			filePath = filePath.substring(0, filePath.lastIndexOf("."));
			file = new File(filePath);
			if(!file.exists()){
				return;
			}
		}
		// STOPPED keeps isDownloading false. onPostExecute only resets the status from RUNNING, so
		// this value survives.
		DownloadHelper.getInstance().setStatus(DownloadHelper.STATUS_STOPPED);
		
		// In background mode this activity has finished, so a new instance is started with bFinish
		// to show the install step.
		if(DownloadHelper.isRunningBackground()){
			launch(XApplication.getApplication(), null, true, filePath, false);
		}else{
			install(this, new File(filePath));
		}
	}

	@Override
	public void onFail() {
		if(!bCancelByUser){
			showRetryDialog();
		}
	}
	
	/**
	 * A null or missing file is silently ignored.
	 */
	public static void install(Context context,File apkFile) {
		if (apkFile != null && apkFile.exists()) {
			SystemUtils.install(context, apkFile);
		}
	}
	
	/**
	 * Disabled views are also drawn at half opacity so the state is visible. ViewHelper applies
	 * the alpha.
	 */
	public static void setViewEnable(View view,boolean bEnbale){
		if(view != null){
			if(bEnbale){
				view.setEnabled(true);
				ViewHelper.setAlpha(view, 1);
			}else{
				view.setEnabled(false);
				ViewHelper.setAlpha(view, 0.5f);
			}
		}
	}
}
