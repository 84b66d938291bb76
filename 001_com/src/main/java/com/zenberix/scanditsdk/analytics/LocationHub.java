package com.zenberix.scanditsdk.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that keeps the latest location and passes each stored update to
 * registered listeners. Nothing here is synchronized, so getInstance and the listener list expect
 * a single calling thread.
 */
public class LocationHub implements LocationListener {

	private Location mLocation;
	private LocationManager mLocationManager;
	private static LocationHub sInstance = null;

	private long mUpdateStart = 0;
	private long mLastUpdate = 0;
	private boolean mIsActive = false;
	private boolean mIsActiveForMap = false;
	/**
	 * Accuracy threshold in meters. A fix better than this ends tracking, and accuracy gaps
	 * smaller than this are ignored when choosing between providers' last fixes.
	 */
	private static int DESIRED_ACCURACY = 50;
	
	private ArrayList<LocationHubListener> mListeners;

	/***
	 * Initialize the listeners.
	 */
	private LocationHub() {
		mListeners = new ArrayList<LocationHubListener>();
	}

	/***
	 * Start listening to location updates using the given context. To avoid
	 * using too much battery, the Location manager is only enabled if the last
	 * location update is at least five minutes old OR there has been no reading
	 * yet.
	 */
	public void start(Context context) {
		long now = System.currentTimeMillis();
		// Re-arm only when the last reading is over 5 minutes old and no session is open
		// (mUpdateStart is zero between sessions), or when there is no location at all. A null
		// location restarts even during an open session.
		if (((mLastUpdate < now - 300000) && (mUpdateStart == 0))
				|| (mLocation == null)) {
			// No updates in the last 300 seconds (5 minutes)
			mUpdateStart = now;
			mLocationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			String provider = mLocationManager.getBestProvider(criteria, true);
			if (provider != null) {
				mIsActive = true;
				if (mLocation == null) {
					mLocation = mLocationManager
							.getLastKnownLocation(provider);
				}
				// Requests updates every 5 ms and 5 m at most; onLocationChanged decides when to
				// stop.
				mLocationManager.requestLocationUpdates(provider, 5, 5,
						LocationHub.this);
			} else {
				// With no enabled provider, this counts as a finished attempt so the five-minute
				// wait applies. While mLocation is null, start still retries every time.
				mLastUpdate = now;
				mUpdateStart = 0;
			}
		}
	}

	/***
	 * Stop listening to location updates. Normally, this is automatically
	 * triggered by the LocationHub when new location updates are available.
	 */
	public void stop(boolean makeLocationInvalid) {
		// Map tracking keeps updates registered, so this does nothing while it is active.
		if (mIsActive && !mIsActiveForMap) {
			mIsActive = false;
			mLocationManager.removeUpdates(this);
			if (makeLocationInvalid) {
				mLocation = null;
			}
		}
	}
	
	public void addListener(LocationHubListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(LocationHubListener listener) {
		mListeners.remove(listener);
	}

	public void stopMapTracking(LocationHubListener listener) {
		if (mIsActiveForMap && !mIsActive) {
			mIsActiveForMap = false;
			mListeners.remove(listener);
			mLocationManager.removeUpdates(this);
		}
	}

	/***
	 * Get the singleton instance of the LocationHub.
	 */
	public static LocationHub getInstance() {
		if (sInstance == null) {
			sInstance = new LocationHub();
		}
		return sInstance;
	}

	/***
	 * Check if the location hub has a location stored.
	 */
	public boolean hasLocation() {
		if (mLocation != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Chooses among the last fixes of all enabled providers; returns null when none has a fix.
	 */
	public Location getLastKnownLocation(Context context) {
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		Location loc = null;
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		List<String> providers = mLocationManager.getProviders(true);
		for (String provider : providers) {
			Location tempLoc = mLocationManager.getLastKnownLocation(provider);

			if (loc == null) {
				loc = tempLoc;
			} else if (tempLoc != null) {
				float accuracyDiff = 0;
				if (loc.hasAccuracy() && tempLoc.hasAccuracy()) {
					// Positive when the candidate has the smaller accuracy radius. Gaps under
					// DESIRED_ACCURACY count as equal, e.g. 60 m against 20 m gives 40, treated as
					// 0.
					accuracyDiff = loc.getAccuracy() - tempLoc.getAccuracy();
					if (Math.abs(accuracyDiff) < DESIRED_ACCURACY) {
						accuracyDiff = 0;
					}
				}
				// The newer location is determined
				// by an increased timestamp.
				long timeDiff = tempLoc.getTime() - loc.getTime();

				// The candidate wins only if it is not older and not clearly less accurate, so a
				// much more accurate but older fix is passed over.
				if (timeDiff >= 0 && accuracyDiff >= 0) {
					loc = tempLoc;
				}
			}
		}

		return loc;
	}

	/**
	 * Checks the permissions and returns true if it has successfully confirmed
	 * the permission to use the Android Location Manager.
	 */
	public boolean isLocationPermissionGranted(Context context) {
		PackageManager pm = context.getPackageManager();
		final int coarsePerm = pm.checkPermission(
				"android.permission.ACCESS_COARSE_LOCATION",
				context.getPackageName());
		final int finePerm = pm.checkPermission(
				"android.permission.ACCESS_FINE_LOCATION",
				context.getPackageName());
		// Either coarse or fine permission is enough.
		return coarsePerm == PackageManager.PERMISSION_GRANTED
				|| finePerm == PackageManager.PERMISSION_GRANTED;
	}

	/***
	 * Store the new location and notify the listeners. Tracking stops once the
	 * location is accurate enough or 30 seconds have passed since the start.
	 */
	@Override
	public void onLocationChanged(Location location) {
		long now = System.currentTimeMillis();
		
		// After tracking is turned off, updates are neither stored nor forwarded, but they can
		// still end the session below.
		if (mIsActive || mIsActiveForMap) {
			mLocation = location;
			notifyListeners();
		}

		// Stop fine tracking
		if ((location.hasAccuracy() && location.getAccuracy() < DESIRED_ACCURACY)
				|| now - mUpdateStart > 30000) {
			mLastUpdate = now;
			mUpdateStart = 0;
			stop(false);
		}
	}
	
	/**
	 * ArrayList's iterator is fail-fast, so a listener that adds or removes listeners from
	 * onLocationUpdate causes a ConcurrentModificationException.
	 */
	private void notifyListeners() {
		for (LocationHubListener listener : mListeners) {
			listener.onLocationUpdate(mLocation);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Not used.
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Not used.
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Not used.
	}

}
