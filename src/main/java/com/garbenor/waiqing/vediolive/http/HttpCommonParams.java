/*
 * Implements both request interceptors, adding the shared identity parameters to each request and
 * adding one field to the signing parameters. The URL is returned unchanged, so URL rewriting is
 * left to other interceptors such as VideoHttpPlugin.
 */
package com.garbenor.waiqing.vediolive.http;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.HttpCommonParamsIntercepter;
import com.garbenor.core.http.HttpSignInterceptHandler;
import com.garbenor.videolive.X1App;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

public class HttpCommonParams implements HttpCommonParamsIntercepter,HttpSignInterceptHandler{

	@Override
	public String onInterceptAddCommonParams(Event e, String url, RequestParams param) throws Exception {
		param.add("com_id", VedioLiveApplication.getCompanyID());
		param.add("user", VedioLiveApplication.getUser());
		// The boolean is sent as the string "1" or "0".
		param.add("is_x", "" + (VedioLiveApplication.mIsX1Phone ? 1 : 0));
		// deviceuuid is added only when the device check passes and the serial number is
		// non-empty; otherwise the parameter is absent rather than blank.
		if (X1App.isXbDevice()) {
			String sn = X1App.getSN();
			if (!TextUtils.isEmpty(sn)) {
				param.add("deviceuuid", sn);
			}
		}
		return url;
	}

	@Override
	public void onInterceptHttpSign(RequestParams param) {
		// 用于签名的是否区分录像机和摄像机
		param.add("device", "recorder");
	}


}
