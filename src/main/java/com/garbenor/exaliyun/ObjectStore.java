package com.garbenor.exaliyun;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP to the object store, shared by the tasks: PUT an object's URL to store it, GET it to
 * read it. An answer other than 2xx is thrown as an IOException.
 */
final class ObjectStore {

	private ObjectStore() {
	}

	static String url(String key) {
		return AliyunKey.getOSSServer() + "/" + key;
	}

	/**
	 * Opens url with method; the caller sends the body (if any), then calls {@link #check}.
	 */
	static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		return connection;
	}

	static void check(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		if (code / 100 != 2) {
			connection.disconnect();
			throw new IOException(connection.getRequestMethod() + " " + connection.getURL() + ": HTTP " + code);
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
