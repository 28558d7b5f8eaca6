package com.garbenor.map;

import android.location.Location;

/**
 * A location fix as the map SDK gives it (getLocation(): its own fix object, a Location), with
 * the address text looked up for it.
 */
public class XLocation {

	private final Location mLocation;
	private final String mAddress;
	private final String mStreet;
	private final MapException mException;

	/**
	 * address and street may be null (not asked for); exception tells what went wrong while
	 * making this fix, or is null.
	 */
	public XLocation(Location location, String address, String street, MapException exception) {
		mLocation = location;
		mAddress = address;
		mStreet = street;
		mException = exception;
	}

	public double getLatitude() {
		return mLocation.getLatitude();
	}

	public double getLongitude() {
		return mLocation.getLongitude();
	}

	public String getAddress() {
		return mAddress;
	}

	public String getStreet() {
		return mStreet;
	}

	public MapException getException() {
		return mException;
	}

	/** The map SDK's own fix object. */
	public Object getLocation() {
		return mLocation;
	}

	/** When the fix was made (ms since 1970). */
	long getTime() {
		return mLocation.getTime();
	}
}
