package com.baidu.mapapi.map;

/**
 * Stand-in for the location service's map data (Baidu map SDK): a location for a map layer.
 */
public class MyLocationData {
	float accuracy;
	float direction;
	double latitude;
	double longitude;

	public static class Builder {
		private MyLocationData data = new MyLocationData();

		public Builder accuracy(float accuracy) {
			data.accuracy = accuracy;
			return this;
		}

		public Builder direction(float direction) {
			data.direction = direction;
			return this;
		}

		public Builder latitude(double latitude) {
			data.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			data.longitude = longitude;
			return this;
		}

		public MyLocationData build() {
			return data;
		}
	}
}
