// Stand-in for the Baidu location SDK's client options: keeps the location mode, which the stand-in does not need.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

	LocationMode mode = LocationMode.Hight_Accuracy;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}
}
