/*
 * Posts to the module-list endpoint and passes the response's "list" string and the current
 * mIsX1Phone flag to setModules. A missing "list" key makes getString throw, so the event is not
 * marked successful.
 */
package com.garbenor.waiqing.vediolive.http;

import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

import org.json.JSONObject;

public class GetMdules extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		JSONObject json = doPost(event, URLUtils.GetMdules, null);
		VedioLiveApplication.setModules(json.getString("list"),VedioLiveApplication.mIsX1Phone);
		event.setSuccess(true);
	}

}
