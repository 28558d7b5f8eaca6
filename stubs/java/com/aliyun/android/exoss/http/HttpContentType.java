/*
 * Stand-in for the Aliyun OSS SDK, which no registry serves: content types of stored objects.
 * toString() gives the Content-Type header value. DIR is the generic type under which the app
 * stores its uploads (pictures, videos) whatever their kind: plain bytes.
 */
package com.aliyun.android.exoss.http;

public enum HttpContentType {
	DIR("application/octet-stream");

	private final String mType;

	HttpContentType(String type) {
		mType = type;
	}

	@Override
	public String toString() {
		return mType;
	}
}
