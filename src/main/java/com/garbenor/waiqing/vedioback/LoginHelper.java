/*
 * Logs the user into the IM service and then starts the audio/video SDK context, fetching a
 * signature first when none is cached. httpLogin reads Identifier and Sign from Constants. With
 * both present it calls imLogin directly; otherwise it pushes the get-sign event, and a one-shot
 * listener continues when that event ends. The outcome is broadcast as ACTION_HttpLogin carrying
 * true, false, or {false, code}. A successful IM login leads to startAVSDK, and imLogout stops the
 * AV context.
 */
package com.garbenor.waiqing.vedioback;

import android.content.Intent;
import android.text.TextUtils;

import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.TIMUser;
import com.tencent.qalsdk.service.QalService;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.vedioback.http.VideoBack;

public class LoginHelper {
    /**
     * 登录
     */
	public static void httpLogin() {
		Constants.initConstants();
		VedioLiveDebugLog.write("VedioLiveBack httpLogin 1");
		if (!TextUtils.isEmpty(Constants.Sign)
				&& !TextUtils.isEmpty(Constants.Identifier)) {
			// 已有Sign，直接登录
			VedioLiveDebugLog.write("VedioLiveBack httpLogin 2");
			imLogin(Constants.Identifier, Constants.Sign);
			// ACTION_HttpLogin true is pushed right after imLogin is called, before the IM
			// callback reports its result.
			AndroidEventManager.getInstance().pushEvent(VedioEvent.ACTION_HttpLogin, true);
		} else {
			VedioLiveDebugLog.write("VedioLiveBack httpLogin 3");
			AndroidEventManager.getInstance().runEvent(VedioEvent.ACTION_STATE_LOGIN);
			
			AndroidEventManager.getInstance().pushEvent(VideoBack.getGetSign());
    		AndroidEventManager.getInstance().addEventListener(VideoBack.getGetSign(), new EventManager.OnEventListener(){

    			@Override
    			public void onEventRunEnd(Event event) {
    				// The listener removes itself on its first completion, so each call to
    				// httpLogin handles one get-sign result.
    				AndroidEventManager.getInstance().removeEventListener(VideoBack.getGetSign(), this);
    				if(event.isSuccess()) {
                		VedioLiveDebugLog.write("VedioLiveBack httpLogin 4");
                		// Constants is read again here, after the get-sign event has finished.
                		imLogin(Constants.Identifier, Constants.Sign);
                		AndroidEventManager.getInstance().pushEvent(VedioEvent.ACTION_HttpLogin, true);
                	} else {
                		VedioLiveDebugLog.write("VedioLiveBack httpLogin 5");
                		AndroidEventManager.getInstance().pushEvent(VedioEvent.ACTION_HttpLogin, false);
                	}
    			}
    	    	
    	    });
		}
	}

	public static void imLogin(String identify, String userSig) {
		VedioLiveDebugLog.write("VedioLiveBack imLogin");
		AndroidEventManager.getInstance().runEvent(VedioEvent.ACTION_STATE_INIT);
		TIMUser user = new TIMUser();
		user.setAccountType(String.valueOf(Constants.ACCOUNT_TYPE));
		user.setAppIdAt3rd(Constants.AppIdAt3rd);
		user.setIdentifier(identify);

		TIMManager.getInstance().login((int) Constants.SDK_APPID, user, userSig,
				new TIMCallBack() {

					@Override
					public void onSuccess() {
						VedioLiveDebugLog.write("imLogin succss");
						startAVSDK();
					}

					@Override
					public void onError(int code, String desc) {
						// These three codes clear the cached credentials and restart the whole
						// login from httpLogin.
						if (code == 70004 || code == 70009 || code == 70346) {
							Constants.clearConstants();
							httpLogin();
						} else {
							// For 6012 the inited flag is reset and QalService is stopped and
							// started again; failure with the code is still reported.
							if (code == 6012) {
								VedioLiveDebugLog.write("imLogin false QalService.inited:" + QalService.inited);
								if (QalService.inited) {
									QalService.inited = false;
								}
								Intent intent = new Intent(XApplication.getApplication(), QalService.class);
								XApplication.getApplication().stopService(intent);
								XApplication.getApplication().startService(intent);
							}
							AndroidEventManager.getInstance().pushEvent(
									VedioEvent.ACTION_HttpLogin, new Object[] { false, code });
						}
					}
				});
		// Runs right after the login call returns, before either callback fires.
		VedioLiveDebugLog.write("imLogin ACCOUNT_TYPE:" + Constants.ACCOUNT_TYPE + " AppIdAt3rd:" + Constants.AppIdAt3rd + " identify:" + identify);
	}

	public static void imLogout() {
		TIMManager.getInstance().logout(new TIMCallBack() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int code, String desc) {
			}

		});
		// The AV context is stopped at once without waiting for the logout callback, whose
		// handlers are empty.
		stopAVSDK();
	}

	/**
	 * 初始化音视频SDK层
	 */
	private static void startAVSDK() {
		AndroidEventManager.getInstance().runEvent(VedioEvent.ACTION_STATE_INIT_2);
		// The config is set before startContext so that the context starts with the current app
		// id, account type, identifier and signature.
		QavsdkControl.getInstance().setAvConfig((int) Constants.SDK_APPID,
				Constants.ACCOUNT_TYPE+"", Constants.Identifier, Constants.Sign);
		QavsdkControl.getInstance().startContext();
	}

	public static void stopAVSDK() {
		QavsdkControl.getInstance().stopContext();
	}
}
