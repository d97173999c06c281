package com.baidu.location;

import android.location.Location;

/**
 * Stand-in for the location service (Baidu location SDK): one fix, taken from an Android Location.
 */
public class BDLocation {
	private Location location;

	BDLocation(Location location) {
		this.location = location;
	}

	public float getRadius() {
		return location.getAccuracy();
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}
}
