package com.garbenor.exaliyun;

/**
 * Where the object store is: the backend gives its bucket and endpoint (host[:port]) at login.
 * An object's URL is getOSSServer() + "/" + key.
 */
public class AliyunKey {

	private static String sBucket;
	private static String sEndpoint;

	/**
	 * Host and path of the image service, under which "<key>@<processing>" gives a processed
	 * copy of a stored picture (as "http://" + OSS_IMAGE_SERVICE + "/" + key + "@...").
	 */
	public static String OSS_IMAGE_SERVICE;

	public static void initHost(String bucket, String endpoint) {
		sBucket = bucket;
		sEndpoint = endpoint;
		OSS_IMAGE_SERVICE = endpoint + "/" + bucket;
	}

	public static String getOSSServer() {
		return "http://" + sEndpoint + "/" + sBucket;
	}
}
