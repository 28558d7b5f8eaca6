package com.garbenor.map.impl.gd;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.garbenor.map.MapException;
import com.garbenor.map.XLocation;
import com.garbenor.map.XMap;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * AMap (Gaode): fixes are AMapLocations. The address is the one Android's Geocoder gives for the
 * fix (its address lines, the street from the thoroughfare); where no geocoder or no answer can be
 * had, it is the fix's coordinates ("30.274100,120.155100"), and a failed lookup is also told by the
 * location's detail and exception.
 */
public class GDMapCreator implements XMap.MapCreator {

	@Override
	public XLocation createLocation(Context context, Location fix, boolean needDesc) {
		AMapLocation location = new AMapLocation(fix);
		if (!needDesc) {
			return new XLocation(location, null, null, null);
		}
		String address = null;
		String street = null;
		MapException exception = null;
		if (Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (list != null && !list.isEmpty()) {
					Address a = list.get(0);
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
						sb.append(i > 0 ? " " : "").append(a.getAddressLine(i));
					}
					address = sb.length() > 0 ? sb.toString() : null;
					street = a.getThoroughfare();
				}
			} catch (IOException e) {
				location.setLocationDetail(e.getMessage());
				exception = new MapException(MapException.ERROR_ADDRESS, e.getMessage());
			}
		}
		if (address == null) {
			address = String.format(Locale.US, "%.6f,%.6f", fix.getLatitude(), fix.getLongitude());
		}
		return new XLocation(location, address, street != null ? street : address, exception);
	}
}
