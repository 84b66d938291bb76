package com.cynodex.login;

import android.content.Context;

import com.cynodex.database.DBException;
import com.cynodex.exception.ApplicationException;
import com.cynodex.sync.SyncConstants;
import com.cynodex.sync.out.ISyncFrameworkCallback;

/**
 * This Interface provides callback specific to Demo mode operation
 * 
 */
public interface DemoModeListener {

	/**
	 * Initializes the application for demo mode
	 */
	void initializeApplication();
	
	/**
	 *  
	 * @param context
	 */
	void applicationStartedInDemoMode(Context context);
	
	/**
	 * Callback to handle outbox sync requests
	 * @param requestId 
	 * @param requestType - Message Request type is an enumeration of the following types
	 * Message request represents the message
	 * Authentication request represents Authentication 
	 * Metadata request represents Metadata download request
	 * @param requestData 
	 * @param callback
	 * @throws ApplicationException
	 * @throws DBException
	 */
	void handleSyncRequest(String requestId, SyncConstants.MESSAGE_REQUEST_TYPE requestType, String requestData, ISyncFrameworkCallback callback) throws ApplicationException, DBException;
	
	/**
	 * Cancels the demo mode operation
	 */
	void cancelDemoMode();
}
