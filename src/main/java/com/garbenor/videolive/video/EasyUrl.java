/*
 * Server API paths; EasyRunner and EasyRunner2 prefix such relative paths with http, EasyConfig.ip
 * and their own port.
 */
package com.garbenor.videolive.video;

public class EasyUrl {

	public static final String List = "/api/v1/getrtsplivesessions";
	public static final String List2 = "/rtsp/list";
}
