package com.baidu.location;

/**
 * Stand-in for the location service (Baidu location SDK): the listener of a LocationClient.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
