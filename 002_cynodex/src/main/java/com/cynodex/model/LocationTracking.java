/*
 * Stores one location sample per LOCATION_TRACKING row: latitude and longitude as text, plus an
 * INTEGER TRACK_TIMESTAMP that is read back as a Long. Unlike the other tables here, it lists
 * OBJECT_STATUS and SYNC_STATUS among its own columns. It also passes an empty GID list, so no
 * column is named as a GID field.
 */
package com.cynodex.model;

public class LocationTracking extends DataStructure {
	/*
	 * Constants
	 */
    public static final String [] PRIMARY_KEYS = { "LID" };
    public static final String [] GID_FIELDS = {};
	public final static String TABLE_NAME = "LOCATION_TRACKING";
	
	/*
	 * Field Names
	 */
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    public static final String TRACK_TIMESTAMP = "TRACK_TIMESTAMP";

    public static final String FIELD_OBJECT_STATUS = "OBJECT_STATUS";
    public static final String FIELD_SYNC_STATUS = "SYNC_STATUS";
    
    public final static String[] FIELD_NAMES = { "LID", "TIME_STAMP", FIELD_OBJECT_STATUS, FIELD_SYNC_STATUS, LATITUDE, LONGITUDE, TRACK_TIMESTAMP };
    public final static String[] FIELD_TYPES = { "TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "INTEGER" };

    
	public LocationTracking() {
		super(TABLE_NAME, true, FIELD_NAMES, FIELD_TYPES, GID_FIELDS);		
	}
	
	public String getLatitude() {
		return (String) getField(LATITUDE);
	}

	public void setLatitude(String latitude) {
        setField(LATITUDE, latitude);
	}

	public String getLongitude() {
		return (String) getField(LONGITUDE);
	}

	public void setLongitude(String longitude) {
        setField(LONGITUDE, longitude);
	}

	/**
	 * The cast expects the INTEGER column to hold a Long; a null field value passes through the
	 * cast as null.
	 */
	public Long getTrackTimestamp() {
		return (Long) getField(TRACK_TIMESTAMP);
	}

	public void setTrackTimestamp(Long trackTimestamp) {
        setField(TRACK_TIMESTAMP, trackTimestamp);
	}
}
