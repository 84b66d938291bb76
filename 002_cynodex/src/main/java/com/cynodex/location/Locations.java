/*
 * Tracks the device location on a timer when the framework settings turn it on, and stores each
 * fix as a LOCATION_TRACKING row. One shared instance registers itself as the LocationManager
 * listener in RegisterForLocationTracking. That method reads the interval, days and hours once and
 * keeps them in fields. onLocationChanged checks each fix against those fields through
 * isTrackingTime and then inserts it through the framework data manager. destroy unregisters the
 * listener and drops the instance, so tracking starts again only through a new registration.
 */
package com.cynodex.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.google.common.base.Strings;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.logger.Logger;
import com.cynodex.model.LocationTracking;
import com.cynodex.utils.FrameworkHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Location tracking as configured by the server in the framework settings LOCATION_TRACKING*:
 * LOCATION_TRACKING (YES/true switches it on), LOCATION_TRACKING_INTERVAL (minutes between fixes),
 * LOCATION_TRACKING_DAYS (comma separated days of the week, as numbers 1=Sunday..7=Saturday or as
 * names such as MON) and LOCATION_TRACKING_START / LOCATION_TRACKING_END (HH:mm).
 * Every fix inside the tracking days and hours is stored in the framework table LOCATION_TRACKING.
 */
public class Locations implements LocationListener {

	/**
	 * Used when LOCATION_TRACKING_INTERVAL is null or empty; 5 minutes become 300000 ms in the
	 * update request.
	 */
	private static final int DEFAULT_TRACKING_INTERVAL_MINUTES = 5;

	private static Locations locations = null;

	/**
	 * Non-null only once updates were requested successfully; it marks the instance as registered
	 * and is what destroy unregisters.
	 */
	private LocationManager locationManager = null;

	/**
	 * Copied from the settings at registration, so a later settings change takes effect only after
	 * destroy and a new registration; null or empty means no restriction.
	 */
	private String trackingDays = null;
	private String trackingStart = null;
	private String trackingEnd = null;

	private Locations() {
	}

	public static Locations getInstance() {
		if (locations == null) {
			locations = new Locations();
		}
		return locations;
	}

	/**
	 * Removes the updates before dropping the instance so the old listener gets no further fixes;
	 * a later getInstance returns a new, unregistered instance.
	 */
	public static void destroy() {
		if (locations != null) {
			if (locations.locationManager != null) {
				locations.locationManager.removeUpdates(locations);
				locations.locationManager = null;
			}
			locations = null;
			Logger.i("Destroyed");
		} else {
			Logger.i("Destroy not required. Already null.");
		}
	}

	/**
	 * Returns at once when already registered, so repeated calls never request updates twice.
	 */
	public void RegisterForLocationTracking() {
		if (locationManager != null) {
			return;
		}
		try {
			FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager.getInstance();
			String locationTracking = frameworkSettingsManager.getLocationTracking();
			if (!("YES".equalsIgnoreCase(locationTracking) || "true".equalsIgnoreCase(locationTracking))) {
				Logger.i("Location tracking is not enabled.");
				return;
			}

			Context context = FrameworkHelper.getApplicationContext();
			boolean fineLocation = ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			boolean coarseLocation = ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			if (!fineLocation && !coarseLocation) {
				Logger.i("Location tracking is enabled but the location permission is not granted.");
				return;
			}

			int intervalMinutes = DEFAULT_TRACKING_INTERVAL_MINUTES;
			String interval = frameworkSettingsManager.getLocationTrackingInterval();
			if (!Strings.isNullOrEmpty(interval)) {
				// A value that is not a whole number throws here; the catch below logs it, and
				// tracking stays off with locationManager still null.
				intervalMinutes = Integer.parseInt(interval.trim());
			}
			trackingDays = frameworkSettingsManager.getLocationTrackingDays();
			trackingStart = frameworkSettingsManager.getLocationTrackingStart();
			trackingEnd = frameworkSettingsManager.getLocationTrackingEnd();

			// GPS needs the fine permission; with only the coarse one the network provider is
			// used.
			String provider = fineLocation ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// A minimum distance of 0 makes updates depend on time alone, and the main looper
			// delivers onLocationChanged on the main thread.
			manager.requestLocationUpdates(provider, intervalMinutes * 60 * 1000L, 0, this, Looper.getMainLooper());
			// Set only after the request succeeded, so a failed attempt can be retried by a later
			// call.
			locationManager = manager;

			Logger.i("Location tracking started. Provider: " + provider + " Interval (minutes): " + intervalMinutes);

		} catch (Exception e) {
			Logger.e("Exception caught while registering for location tracking.", e);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Checked against the device clock at delivery time, not against the fix's own timestamp.
		if (!isTrackingTime(Calendar.getInstance())) {
			return;
		}
		try {
			LocationTracking locationTracking = new LocationTracking();
			locationTracking.setLatitude(String.valueOf(location.getLatitude()));
			locationTracking.setLongitude(String.valueOf(location.getLongitude()));
			locationTracking.setTrackTimestamp(location.getTime());
			locationTracking.setObjectStatus(IDataStructure.OBJECT_STATUS.ADD);
			locationTracking.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);

			FrameworkManager.getInstance().getDataManager().insert(locationTracking);

		} catch (Exception e) {
			Logger.e("Exception caught while storing the tracked location.", e);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	private boolean isTrackingTime(Calendar now) {
		if (!Strings.isNullOrEmpty(trackingDays)) {
			String dayNumber = String.valueOf(now.get(Calendar.DAY_OF_WEEK));
			String dayName = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);
			boolean trackingDay = false;
			for (String day : trackingDays.split(",")) {
				day = day.trim();
				// A number must match exactly, and a name matches on its first three letters in
				// any case. Example: on a Wednesday DAY_OF_WEEK is 4 and the short name is Wed, so
				// "2, wed" matches through "wed", and "Wednesday" would also match, but "We"
				// matches nothing.
				if (day.equals(dayNumber) || (day.length() >= 3 && dayName.regionMatches(true, 0, day, 0, 3))) {
					trackingDay = true;
				}
			}
			if (!trackingDay) {
				return false;
			}
		}

		// Times are compared as text and both bounds are inclusive: with start 08:00 and end
		// 17:30, a fix at 17:30 is stored and one at 17:31 is not.
		String time = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(now.getTime());
		if (!Strings.isNullOrEmpty(trackingStart) && time.compareTo(trackingStart.trim()) < 0) {
			return false;
		}
		if (!Strings.isNullOrEmpty(trackingEnd) && time.compareTo(trackingEnd.trim()) > 0) {
			return false;
		}
		return true;
	}
}
