/*
 * Extends EasyRunner2 by parsing the array under a settable key, "list" by default, of the
 * top-level JSON into items of the given class.
 */
package com.garbenor.videolive.video;

import com.garbenor.core.Event;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONObject;

public class EasyListRunner2 extends EasyRunner2 {

	private String mJsonListKey = "list";
	Class<?> mItemClass;
	
	public EasyListRunner2(String url,Class<?> itemClass) {
		super(url);
		mItemClass = itemClass;
	}
	
	public EasyListRunner2 jsonListKey(String key){
		mJsonListKey = key;
		return this;
	}

	@Override
	protected void onHanldeResult(Event event, String result) throws Exception {
		// Runs first, so the list follows the raw text and JSONObject among the return parameters.
		super.onHanldeResult(event, result);
		
		JSONObject json = new JSONObject(result);
		Object obj = JsonParseUtils.parseArrays(json, mJsonListKey, mItemClass);
		event.addReturnParam(obj);
	}

}
