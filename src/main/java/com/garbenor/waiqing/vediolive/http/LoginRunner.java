/*
 * Performs login in up to two requests. The first request runs only when no app URL is stored yet
 * but a company name is. It resolves the company's server and stores the URLs, OSS and IM settings
 * it returns. The second request posts the credentials to the login path. It then stores the user
 * fields and module list and hands the enriched response to the application's onHttpLogined.
 */
package com.garbenor.waiqing.vediolive.http;

import android.os.Build;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.exaliyun.AliyunKey;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.vediolive.UserInfo;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

import java.util.UUID;

import org.json.JSONObject;

public class LoginRunner extends XHttpRunner{
	
	@Override
	public void onEventRun(Event event) throws Exception {
		// The server lookup is skipped once an app URL exists, so a resolved server is reused
		// across later logins.
		if(TextUtils.isEmpty(VedioLiveApplication.getAPPURL()) && !TextUtils.isEmpty(VedioLiveApplication.getCompanyName())){
			RequestParams param = new RequestParams();
			// mLoginCompany chooses whether the same stored name is sent as com_name or as
			// account.
			if(VedioLiveApplication.mLoginCompany){
				param.add("com_name", VedioLiveApplication.getCompanyName());
			}else{
				param.add("account", VedioLiveApplication.getCompanyName());
			}
			JSONObject json = doPost(event, URLUtils.GetServer(), param);
			setXzJsonResult(json);
		}
		// Event parameters 0 and 1 are the account and password posted to the server. Parameter 2
		// is what gets stored under "pwd" afterwards.
		String account = (String) event.getParamAtIndex(0);
		String pwd = (String) event.getParamAtIndex(1);
		RequestParams param = new RequestParams();
		param.add("account", account);
		param.add("pwd", pwd);
		param.add("phonemodel", SystemUtils.getPhoneModel()+",android " + Build.VERSION.RELEASE);
		param.add("android_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
		// A fresh random UUID is sent on every login, so this value differs between calls.
		param.add("imsi", UUID.randomUUID().toString());
		param.add("is_auto", "0");
		param.add("is_root", "0");
		JSONObject json = doPost(event, URLUtils.Login, param);
		// optString yields an empty string for a missing key, so absent fields are stored as ""
		// instead of throwing.
		VedioLiveApplication.setUser(json.optString("uid"));
		VedioLiveApplication.setUserName(json.optString("name"));
		VedioLiveApplication.setUserNumber(json.optString("code"));
		// Passes false as the second setModules argument, unlike GetMdules, which passes
		// mIsX1Phone.
		VedioLiveApplication.setModules(json.optString("fun_list"),false);
		event.setSuccess(true);
		VedioLiveApplication.setUserInfo(JsonParseUtils.buildObject(UserInfo.class, json));

		// Adds the account and event parameter 2 to the response before passing it on, so
		// onHttpLogined receives both the server data and the credentials.
		json.put("account", account);
		json.put("pwd", event.getParamAtIndex(2));
		((VedioLiveApplication)XApplication.getApplication()).onHttpLogined(json);
	}

	/**
	 * Copies the server-lookup response into application settings. A missing "import" becomes port
	 * 0 through optInt.
	 */
	private void setXzJsonResult(JSONObject json){
		VedioLiveApplication.setCompanyID(json.optString("com_id"));
		VedioLiveApplication.setAPPURL(json.optString("url"));
		VedioLiveApplication.setOSS_BUCKET_NAME(json.optString("oss_bucket"));
		VedioLiveApplication.setOSS_HOST(json.optString("oss_endpoint"));
		VedioLiveApplication.setIMIP(json.optString("imurl"));
		VedioLiveApplication.setIMPort(json.optInt("import"));
		VedioLiveApplication.getApplication().setVideoUrl(json.optString("video_server_url"));
		// Must come after the two OSS setters, because it reads the bucket and host back through
		// the getters.
		AliyunKey.initHost(VedioLiveApplication.GetOSS_BUCKET_NAME(), VedioLiveApplication.GetOSS_HOST());
	}
	
	

}
