/*
 * Holds one record of a table as a map from field name to value, with each field's SQL type name,
 * its GID field names and a modified flag. A structure is built either from the field metadata the
 * application manager returns for its table, which also adds framework columns such as LID and the
 * status fields, or from name and type arrays given by a subclass. Values enter through setField,
 * which turns the numeric framework columns into Long and tracks changes, or through
 * setFieldBasedOnDataType, which converts by the column's SQL type. Unset values are kept as a
 * private marker and read back as null.
 */
package com.cynodex.model;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.MissingFieldException;
import com.cynodex.exception.MissingFieldTypeException;
import com.cynodex.logger.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

abstract public class DataStructure implements IDataStructure {

	/**
	 * Marker stored in place of null, since a Hashtable accepts no null values; getField turns it
	 * back into null.
	 */
	private class NullObject {}
	
	/**
	 * Set from the first field meta in the metadata constructor; stays empty when the structure is
	 * built from arrays.
	 */
	private String beName = "";
	protected String tableName = "";
	/**
	 * Every known field has an entry from construction on, which is what lets setField refuse
	 * names it was never given.
	 */
	private Hashtable<String, Object> fields = new Hashtable<String, Object>();
	/**
	 * Field name to SQL type name such as TEXT, INTEGER, REAL or BLOB, read by
	 * setFieldBasedOnDataType to choose a conversion.
	 */
	private Hashtable<String, String> fieldTypes = new Hashtable<String, String>();
	private String[] gidFieldNames;
	private boolean isHeader = false;
	/**
	 * Set by setField when a value changes and cleared only through setModifiedFlag.
	 */
	private boolean isModified = false;
	
	/**
	 * Both collaborators are taken from their singletons when the instance is created; the data
	 * manager is used only by getInfoMessages.
	 */
	private ApplicationManager applicationManager = ApplicationManager.getInstance();
	private IDataManager frameworkDataManager = FrameworkManager.getInstance().getDataManager();
	
	/**
	 * initialize runs first so the framework fields and a fresh LID exist; createField below skips
	 * names already present, so a metadata field named LID keeps the generated value.
	 */
	public DataStructure(String tableName, boolean isHeader) throws DBException{
		this.tableName = tableName;
		this.isHeader = isHeader;
		initialize();
		FieldMeta[] fieldMetas = applicationManager.getFieldsMeta(tableName);
		
		// Without metadata no field or type can be set up, so construction fails.
		if(fieldMetas == null || fieldMetas.length == 0){
			throw new DBException(getClass().getName(), "DataStructure", "No field metas found for table: " + tableName);
		}
		
		beName = fieldMetas[0].getBeName();
		
		// Set Field Types
		for (FieldMeta fieldMeta : fieldMetas) {
			String dataName = fieldMeta.getFieldName();
			String dataType = fieldMeta.getSqlType();
			
			fieldTypes.put(dataName, dataType);
		}

		// Add framework field types
		fieldTypes.put("LID", "TEXT");
		fieldTypes.put("FID", "TEXT");
		fieldTypes.put("TIME_STAMP", "INTEGER");
		fieldTypes.put("OBJECT_STATUS", "INTEGER");
		fieldTypes.put("SYNC_STATUS", "INTEGER");
		fieldTypes.put("HAS_CONFLICT", "TEXT");

		// Add other field names and create gid names
		Vector<String> tempGids = new Vector<String>();
		for (FieldMeta fieldMeta : fieldMetas) {
			String fieldName = fieldMeta.getFieldName();
			createField(fieldName);
			if(fieldMeta.isGid()){
				tempGids.addElement(fieldName);
			}
		}
		
		// Gid field names
		int size = tempGids.size();
		// GID names keep the metadata order, which is also the order getGids returns values in.
		gidFieldNames = new String[size];
		for (int i = 0; i < size; i++) {
			gidFieldNames[i] = tempGids.elementAt(i);
		}
	}
	
	// Builds the structure from the given field names and types instead of looking up FieldMeta data.
	DataStructure(String tableName, boolean isHeader, String[] fieldNames, String[] fieldTypes, String[] gidFieldNames) {
		this.tableName = tableName;
		this.isHeader = isHeader;
		// The array is kept as passed; getGids throws if it is null.
		this.gidFieldNames = gidFieldNames;
		
		// Names and types pair by index, so fieldTypes must be at least as long as fieldNames.
		// initialize is not called, so only listed fields exist and setting an unlisted one such
		// as OBJECT_STATUS changes nothing.
		for (int i = 0; i < fieldNames.length; i++) {
			createField(fieldNames[i]);
			this.fieldTypes.put(fieldNames[i], fieldTypes[i]);
		}
		// Takes effect only when fieldNames contains LID; replacing the marker also sets the
		// modified flag.
		setField("LID", generateLID());
	}
	
	/**
	 * 32 hex characters: a random UUID with its dashes removed.
	 */
	private String generateLID(){
		return UUID.randomUUID().toString().replaceAll("-", "");
	}
	
	/**
	 * Creates the framework columns, HAS_CONFLICT only for a header and FID only otherwise, then
	 * seeds status and LID. These setField calls replace markers, so a structure built this way
	 * starts with isModified true.
	 */
	private void initialize() {
		createField("LID");
		createField("TIME_STAMP");
		createField("OBJECT_STATUS");
		createField("SYNC_STATUS");
		
		if(isHeader){
			createField("HAS_CONFLICT"); 
		}
		
		// The enum ordinal arrives as an Integer and setField stores it as a Long, e.g. ordinal 2
		// becomes 2L.
		setObjectStatus(IDataStructure.OBJECT_STATUS.ADD);
		setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
		
		if (!isHeader) {
			createField("FID");
		}
		
		setField("LID", generateLID());
	}
	
	@Override
	public String getBEName(){
		return beName;
	}
	
	@Override
	public String getTableName(){
		return tableName;
	}
	
	@Override
	public boolean isHeader(){
		return isHeader;
	}
	
	/**
	 * Adds a field holding the null marker; an existing field and its value are left alone.
	 */
	private void createField(String fieldName) {
		if (!fields.containsKey(fieldName)) {
			fields.put(fieldName, new NullObject());
		}
	}
	
	@Override
	public String getLid(){
		return (String) getField("LID");
	}
	
	@Override
	public void setLid(String lid){
		setField("LID", lid);
	}
	
	@Override
	public String getFid(){
		return (String) getField("FID");
	}
	
	@Override
	public void setFid(String fid){
		setField("FID", fid);
	}
	
	@Override
	public Long getTimeStamp(){
		// setField stores TIME_STAMP as a Long after converting String or Integer input, which
		// this cast relies on.
		return (Long)getField("TIME_STAMP");
	}
	
	@Override
	public void setTimeStamp(Long timeStamp){
		setField("TIME_STAMP", timeStamp);
	}

	@Override
	public IDataStructure.OBJECT_STATUS getObjectStatus() {
		// The stored Long is read as the enum ordinal, e.g. 1L gives values()[1]; an unset field
		// or an ordinal outside 0 to length-1 gives null.
		Long objectStatus = (Long) getField("OBJECT_STATUS");
		
		if (objectStatus == null) {
			return null;
		}
		if (0 <= objectStatus && objectStatus < IDataStructure.OBJECT_STATUS.values().length) {
			return IDataStructure.OBJECT_STATUS.values()[objectStatus.intValue()];
		}
		return null;
	}

	@Override
	public void setObjectStatus(IDataStructure.OBJECT_STATUS objectStatus) {
		// null is ignored rather than clearing the field.
		if (objectStatus == null) {
			return;
		}
		setField("OBJECT_STATUS", objectStatus.ordinal());
	}

	@Override
	public IDataStructure.SYNC_STATUS getSyncStatus() {
		// Decoded the same way as the object status.
		Long syncStatus = (Long) getField("SYNC_STATUS");
		
		if (syncStatus == null) {
			return null;
		}
		if (0 <= syncStatus && syncStatus < IDataStructure.SYNC_STATUS.values().length) {
			return IDataStructure.SYNC_STATUS.values()[syncStatus.intValue()];
		}
		return null;
	}

	@Override
	public void setSyncStatus(IDataStructure.SYNC_STATUS syncStatus) {
		if (syncStatus == null) {
			return;
		}
		setField("SYNC_STATUS", syncStatus.ordinal());
	}
	
	@Override
	public boolean getHasConflict(){
		// Only X, in either case, counts as a conflict; an empty string, an unset value and a
		// structure without HAS_CONFLICT all give false.
		Object hasConflict = getField("HAS_CONFLICT");
		
		if(hasConflict != null && "X".equalsIgnoreCase(hasConflict.toString())){
			return true;
		}
		
		return false;
	}
	
	@Override
	public void setHasConflict(boolean hasConflict){
		// false stores an empty string rather than null; on a non-header structure the field does
		// not exist and setField drops the value.
		if(hasConflict){
			setField("HAS_CONFLICT", "X");
		} else {
			setField("HAS_CONFLICT", "");
		}
	}

	@Override
	public boolean isModified() {
		return isModified;
	}
	
	@Override
	public void setModifiedFlag(boolean modified) {
		isModified = modified;
	}
	
	@Override
	public boolean setField(String fieldName, Object value){
		// null becomes the marker, which the change checks below treat as no value.
		if(value == null){
			value = new NullObject();
		} 
		
		// Numeric framework columns are normalised to Long: the text 42 and Integer 42 both become
		// 42L, while a Long or other type passes through. Unparsable text is logged and rejected
		// with false before anything is stored.
		switch (fieldName) {
		case "TIME_STAMP":
		case "OBJECT_STATUS":
		case "SYNC_STATUS":
		case "ATTACHMENT_STATUS":
			try {
				if(value instanceof String){
					value = Long.parseLong(String.valueOf(value));
				} else if (value instanceof Integer) {
					value = Long.valueOf(((Integer)value).longValue());
				}
			} catch (NumberFormatException e) {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "setField", "Incorrect data type for field: " + fieldName + " Data Type: " + fieldName.getClass().getName() + " Value: " + value);
				return false;
			}
			break;
		default:
			
			break;
		}
		
		// Only fields created at construction can be set; an unknown name returns false and stores
		// nothing.
		if(fields.containsKey(fieldName)){
			Object oldValue = fields.get(fieldName);
			
			// If NULL and value is NULL -> NO CHANGE
			
			// If NULL and value is not NULL -> CHANGE
			if(oldValue == null && !(value instanceof NullObject)){
				isModified = true;
			}
			
			// If NOT NULL and value is NULL -> CHANGE
			if(oldValue != null && (value instanceof NullObject)){
				isModified = true;
			}
			
			// If value is different -> CHANGE
			if((oldValue != null && !(value instanceof NullObject)) && !oldValue.toString().equals(value.toString())){
				isModified = true;
			}
			
			fields.put(fieldName, value);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean setFieldBasedOnDataType(String fieldName, Object value) throws MissingFieldException, MissingFieldTypeException{
		// Framework-managed columns are refused here, matched case-insensitively, and must be set
		// through setField or their own setters.
		if("CHECKSUM".equalsIgnoreCase(fieldName) || "LID".equalsIgnoreCase(fieldName) || "FID".equalsIgnoreCase(fieldName) || "TIME_STAMP".equalsIgnoreCase(fieldName) || "OBJECT_STATUS".equalsIgnoreCase(fieldName) || "SYNC_STATUS".equalsIgnoreCase(fieldName)){
			return false;
		}
		
		if(!fields.containsKey(fieldName)){
			String message = "Table " + tableName + " does not contain the field " + fieldName;
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "setFieldBasedOnDataType", message);
			return false;
		}
		
		if(fieldTypes == null){
			String message = "No field types found for table: " + tableName;
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "setFieldBasedOnDataType", message);
			throw new MissingFieldTypeException(message);
		}
		
		// Every write below goes straight into the map instead of through setField, so this method
		// never changes the modified flag.
		String fieldType = fieldTypes.get(fieldName);
		
		if(fieldType == null){
			String message = "Table " + tableName + " FieldType not found for the field " + fieldName;
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "setFieldBasedOnDataType", message);
			throw new MissingFieldTypeException(tableName, fieldName);
		}
		
		// If null, then no need for the datatype conversion. 
		if(value == null){
			value = new NullObject();
			fields.put(fieldName, value);
			return true;
		} 
		
		// Type names match case-insensitively; a type other than TEXT, INTEGER, REAL or BLOB
		// returns false with nothing stored.
		if("TEXT".equalsIgnoreCase(fieldType)){
			// TEXT fields store the value as given, empty strings included.
			fields.put(fieldName, value);
		} else if(value instanceof String && Strings.isNullOrEmpty((String) value)){
			value = new NullObject();
			fields.put(fieldName, value);
			return true;
		} else if("INTEGER".equalsIgnoreCase(fieldType)){
			try {
				// Parses the text form, so 7 and the text 7 both give 7L while 7.5 fails; the
				// exception is rethrown with table, field and value added.
				long longValue = Long.parseLong(String.valueOf(value));
				fields.put(fieldName, longValue);
			} catch (NumberFormatException e) {
				String message = "NumberFormatException - " + e.getMessage() + " Table name: " + tableName + " Field name: " + fieldName + "Field type: " + fieldType + " Field value: " + value;
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "setFieldBasedOnDataType", message);
				throw new NumberFormatException(message);
			}
		} else if("REAL".equalsIgnoreCase(fieldType)){
			try {
				// The text 2.5 gives 2.5; failures are rethrown with context as for INTEGER.
				double doubleValue = Double.parseDouble(String.valueOf(value));
				fields.put(fieldName, doubleValue);
			} catch (NumberFormatException e) {
				String message = "NumberFormatException - " + e.getMessage() + " Table name: " + tableName + " Field name: " + fieldName + "Field type: " + fieldType + " Field value: " + value;
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "setFieldBasedOnDataType", message);
				throw new NumberFormatException(message);
			}
		} else if("BLOB".equalsIgnoreCase(fieldType)){
			try {
				// A byte array is kept as it is; anything else is encoded from its text form with
				// the platform default charset.
				byte[] bytesValue = value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes();
				fields.put(fieldName, bytesValue);
			} catch (java.lang.ClassCastException e) {
				String message = "ClassCastException - " + e.getMessage() + " Table name: " + tableName + " Field name: " + fieldName + "Field type: " + fieldType + " Field value: " + value;
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "setFieldBasedOnDataType", message);
				throw new java.lang.ClassCastException(message);
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	@Override
	public Object getField(String fieldName){
		// An absent field and an unset one both give null here.
		Object value = fields.get(fieldName);
		
		if (value instanceof NullObject) {
			return null;
		} 
		
		return value;
	}
	
	@Override
	public Enumeration<String> getFieldNames(){
		// Keys include the framework columns created at construction, and getFieldCount counts
		// them too.
		return fields.keys();
	}
	
	@Override
	public String getFieldType(String fieldName){
		return fieldTypes.get(fieldName);
	}
	
	@Override
	public int getFieldCount(){
		return fields.size();
	}
	
	@Override
	public String[] getGidFieldNames(){
		return gidFieldNames;
	}
	
	@Override
	public Object[] getGids() throws DBException{
		if(gidFieldNames == null){
			throw new DBException(getClass().getName(), "getGids", "GID fields not found");
		}
		
		Object[] gidValues = new Object[gidFieldNames.length];
		for(int i = 0; i < gidFieldNames.length; i++){
			// Unset GID fields give null entries.
			gidValues[i] = getField(gidFieldNames[i]);
		}
		
		return gidValues;
	}
	
	@Override
	public String[] getChildrenTableNames() throws DBException{
		if(!isHeader){
			throw new DBException(getClass().getName(), "getChildrenTableNames", "Not a header structure. So cannot have children");
		}
		
		StructureMeta structureMeta = applicationManager.getStructureMeta(tableName);
		if(structureMeta == null){
			throw new DBException(getClass().getName(), "getChildrenTableNames", "Structure meta not found for structure: " + tableName);
		}
		
		// Lists every structure of this table's BE; the non-header ones are this structure's
		// children.
		StructureMeta[] structureMetas = applicationManager.getStructureMetas(structureMeta.getBeName());
		if(structureMetas == null){
			throw new DBException(getClass().getName(), "getChildrenTableNames", "Structure metas not found for BE: " + structureMeta.getBeName());
		}

		// All structures of the BE except the header one
		String[] childrenTableNames = new String[structureMetas.length - 1];
		
		int indexForChildrenTableNames = 0;
		for (StructureMeta meta : structureMetas) {
			if(!meta.getIsHeader()){
				childrenTableNames[indexForChildrenTableNames++] = meta.getStructName();
			}
		}
		
		return childrenTableNames;
	}
	
	@Override
	public InfoMessage[] getInfoMessages() throws DBException{
		StructureMeta structureMeta = applicationManager.getStructureMeta(tableName);
		String beName = structureMeta.getBeName();
		
		// Both values are quoted by toSqlLiteral; the BE name comes from this table's structure
		// meta, not from the beName field.
		String whereClause = "BE_NAME" + " = " + toSqlLiteral(beName) + " AND " + "BE_LID" + " = " + toSqlLiteral(getLid());
		
		IDataStructure[] dataStructures = frameworkDataManager.get("INFO_MESSAGE", whereClause, InfoMessage.class);
		
		// No matching message gives null, not an empty array.
		if(dataStructures == null || dataStructures.length <= 0){
			return null;
		}
		
		InfoMessage[] infoMessages = new InfoMessage[dataStructures.length];
		System.arraycopy(dataStructures, 0, infoMessages, 0, dataStructures.length);
		return infoMessages;
	}
	
	private static String toSqlLiteral(Object value){
		// Wraps the text in single quotes and doubles any quote inside, e.g. a'b becomes 'a''b'; a
		// null value becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * A Long is narrowed with wraparound, e.g. 4294967301L (2^32 + 5) gives 5; Float and Double
	 * are truncated toward zero, the Double after narrowing to float; any other type, null
	 * included, gives 0.
	 */
	protected int getInt(Object object){
		int value = 0;
		
		if(object instanceof Long){
			long longObject = 0L;
			longObject = ((Long)object);
			int intObject = (int) longObject;
			value = intObject;
		} else if(object instanceof Float){
			float floatObject = 0f;
			floatObject = ((Float)object);
			int intObject = (int) floatObject;
			value = intObject;
		} else if(object instanceof Double){
			double floatObject = 0f;
			floatObject = ((Double)object).floatValue();
			int intObject = (int) floatObject;
			value = intObject;
		} else if(object instanceof Integer){
			int intObject = 0;
			intObject = ((Integer)object);
			value = intObject;
		}
		
		return value;
	}
	
	/**
	 * Float and Double are truncated toward zero, e.g. -2.9 gives -2; types other than Long,
	 * Float, Double and Integer, null included, give 0.
	 */
	protected long getLong(Object object){
		long value = 0;
		
		if(object instanceof Long){
			value = ((Long)object);
		} else if(object instanceof Float){
			long longObject = 0l;
			longObject = (long) ((Float)object).floatValue();
			value = longObject;
		} else if(object instanceof Double){
			long longObject = 0l;
			longObject = (long) ((Double)object).doubleValue();
			value = longObject;
		} else if(object instanceof Integer){
			long longObject = 0l;
			longObject = ((Integer)object).longValue();
			value = longObject;
		}
		
		return value;
	}
	
	/**
	 * Only Float, Double and Integer are converted; any other type, null included, gives 0.
	 */
	protected float getFloat(Object object){
		float value = 0f;
		
		if(object instanceof Float){
			value = ((Float) object);
		} else if(object instanceof Double){
			value = (float) ((Double) object).floatValue();
		} else if(object instanceof Integer){
			value = ((Float) ((Integer)object).floatValue()).longValue(); 
		}
		
		return value;
	}
	
	/**
	 * Case-insensitive match of true; null or any other text gives false.
	 */
	protected boolean getBoolean(String string){
		return "true".equalsIgnoreCase(string);
	}
}
