/*
 * Routes every image fetch through an object-storage download task instead of plain HTTP and
 * returns the task's input stream once getResult has completed.
 */
package com.garbenor.waiqing.exaliyun;

import android.content.Context;

import com.garbenor.core.bmp.XImageDownloader;
import com.garbenor.exaliyun.ImageDownloadObjectTask;

import java.io.IOException;
import java.io.InputStream;

public class AliyunImageDownloader extends XImageDownloader{

	public AliyunImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
		ImageDownloadObjectTask aliyunTask = new ImageDownloadObjectTask(imageUri);
		aliyunTask.getResult();
		return aliyunTask.getInputStream();
	}

	/**
	 * Network URIs are sent to the same storage path, so the base class never opens a plain HTTP
	 * connection.
	 */
	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		return getStreamFromOtherSource(imageUri,extra);
	}

	
}
