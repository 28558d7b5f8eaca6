/*
 * Contract for a media source: open a cursor over media rows, then build an IMedia from the
 * cursor's current row.
 */
package com.garbenor.gallery;

import android.database.Cursor;

public interface IMediaHanlder {
	
	public Cursor createMediaCursor();
	public IMedia loadMediaFromCursor(Cursor cursor)throws Exception;
}
