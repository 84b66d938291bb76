package com.cynodex.sync.out;

import com.cynodex.sync.response.ISyncResponse;

/**
 * Callback through which the framework receives sync responses.
 *
 */
public interface ISyncFrameworkCallback {
	
	/**
	 * Receives the sync response meant for the framework.
	 */
	void onResponse(ISyncResponse iResponse);

}
