/*
 * Callback through which registered listeners receive each new location update.
 */
package com.zenberix.scanditsdk.analytics;

import android.location.Location;

public interface LocationHubListener {
	public void onLocationUpdate(Location location);
}
