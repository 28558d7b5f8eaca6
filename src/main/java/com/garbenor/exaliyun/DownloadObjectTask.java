package com.garbenor.exaliyun;

import com.garbenor.core.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches the object key into a local file (GET), making the file's folders.
 */
public class DownloadObjectTask {

	private final String mKey;
	private final String mLocalPath;

	/**
	 * event is the runner's event; the store reports no progress to it.
	 */
	public DownloadObjectTask(String key, String localPath, Event event) {
		mKey = key;
		mLocalPath = localPath;
	}

	/**
	 * Downloads on the calling thread; returns the local file.
	 */
	public File getResult() throws IOException {
		HttpURLConnection connection = ObjectStore.open(ObjectStore.url(mKey), "GET");
		ObjectStore.check(connection);
		File file = new File(mLocalPath);
		File dir = file.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		InputStream in = connection.getInputStream();
		try {
			ObjectStore.copy(in, new FileOutputStream(file));
		} finally {
			in.close();
			connection.disconnect();
		}
		return file;
	}
}
