package com.garbenor.core.bmp;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The app's image downloader for Universal-Image-Loader; subclasses override the stream hooks
 * (getStreamFromNetwork, getStreamFromOtherSource ...) for their own sources.
 */
public class XImageDownloader extends BaseImageDownloader {
	
	public XImageDownloader(Context context) {
		super(context);
	}
}
