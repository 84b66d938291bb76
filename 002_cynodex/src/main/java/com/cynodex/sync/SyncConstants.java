package com.cynodex.sync;

/**
 * Contains the constants used in Framework Sync
 */
public class SyncConstants 
{
	/**
     * Supported BE Message Actions
     */
    public enum BE_ACTION_TYPE
    {
        /**
         * Changing the order of these constants changes their ordinal() values.
         */
        A,
        M,
        D
    }
    
    /**
     * Synchronization mode
     */
    public enum SYNC_MODE
    {
        ASYNC, //asynchronous mode
        SYNC
    }
    
    /**
     * Request kinds for sync messages; RQST and REQ are separate constants.
     */
    public enum MESSAGE_REQUEST_TYPE
    {
        RQST,
        PULL,
        PUSH,
        QUERY,
        REQ
    }
}
