package com.garbenor.videolive.video;

import com.garbenor.core.Event;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONObject;

/**
 * Reads the list under JalriNix.Body.<key> of the response.
 */
public class EasyListRunner extends EasyRunner {

	private String mJsonListKey = "Sessions";
	Class<?> mItemClass;
	
	public EasyListRunner(String url,Class<?> itemClass) {
		super(url);
		mItemClass = itemClass;
	}
	
	public EasyListRunner jsonListKey(String key){
		mJsonListKey = key;
		return this;
	}

	@Override
	protected void onHanldeResult(Event event, String result) throws Exception {
		// Super adds the raw string and JSONObject first, so the list is the third return param.
		super.onHanldeResult(event, result);
		
		// A missing JalriNix or Body key throws, so the event is not marked successful.
		JSONObject json = new JSONObject(result).getJSONObject("JalriNix").getJSONObject("Body");
		Object obj = JsonParseUtils.parseArrays(json, mJsonListKey, mItemClass);
		event.addReturnParam(obj);
	}

}
