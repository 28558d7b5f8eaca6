package com.garbenor.core.http.impl;

import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.Map;

/**
 * Posts the pushed Map&lt;String,String&gt; as params to a fixed url and returns the reply parsed
 * into the item class (JsonParseUtils.buildObject) as the return param.
 */
public class SimpleGetDetailRunner extends XHttpRunner {
	
	private final String mUrl;
	private final Class<? extends IDObject> mItemClass;
	
	public SimpleGetDetailRunner(String url, Class<? extends IDObject> itemClass) {
		mUrl = url;
		mItemClass = itemClass;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		RequestParams params = new RequestParams();
		Map<String, String> values = event.findParam(Map.class);
		if (values != null) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				params.put(entry.getKey(), entry.getValue());
			}
		}
		JSONObject json = doPost(event, mUrl, params);
		IDObject item = JsonParseUtils.buildObject(mItemClass, json);
		if (item != null) {
			event.addReturnParam(item);
		}
		event.setSuccess(true);
	}
}
