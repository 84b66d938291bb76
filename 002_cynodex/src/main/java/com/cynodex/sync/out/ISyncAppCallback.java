package com.cynodex.sync.out;

import com.cynodex.sync.response.ISyncResponse;

/**
 * Callback that returns an ISyncResponse object to the application.
 *
 */
public interface ISyncAppCallback {
	
	/**
	 * Receives the sync response meant for the application.
	 */
	public void onResponse(ISyncResponse response);

}
