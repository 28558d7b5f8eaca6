/*
 * Stand-in for the AMap location SDK, which no registry serves: a location fix with the
 * provider's detail text (why a fix failed, or how it was made).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private String mLocationDetail;

	public AMapLocation(String provider) {
		super(provider);
	}

	public AMapLocation(Location location) {
		super(location);
	}

	public String getLocationDetail() {
		return mLocationDetail;
	}

	public void setLocationDetail(String locationDetail) {
		mLocationDetail = locationDetail;
	}
}
