/*
 * Queries the external MediaStore images or video table and turns each cursor row into an IMedia.
 * The factory methods pick the table, and the optional where clause and arguments are set by
 * chaining before createMediaCursor runs the query. loadMediaFromCursor then reads columns by
 * fixed indexes that mirror MEDIA_PROJECTION. Rows whose file is gone are deleted from the media
 * store during loading.
 */
package com.garbenor.gallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class SimpleIMediaHanlder implements IMediaHanlder{

	/**
	 * These indexes must stay in step with the order of MEDIA_PROJECTION, since rows are read by
	 * position.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_DATA_PATH = 1;
	private static final int INDEX_DATE_TAKEN = 2;
	private static final int INDEX_TITLE = 3;
	private static final int INDEX_MINI_THUMB_MAGIC = 4;
	private static final int INDEX_MIME_TYPE = 5;
	private static final int INDEX_DATE_MODIFIED = 6;
	
	public static final Uri ImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	public static final Uri VideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	
	protected static final String[] MEDIA_PROJECTION = {
		"_id",
		"_data",
		"datetaken",
		"title",
		"mini_thumb_magic",
		"mime_type",
		"date_modified"
	};
	
	
	public static SimpleIMediaHanlder createImageHalder(ContentResolver cr){
		return new SimpleIMediaHanlder(cr, ImageUri);
	}
	
	public static SimpleIMediaHanlder createVideoHalder(ContentResolver cr){
		return new SimpleIMediaHanlder(cr, VideoUri);
	}
	
	ContentResolver mContentResolver;
	Uri mBaseUri;
	String mWhereClause;
	String[] mWhereClauseArgs;
	
	public SimpleIMediaHanlder(ContentResolver cr,Uri baseUri) {
		mContentResolver = cr;
		mBaseUri = baseUri;
	}
	
	public SimpleIMediaHanlder setWhereClause(String s){
		mWhereClause = s;
		return this;
	}
	
	public SimpleIMediaHanlder setWhereClauseArgs(String[] s){
		mWhereClauseArgs = s;
		return this;
	}
	
	@Override
	public Cursor createMediaCursor() {
		return mContentResolver.query(mBaseUri, 
										MEDIA_PROJECTION, 
										whereClause(),
										whereClauseArgs(), null);
	}
	
	/**
	 * Subclasses can override these two to build the filter instead of using the setters; null
	 * leaves the query unfiltered.
	 */
	protected String whereClause(){
		return mWhereClause;
	}
	
	protected String[] whereClauseArgs(){
		return mWhereClauseArgs;
	}
	
    public Uri contentUri(long id) {
        // a base uri that already carries an id is returned as is
        try {
        	if(ContentUris.parseId(mBaseUri) != id){
        		Log.e("media", "id mismatch");
        	}
        	return mBaseUri;
        } catch (NumberFormatException ex) {
            // The plain table uri ends in a non-numeric segment, so parsing fails and the id is
            // appended, e.g. id 42 gives the table uri followed by /42.
            return ContentUris.withAppendedId(mBaseUri, id);
        }
    }

	@Override
	public IMedia loadMediaFromCursor(Cursor cursor) {
		long id = cursor.getLong(INDEX_ID);
		String data = cursor.getString(INDEX_DATA_PATH);
		long dateTaken = cursor.getLong(INDEX_DATE_TAKEN);
		// date_modified is in seconds, so it is scaled to milliseconds: 1500 becomes 1500000.
		if (dateTaken == 0) {
			dateTaken = cursor.getLong(INDEX_DATE_MODIFIED) * 1000;
		}
		long miniThumbMagic = cursor.getLong(INDEX_MINI_THUMB_MAGIC);
		String title = cursor.getString(INDEX_TITLE);
		String mimeType = cursor.getString(INDEX_MIME_TYPE);
		int nameLength = (title == null) ? 0 : title.length();
		File file = new File(data);
		if(file.exists() == false){
			// drop the stale media store entry for a file that no longer exists
			mContentResolver.delete(contentUri(id), null, null);
			// Callers must handle null, which means the row was skipped.
			return null;
		}else{
			// If both dates were zero, the file's own modification time is used.
			long timeModified = (dateTaken == 0) ? file.lastModified() : dateTaken;
			return new IMedia(contentUri(id), data, timeModified,mimeType);
		}
	}
	
	
}
