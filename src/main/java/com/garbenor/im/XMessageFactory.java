package com.garbenor.im;

import android.database.Cursor;

/**
 * Builds the IM messages, new or read back from a cursor.
 */
public interface XMessageFactory {

	public XMessage createXMessage(String packetId, int mainType);

	public XMessage createXMessage(Cursor cursor);
}
