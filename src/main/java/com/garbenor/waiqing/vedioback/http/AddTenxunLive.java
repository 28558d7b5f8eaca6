/*
 * Event runner that posts the HashMap found in the event as form parameters to the add-live path
 * under the app base URL. It hands back the reply's "id" field as the event's return value and
 * marks the event successful.
 */
package com.garbenor.waiqing.vedioback.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import org.json.JSONObject;

import java.util.HashMap;

public class AddTenxunLive extends XHttpRunner {
	
	@Override
	public void onEventRun(Event event) throws Exception {
		String uri = VideoBack.getAPPURL()+VideoBack.getAddLive();
		RequestParams requestParams = new RequestParams(event.findParam(HashMap.class));
		JSONObject jsonObject = doPost(event, uri, requestParams);
		// optString gives an empty string when the reply has no "id".
		String roomid = jsonObject.optString("id");
		event.addReturnParam(roomid);
		event.setSuccess(true);
	}
}
