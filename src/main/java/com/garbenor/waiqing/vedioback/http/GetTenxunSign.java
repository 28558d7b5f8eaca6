/*
 * Event runner that posts with no parameters to the get-sign path and stores the reply's app id,
 * account type, third-party app id, identifier and user signature through Constants.saveConstants.
 * Later code that reads Constants relies on this runner having succeeded first.
 */
package com.garbenor.waiqing.vedioback.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.vedioback.Constants;

import org.json.JSONObject;

public class GetTenxunSign extends XHttpRunner {

	@Override
	public void onEventRun(Event event) throws Exception{
		String uri = VideoBack.getAPPURL() + VideoBack.getGetSign();
		JSONObject jsonObject = doPost(event, uri, null);//得到用户的userSig等字段
		// Missing numeric fields are stored as 0, and missing string fields as empty strings.
		Constants.saveConstants(jsonObject.optLong("sdkAppId"), jsonObject.optLong("accountType"), jsonObject.optString("appIdAt3rd"), jsonObject.optString("identifier"), jsonObject.optString("user_sig"));
		event.setSuccess(true);
	}
	
	@Override
	protected JSONObject onHandleHttpRet(Event event, String url,
			RequestParams requestParams, String result) throws Exception {
		// Only delegates, so replies are handled the same way as in the base runner.
		return super.onHandleHttpRet(event, url, requestParams, result);
	}
}
