/*
 * Default XMessageFactory that builds XMessage objects from a packet id and main type, or from a
 * Cursor.
 */
package com.garbenor.im;

import android.database.Cursor;

public class MessageFactoryImpl implements XMessageFactory{

	@Override
	public XMessage createXMessage(String packetId, int mainType) {
		return new XMessage(packetId, mainType);
	}

	@Override
	public XMessage createXMessage(Cursor cursor) {
		return new XMessage(cursor);
	}

}
