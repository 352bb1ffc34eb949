// Stand-in for the Baidu location SDK's client: after start(), requestLocation() hands the newest last-known fix of Android's LocationManager to the listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/** The mode does not matter here: the device's last known fix is read whatever it is. */
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	/** Calls the listeners directly, on the caller's thread; nothing when stopped or no fix is known. */
	public void requestLocation() {
		if (!started) {
			return;
		}
		// Android's raw last-known fix is passed on as it is, while Baidu's client works out its
		// own fix through its location service and reports it later.
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		Location best = null;
		for (String p : lm.getAllProviders()) {
			try {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
			} catch (IllegalArgumentException e) {
			}
		}
		if (best != null) {
			BDLocation fix = new BDLocation(best.getLatitude(), best.getLongitude());
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(fix);
			}
		}
	}
}
