package com.garbenor.core;

/**
 * A failure whose text is a string resource; the fail toast shows getStringId().
 */
public class StringIdException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private final int mStringId;
	
	public StringIdException(int stringId) {
		mStringId = stringId;
	}
	
	public int getStringId() {
		return mStringId;
	}
}
