/*
 * Holds one media item: its content URI, file path, date taken and MIME type. isVideo and isImage
 * check the MIME prefix, so the MIME type must be non-null. equals also matches a String against
 * the path and a Uri against the URI, which lets lookups use either.
 */
package com.garbenor.gallery;

import android.net.Uri;

public class IMedia{
	
	public Uri mUri;
	public String mDataPath;
	public long mDateTaken;
	public String mMimeType;
	
	public IMedia(Uri uri,String data_path,long dateTaken,String mimeType) {
		mUri = uri;
		mDataPath = data_path;
		mDateTaken = dateTaken;
		mMimeType = mimeType;
	}
	
	public Uri getUri(){
		return mUri;
	}

	public String getDataPath() {
		return mDataPath;
	}
	
	public String getMimeType(){
		return mMimeType;
	}
	
	public long getDateTaken(){
		return mDateTaken;
	}

	public boolean isVideo(){
		// For example, "video/mp4" is a video and "image/jpeg" is an image, while any other prefix
		// is neither.
		return mMimeType.startsWith("video/");
	}
	
	public boolean isImage(){
		return mMimeType.startsWith("image/");
	}

	/**
	 * A String compares with mDataPath and a Uri compares with mUri. Any other object falls back
	 * to identity through Object.equals.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null){
			return false;
		}
		if(o instanceof String){
			return ((String)o).equals(mDataPath);
		}
		if(o instanceof Uri){
			return ((Uri)o).equals(mUri);
		}
		
		return super.equals(o);
	}

	/**
	 * Picked at compile time when the argument's static type is Uri, and needs mUri to be
	 * non-null.
	 */
	public boolean equals(Uri uri) {
		return mUri.equals(uri);
	}
}
