package com.garbenor.im;

import android.database.Cursor;

/**
 * An IM message: the id of the packet that carries it and its main type.
 */
public class XMessage {

	public static final String COLUMN_PACKET_ID = "packet_id";
	public static final String COLUMN_TYPE = "type";

	protected String mId;
	protected int mType;

	public XMessage(String packetId, int mainType) {
		mId = packetId;
		mType = mainType;
	}

	/**
	 * Reads the message from the cursor's current row.
	 */
	public XMessage(Cursor cursor) {
		mId = cursor.getString(cursor.getColumnIndex(COLUMN_PACKET_ID));
		mType = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
	}
}
