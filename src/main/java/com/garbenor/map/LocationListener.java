package com.garbenor.map;

import android.os.Bundle;

/**
 * Receives the fixes of LocationManagerProxy.requestLocationData on the main thread, and the
 * providers' state changes.
 */
public interface LocationListener {

	public void onLocationChanged(XLocation location);

	public void onStatusChanged(String provider, int status, Bundle extras);

	public void onProviderEnabled(String provider);

	public void onProviderDisabled(String provider);
}
