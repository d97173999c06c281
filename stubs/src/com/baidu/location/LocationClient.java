package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the location service (Baidu location SDK): after start() it reports, on the main
 * thread, the newest last-known location of any provider that Android's LocationManager has (a run
 * or a test sets it), and again every scan span until stop(). Nothing is reported while there is none.
 */
public class LocationClient {
	private Context context;
	private BDLocationListener listener;
	private int scanSpan;
	private boolean started;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable scan = new Runnable() {
		public void run() {
			if (!started) {
				return;
			}
			Location location = lastKnownLocation();
			if (location != null) {
				listener.onReceiveLocation(new BDLocation(location));
			}
			if (started && scanSpan >= 1000) {
				handler.postDelayed(this, scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		scanSpan = option.scanSpan;
	}

	public void start() {
		started = true;
		handler.removeCallbacks(scan);
		handler.post(scan);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		try {
			for (String provider : lm.getAllProviders()) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (newest == null || l.getTime() > newest.getTime())) {
					newest = l;
				}
			}
		} catch (SecurityException e) {
			// no location permission: nothing to report
		}
		return newest;
	}
}
