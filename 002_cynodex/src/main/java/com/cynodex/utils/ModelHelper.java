/*
 * Maps each framework table name to its model class; the static block fills the map once when the
 * class loads, and nothing changes it afterwards. getFrameworkTableNames hands out the names in
 * the order they were put, and getClassnameForTable turns one of those names back into the fully
 * qualified class name.
 */
package com.cynodex.utils;

import com.cynodex.model.ApplicationMeta;
import com.cynodex.model.AttachmentOutObject;
import com.cynodex.model.AttachmentQObject;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.ConflictBEObject;
import com.cynodex.model.FieldMeta;
import com.cynodex.model.FrameworkAttachment;
import com.cynodex.model.FrameworkSettings;
import com.cynodex.model.InObject;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.LocationTracking;
import com.cynodex.model.MobileAppSettings;
import com.cynodex.model.MobileUserSettings;
import com.cynodex.model.OutObject;
import com.cynodex.model.QueryFunction;
import com.cynodex.model.SentItemObject;
import com.cynodex.model.Settings;
import com.cynodex.model.StructureMeta;
import com.cynodex.model.SystemCredential;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tables of the framework database (as FrameworkManager creates them) and
 * the model class of each.
 */
public class ModelHelper {

	/**
	 * A LinkedHashMap keeps insertion order, so the names list follows the order of the puts
	 * below, where a HashMap would give no fixed order. If two classes shared one TABLE_NAME, the
	 * later put would replace the class but keep the first entry's position.
	 */
	private static final Map<String, Class<?>> FRAMEWORK_TABLES = new LinkedHashMap<String, Class<?>>();

	static {
		FRAMEWORK_TABLES.put(FrameworkSettings.TABLE_NAME, FrameworkSettings.class);
		FRAMEWORK_TABLES.put(ApplicationMeta.TABLE_NAME, ApplicationMeta.class);
		FRAMEWORK_TABLES.put(BusinessEntityMeta.TABLE_NAME, BusinessEntityMeta.class);
		FRAMEWORK_TABLES.put(StructureMeta.TABLE_NAME, StructureMeta.class);
		FRAMEWORK_TABLES.put(FieldMeta.TABLE_NAME, FieldMeta.class);
		FRAMEWORK_TABLES.put(SystemCredential.TABLE_NAME, SystemCredential.class);
		FRAMEWORK_TABLES.put(QueryFunction.TABLE_NAME, QueryFunction.class);
		FRAMEWORK_TABLES.put(MobileAppSettings.TABLE_NAME, MobileAppSettings.class);
		FRAMEWORK_TABLES.put(MobileUserSettings.TABLE_NAME, MobileUserSettings.class);
		FRAMEWORK_TABLES.put(LocationTracking.TABLE_NAME, LocationTracking.class);
		FRAMEWORK_TABLES.put(ConflictBEObject.TABLE_NAME, ConflictBEObject.class);
		FRAMEWORK_TABLES.put(FrameworkAttachment.TABLE_NAME, FrameworkAttachment.class);
		FRAMEWORK_TABLES.put(InfoMessage.TABLE_NAME, InfoMessage.class);
		FRAMEWORK_TABLES.put(InObject.TABLE_NAME, InObject.class);
		FRAMEWORK_TABLES.put(OutObject.TABLE_NAME, OutObject.class);
		FRAMEWORK_TABLES.put(SentItemObject.TABLE_NAME, SentItemObject.class);
		FRAMEWORK_TABLES.put(Settings.TABLE_NAME, Settings.class);
		FRAMEWORK_TABLES.put(AttachmentQObject.TABLE_NAME, AttachmentQObject.class);
		FRAMEWORK_TABLES.put(AttachmentOutObject.TABLE_NAME, AttachmentOutObject.class);
	}

	public static List<String> getFrameworkTableNames() {
		// A new list on each call, so a caller that changes it does not alter the map.
		return new ArrayList<String>(FRAMEWORK_TABLES.keySet());
	}

	/**
	 * @return the name of the model class of a framework table
	 */
	public static String getClassnameForTable(String tableName) {
		// Keys are matched as exact, case-sensitive strings; for a name not in the map, get
		// returns null and this line throws a NullPointerException.
		return FRAMEWORK_TABLES.get(tableName).getName();
	}
}
