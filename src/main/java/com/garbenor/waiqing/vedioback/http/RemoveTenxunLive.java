/*
 * Event runner that posts the event's HashMap as form parameters to the end-live path. It ignores
 * the reply body and marks success once doPost returns without throwing.
 */
package com.garbenor.waiqing.vedioback.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.util.HashMap;

public class RemoveTenxunLive extends XHttpRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		String uri = VideoBack.getAPPURL() + VideoBack.getRemoveLive();
		RequestParams requestParams = new RequestParams(event.findParam(HashMap.class));
		doPost(event, uri, requestParams);
		event.setSuccess(true);
	}
}
