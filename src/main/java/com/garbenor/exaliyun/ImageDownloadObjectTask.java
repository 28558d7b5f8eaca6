package com.garbenor.exaliyun;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Opens a stored picture for reading (GET). uri is the object's URL, or its key.
 */
public class ImageDownloadObjectTask {

	private final String mUri;
	private InputStream mInputStream;

	public ImageDownloadObjectTask(String uri) {
		mUri = uri;
	}

	/**
	 * Makes the request on the calling thread; returns the picture's bytes to read (the same
	 * stream as getInputStream), which the reader closes.
	 */
	public InputStream getResult() throws IOException {
		HttpURLConnection connection = ObjectStore.open(mUri.contains("://") ? mUri : ObjectStore.url(mUri), "GET");
		ObjectStore.check(connection);
		mInputStream = connection.getInputStream();
		return mInputStream;
	}

	public InputStream getInputStream() {
		return mInputStream;
	}
}
