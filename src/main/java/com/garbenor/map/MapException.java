package com.garbenor.map;

/**
 * Why no location could be had, or why a fix came without its address.
 */
public class MapException extends Exception {

	/** No fix came within the time-out of a request. */
	public static final int ERROR_TIMEOUT = 1;
	/** No location provider could be asked (none on the device, or no permission). */
	public static final int ERROR_NO_PROVIDER = 2;
	/** The fix is good but its address could not be looked up. */
	public static final int ERROR_ADDRESS = 3;

	private final int mErrorCode;

	public MapException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
