package com.garbenor.exaliyun;

import com.garbenor.core.Event;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Stores a local file as the object key (PUT with the given Content-Type).
 */
public class UploadObjectTask {

	private final String mKey;
	private final String mContentType;
	private final String mLocalPath;

	/**
	 * event is the runner's event; the store reports no progress to it.
	 */
	public UploadObjectTask(String key, String contentType, String localPath, Event event) {
		mKey = key;
		mContentType = contentType;
		mLocalPath = localPath;
	}

	/**
	 * Uploads on the calling thread; returns the object's URL.
	 */
	public String getResult() throws IOException {
		String url = ObjectStore.url(mKey);
		File file = new File(mLocalPath);
		HttpURLConnection connection = ObjectStore.open(url, "PUT");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", mContentType);
		connection.setFixedLengthStreamingMode((int) file.length());
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				ObjectStore.copy(in, connection.getOutputStream());
			} finally {
				in.close();
			}
			ObjectStore.check(connection);
		} finally {
			connection.disconnect();
		}
		return url;
	}
}
