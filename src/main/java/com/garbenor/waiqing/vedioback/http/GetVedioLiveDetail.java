/*
 * Event runner that posts the event's String parameter as "id" to the detail path and hands back
 * the whole JSON reply as the event's return value.
 */
package com.garbenor.waiqing.vedioback.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import org.json.JSONObject;

public class GetVedioLiveDetail extends XHttpRunner{
 
	@Override
	public void onEventRun(Event event) throws Exception {
		RequestParams requestParams = new RequestParams("id",
				event.findParam(String.class));
		// The path can be replaced at run time through VideoBack.setVideoDetail.
		String uri = VideoBack.getAPPURL() + VideoBack.getVideoDetail();
		JSONObject jsonObject = doPost(event, uri, requestParams);
		event.addReturnParam(jsonObject);
		event.setSuccess(true);
	}
}
