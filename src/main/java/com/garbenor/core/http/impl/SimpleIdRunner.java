package com.garbenor.core.http.impl;

import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.Map;

/**
 * Posts an id to a fixed url. Pushed with (String id [, Map&lt;String,String&gt; extra params]);
 * the id is sent as "id" (left out when null) together with the map. The reply JSONObject is the
 * return param.
 */
public class SimpleIdRunner extends XHttpRunner {
	
	private final String mUrl;
	
	public SimpleIdRunner(String url) {
		mUrl = url;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		RequestParams params = new RequestParams();
		params.put("id", (String) event.getParamAtIndex(0));
		Map<String, String> values = event.findParam(Map.class);
		if (values != null) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				params.put(entry.getKey(), entry.getValue());
			}
		}
		JSONObject json = doPost(event, mUrl, params);
		event.addReturnParam(json);
		event.setSuccess(true);
	}
}
