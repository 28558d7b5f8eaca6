/*
 * Login overlay plugin for a BaseActivity. On attach it lays a full-screen login layout over the
 * activity's content, binds its fields, then lets checkLogin decide whether to show the form or
 * hide it. On X1 phones credentials come from an external settings activity started for result,
 * after an optional one-time guide; otherwise the user types company, name and password and
 * onClick pushes a Login event. Results arrive through onHandleEventEnd and onActivityResult,
 * which hide the overlay, refresh every ChangeUserPlugin and push GetMdules when video back auth
 * is still missing.
 */
package com.garbenor.waiqing.vediolive;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;
import com.garbenor.videolive.SimpleViewActivityPlugin;
import com.garbenor.videolive.X1App;
import com.garbenor.videolive.XDialog;
import com.garbenor.waiqing.vediolive.http.GetMdules;
import com.garbenor.waiqing.vediolive.http.URLUtils;

import java.util.Iterator;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class VedioLiveLogin extends ActivityPlugin<BaseActivity> implements BaseActivity.ActivityEventHandler, View.OnClickListener{
	
	/**
	 * Keeps one plugin per activity, stored under the class name as an id tag: the first call
	 * creates, registers and tags it, and later calls return that same instance.
	 */
	public static VedioLiveLogin get(BaseActivity activity){
		VedioLiveLogin plugin = (VedioLiveLogin) activity.getIdTag(VedioLiveLogin.class.getName());
		if(plugin == null){
			plugin = new VedioLiveLogin();
			activity.registerPlugin(plugin);
			activity.setIdTag(VedioLiveLogin.class.getName(), plugin);
		}
		return plugin;
	}
	
	View loginView;
	@ViewInject(idString="compny")
	EditText compny;
	@ViewInject(idString="name")
	EditText name;
	@ViewInject(idString="password")
	EditText password;
	@ViewInject(idString="login")
	TextView login;
	@ViewInject(idString="tvXzUrl")
	EditText tvXzUrl;
	/**
	 * The order matters: views are bound before any field is touched, the GetMdules runner is
	 * registered before checkLogin can push that event, and the click listener is attached last.
	 */
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		if(VedioLiveApplication.mIsX1Phone){
			SharedPreferences sp = mActivity.getSharedPreferences("common", Context.MODE_PRIVATE);
			// The flag defaults to true, so the guide shows on every attach until a tap on it
			// writes false.
			boolean isFirstGuide = sp.getBoolean("guide", true);
			if(isFirstGuide){
				SimpleViewActivityPlugin.get(mActivity).setViewAdapter(new SimpleViewActivityPlugin.SimpleViewAdapter(R.layout.layout_guide){
					@Override
					public View getView(View convertView, ViewGroup parnet, Object... args) {
						View view = super.getView(convertView, parnet, args);
						
						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								SimpleViewActivityPlugin.get(mActivity).destory();
								
								mActivity.getSharedPreferences("common", Context.MODE_PRIVATE)
								.edit().putBoolean("guide", false).commit();
							}
						});
						
						return view;
					}
				}).show();
			}
		}else{
			// Only non-X1 activities listen for LoginActivityLaunched; onHandleEventEnd answers it
			// by logging out and rerunning checkLogin.
			activity.addAndManageEventListener(EventCode.LoginActivityLaunched);
		}
		loginView = SystemUtils.inflate(activity, R.layout.layout_login);
		activity.addContentView(loginView,new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// A clickable root consumes touches, so taps on the overlay do not reach the views
		// underneath.
		loginView.setClickable(true);
		
		// Injection must follow the inflate, because compny, name, password, login and tvXzUrl are
		// looked up inside loginView and every later line dereferences them.
		FinalActivity.initInjectedView(this,loginView);
		compny.setVisibility(VedioLiveApplication.mLoginCompany?View.VISIBLE:View.GONE);
		if(tvXzUrl!=null){
			// When the is_xz resource is "1", an editable server host field is shown, prefilled
			// with the current host; onClick writes its text back as the host.
			if("1".equals(activity.getString(R.string.is_xz))){
				tvXzUrl.setVisibility(View.VISIBLE);
				tvXzUrl.setText(URLUtils.getServerHost());
			}else{
				tvXzUrl.setVisibility(View.GONE);
			}
		}
		
		activity.registerEditTextForClickOutSideHideIMM(compny);
		activity.registerEditTextForClickOutSideHideIMM(name);
		activity.registerEditTextForClickOutSideHideIMM(password);
		
		AndroidEventManager.getInstance().registerEventRunner(URLUtils.GetMdules, new GetMdules());
		
		checkLogin();
		mActivity.registerActivityEventHandlerEx(URLUtils.Login, this);
		mActivity.registerActivityEventHandlerEx(EventCode.LoginActivityLaunched, this);
		
		login.setOnClickListener(this);
	}
	
	/**
	 * An empty user means not logged in, so the overlay is shown. X1 phones hide every input and
	 * either open the external login or show a dialog that cannot be dismissed and whose button
	 * finishes the activity. Other devices prefill the company and the last saved account.
	 */
	public void checkLogin(){
		if(TextUtils.isEmpty(VedioLiveApplication.getUser())){
			
			if(VedioLiveApplication.mIsX1Phone){
				compny.setVisibility(View.GONE);
				name.setVisibility(View.GONE);
				password.setVisibility(View.GONE);
				login.setVisibility(View.GONE);
				
				if(VedioLiveApplication.mIsCanChange){
					lunchSetActivityForResult();
				}else{
					XDialog dialog = new XDialog(mActivity);
					dialog.setTitle(mActivity.getString(R.string.duijiang_bound_tiptitle));
					dialog.setMessage(mActivity.getString(R.string.duijiang_bound_tip));
					dialog.setPositiveButton(mActivity.getString(R.string.duijiang_good), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mActivity.finish();
						}
					});
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			}else{				
				compny.setText(VedioLiveApplication.getCompanyName());
				name.setText(SharedPreferenceDefine.getStringValue("login_account", ""));
			}
			loginView.setVisibility(View.VISIBLE);
		}else{
			loginView.setVisibility(View.GONE);
			if(!VedioLiveApplication.isVideoBackAuthed()){
				mActivity.pushEventNoProgress(URLUtils.GetMdules);
			}
		}
	}
	
	/**
	 * The intent targets a class inside the settings package context. Its request code 1234 is the
	 * one onActivityResult checks. If the package is missing, the exception is only printed and
	 * the overlay stays up with its inputs hidden.
	 */
	private void lunchSetActivityForResult(){
		try {
			Context context = mActivity.createPackageContext("com.android.settings", Context.CONTEXT_RESTRICTED);
			Intent intent = new Intent();
			intent.putExtra("package_name", mActivity.getPackageName());
			intent.setClassName(context, "com.garbenor.settings.XLoginActivity");
			
			mActivity.startActivityForResult(intent, 1234);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK the user info is reloaded from the system before being checked; if it is
		// still empty the activity finishes. Any other result for 1234, including cancel, also
		// finishes it.
		if(requestCode == 1234 && resultCode == mActivity.RESULT_OK){
			AndroidEventManager.getInstance().notifyEvent(VedioLiveApplication.Logined);
			VedioLiveApplication.updateUserInfoFromSystem();
			X1App.loginTask((VedioLiveApplication)XApplication.getApplication());
			if(!TextUtils.isEmpty(VedioLiveApplication.getUser())){
				loginView.setVisibility(View.GONE);
				for(ChangeUserPlugin plugin : mActivity.getPlugins(ChangeUserPlugin.class)){
					plugin.updateUi();
				}
				if(!VedioLiveApplication.isVideoBackAuthed()){
					mActivity.pushEventNoProgress(URLUtils.GetMdules);
				}
			}else{
				mActivity.finish();
			}
		}else if(requestCode == 1234){
			mActivity.finish();
		}
	}
	
	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		// A successful Login follows the same path as a successful external login; a failed one
		// resets the form through loginout.
		if(event.isEventCode(URLUtils.Login)){
			if(event.isSuccess()){
				AndroidEventManager.getInstance().notifyEvent(VedioLiveApplication.Logined);
				if(!TextUtils.isEmpty(VedioLiveApplication.getUser())){
					loginView.setVisibility(View.GONE);
					for(ChangeUserPlugin plugin : mActivity.getPlugins(ChangeUserPlugin.class)){
						plugin.updateUi();
					}	
					if(!VedioLiveApplication.isVideoBackAuthed()){
						mActivity.pushEventNoProgress(URLUtils.GetMdules);
					}
				}
			}else{
				loginout();
			}
		}else if(event.getEventCode() == EventCode.LoginActivityLaunched){
			XApplication.Logout();
			checkLogin();
		}
	}
	
	/**
	 * On X1 phones the form has no inputs, so nothing is reset. Otherwise the user is cleared and
	 * the password emptied, while the account name is kept.
	 */
	public void loginout(){
		if(VedioLiveApplication.mIsX1Phone){
			return;
		}
		VedioLiveApplication.setUser("");
		loginView.setVisibility(View.VISIBLE);
		compny.setText(VedioLiveApplication.getCompanyName());
		password.setText("");
	}
	
	@Override
	public void onClick(View v) {
		String companyStr = SystemUtils.getTrimText(compny);
		String nameStr = SystemUtils.getTrimText(name);
		String pwdStr = SystemUtils.getTrimText(password);
		// A visible company field is required. When it is hidden the user name is stored as the
		// company name, so name "alice" becomes company "alice".
		if(compny.isShown()){
			if(TextUtils.isEmpty(companyStr)){
				ToastManager.getInstance(mActivity).show(R.string.login_toast_input_company);
				return;
			}else{
				VedioLiveApplication.setCompanyName(companyStr);
			}
		}else{
			VedioLiveApplication.setCompanyName(nameStr);
		}
		if(TextUtils.isEmpty(nameStr)){
			ToastManager.getInstance(mActivity).show(R.string.login_toast_input_user);
			return;
		}
		if(TextUtils.isEmpty(pwdStr)){
			ToastManager.getInstance(mActivity).show(R.string.login_toast_input_pwd);
			return;
		}
		
		URLUtils.setServerHost(SystemUtils.getTrimText(tvXzUrl));
		
		// The trimmed account is saved under login_account, which checkLogin prefills next time.
		// The Login event carries the account, the encrypted password and the plain password, in
		// that order.
		String account = name.getText().toString().trim();
		SharedPreferenceDefine.setStringValue("login_account", account);
		mActivity.pushEvent(URLUtils.Login, account,getEncrptPwd(pwdStr),pwdStr);
	}
	
	/**
	 * Hook for custom password encryption, found through XApplication.getManagers by getEncrptPwd.
	 */
	public static interface PwdEncrypter extends AppBaseListener{
		public String onEncryptPwd(String pwd);
	}
	
	public static String getEncrptPwd(String pwd){
		String encryptPwd = null;
		// Only the first registered encrypter is consulted, even when several exist.
		Iterator<PwdEncrypter> itPwdEncrypter = XApplication.getManagers(PwdEncrypter.class).iterator();
		if(itPwdEncrypter.hasNext()){
			encryptPwd = itPwdEncrypter.next().onEncryptPwd(pwd);
		}
		// fall back to MD5 when no registered encrypter gives a result
		if(TextUtils.isEmpty(encryptPwd)){
			encryptPwd = Encrypter.encryptByMD5(pwd);
		}
		return encryptPwd;
	}

}
