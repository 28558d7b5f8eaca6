package com.garbenor.core.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the String map pushed as extra request params.
 */
public class HttpMapValueBuilder {
	
	private final HashMap<String, String> mValues = new HashMap<String, String>();
	
	public HttpMapValueBuilder put(String key, String value) {
		mValues.put(key, value);
		return this;
	}
	
	public Map<String, String> build() {
		return mValues;
	}
}
