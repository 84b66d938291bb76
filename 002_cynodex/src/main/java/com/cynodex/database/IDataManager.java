package com.cynodex.database;

import android.database.Cursor;

import com.cynodex.model.JSDataStructure;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Interface that offers services defined to persist the {@link DataStructure}
 * object received from the server
 * 
 * 
 */
public interface IDataManager {

	/**
	 * Sort direction taken by the get overloads that order their results: ASC for ascending, DESC
	 * for descending.
	 */
	public static enum ORDER_TYPE {
		ASC, DESC
	};

	/**
	 * Used to open the user by taking the database name as input and
	 * creates the same if the database does not exists 
	 * 
	 * @param key the key used to open the database
	 * @throws DBException
	 */
	public void openOrCreate(String key) throws DBException;

	/**
	 * Used to check if the user specific datamodel Object is null or not.
	 * 
	 * @return return true if the model object is initialized or else false
	 * @throws DBException
	 */
	public boolean exists() throws DBException;

	/**
	 * Closes the database.
	 */
	public void close() throws DBException;

	/**
	 * Begins a database transaction.
	 */
	public void beginTransaction() throws DBException;

	/**
	 * Ends the current database transaction.
	 */
	public void endTransaction() throws DBException;

	/**
	 * Deletes the database
	 * 
	 */
	public void dropDatabase() throws DBException;

	/**
	 * Drops the table.
	 * 
	 * @param tableName
	 *            Name of table
	 */
	public void dropTable(String tableName) throws DBException;

	/**
	 * Creates the table.
	 * 
	 * @param tableName
	 *            Name of table
	 * @param fields
	 *            Name of fields
	 * @param fieldTypes
	 *            Type of fields (NUMERIC, INTEGER, REAL, TEXT, BLOB)
	 * @param primaryKeys
	 *            List of fields which form the GID for the dataStructure
	 */
	public void createTable(String tableName, String[] fields, String[] fieldTypes, String[] primaryKeys)
			throws DBException;

	/**
	 * Creates the table.
	 * 
	 * @param tableName
	 *            Name of table
	 * @param fields
	 *            Name of fields
	 * @param fieldTypes
	 *            Type of fields (NUMERIC, INTEGER, REAL, TEXT, BLOB)
	 * @param primaryKeys
	 *            List of fields which form the GID for the dataStructure
	 * @param uniqueKeys
	 *            List of unique key fields
	 */
	public void createTable(String tableName, String[] fields, String[] fieldTypes, String[] primaryKeys,
			String[] uniqueKeys) throws DBException;

	/**
	 * Creates the table.
	 * 
	 * @param tableName
	 *            Name of table
	 * @param fields
	 *            Name of fields
	 * @param fieldTypes
	 *            Type of fields (NUMERIC, INTEGER, REAL, TEXT, BLOB)
	 * @param primaryKeys
	 *            List of fields which form the GID for the dataStructure
	 * @param uniqueKeys
	 *            List of unique key fields
	 * @param mandatoryFields
	 *            List of not null values for fields
	 * @param foreignKeys
	 *            List of foreign key fields
	 * @param foreignKeyTableName
	 *            Name of the parent table
	 * @param foreignKeyTableKeys
	 *            List of key fields of the parent table
	 */
	public void createTable(String tableName, String[] fields, String[] fieldTypes, String[] primaryKeys,
			String[] uniqueKeys, boolean[] mandatoryFields, String[] foreignKeys, String foreignKeyTableName,
			String[] foreignKeyTableKeys) throws DBException;

	/**
	 * Used to create index on a fields
	 * 
	 * @param indexName
	 *            Name of index to be created
	 * @param structureName
	 *            Name of table
	 * @param fields
	 *            List of fields for which index has to be created
	 */
	public void createIndex(String indexName, String structureName, String[] fields) throws DBException;

	/**
	 * Used to drop any index which is created
	 * 
	 * @param indexName
	 *            Name of index
	 */
	public void dropIndex(String indexName) throws DBException;

	/**
	 * Used to check the the GID field is duplicate or not
	 * 
	 * @param dataStruct
	 *            The entity object for that respective table
	 * @return return the entity with existing record if the keyFiled value is a
	 *         duplicate else null
	 */
	public IDataStructure checkDuplicateGID(IDataStructure dataStruct) throws DBException;

	/**
	 * Insert the records in to table based on the entity received and can check
	 * the duplicate record also based on input
	 * 
	 * @param dataStruct
	 *            The entity object for that respective table
	 */
	public void insert(IDataStructure dataStruct) throws DBException;

	/**
	 * Insert or update the records in to table based on GID
	 * 
	 * @param dataStruct
	 *            The entity object for that respective table
	 */
	public void insertOrUpdateBasedOnGID(IDataStructure dataStruct) throws DBException;

	/**
	 * Delete the records in to table based on entity
	 * 
	 * @param dataStruct
	 *            The entity object for that respective table
	 */
	public void delete(IDataStructure dataStruct) throws DBException;

	/**
	 * Deletes all rows in a table
	 * 
	 * @param tableName
	 *            Table in which row has to be deleted
	 */
	public void delete(String tableName) throws DBException;

	/**
	 * Deletes all rows matching the <code>where</code> in a table
	 * 
	 * @param tableName
	 *            Table in which row has to be deleted
	 * @param where
	 *            WHERE conditions
	 */
	public void delete(String tableName, String where) throws DBException;

	/**
	 * Used to update the record base on the entity
	 * 
	 * @param dataStruct
	 *            The entity object for that respective table
	 */
	public void update(IDataStructure dataStruct) throws DBException;

	/**
	 * Used to Update the row for the keyfield
	 * 
	 * @param tableName
	 *            Name of table to be updated
	 * @param fields
	 *            List of fields to be updated
	 * @param fieldValues
	 *            List of fields to be updated
	 * @param where
	 *            Condition for updating
	 */
	public void update(String tableName, String[] fields, Object[] fieldValues, String where) throws DBException;

	/**
	 * Get all records from table
	 * 
	 * @param tableName
	 *            Name of table
	 * @return List of IDataStructure objects
	 */
	public IDataStructure[] get(String tableName) throws DBException;

	/**
	 * Get all records from table
	 * 
	 * @param tableName
	 *            Name of table
	 * @param returnStructureClass
	 *            Class of DataStructure to be returned. The class should have
	 *            setters defined for all fields. It is expected that it
	 *            implements DataStructure
	 * @return List of IDataStructure objects
	 */
	public IDataStructure[] get(String tableName, Class returnStructureClass) throws DBException;

	/*****************
	 * TODO: orderby
	 *************************/

	/**
	 * Used to select the target object in an DB based on key field and value
	 * 
	 * @param tableName
	 *            Name of table
	 * @param fields
	 *            List of fields to retrieved
	 * @return List of IDataStructure objects
	 */
	public IDataStructure[] get(String tableName, String[] fields) throws DBException;

	/**
	 * Used to select the target object in an DB based on key field and value
	 * 
	 * @param tableName
	 *            Name of table
	 * @param fields
	 *            List of fields to retrieved
	 * @param returnStructureClass
	 *            Class of DataStructure to be returned. The class should have
	 *            setters defined for all fields. It is expected that it
	 *            implements DataStructure
	 * @return IDataStructure
	 */
	public IDataStructure[] get(String tableName, String[] fields, Class returnStructureClass) throws DBException;

	/**
	 * Used to select the target object in an DB based on key field and value
	 * 
	 * @param tableName
	 *            Name of table
	 * @param fields
	 *            List of fields to retrieved
	 * @param orderByType
	 *            Sort order DESC or ASC
	 * @return List of IDataStructure objects
	 */
	public IDataStructure[] get(String tableName, String[] fields, ORDER_TYPE orderByType) throws DBException;

	/**
	 * Used to select the target object in an DB, based on the conditions given
	 * 
	 * @param tableName
	 *            Name of table
	 * @param whereClause
	 *            Where condition field1 = value AND field2 = value etc...
	 * @return List of IDataStructure objects
	 */
	public IDataStructure[] get(String tableName, String whereClause) throws DBException;

	/*****************
	 * TODO: orderby
	 *************************/

	/**
	 * Used to select the target object in an DB, based on the conditions given
	 * where related entities are included in the result set
	 * 
	 * @param tableName
	 *            Name of table
	 * @param whereClause
	 *            Where condition field1 = value AND field2 = value etc...
	 * @param fields
	 *            List of fields to retrieved
	 * @return List of IDataStructure objects
	 */
	public IDataStructure[] get(String tableName, String whereClause, String[] fields) throws DBException;

	/**
	 * Used to select the target object in an DB, based on the conditions given,
	 * sorted by the given fields
	 * 
	 * @param tableName
	 *            Name of table
	 * @param whereClause
	 *            Where condition field1 = value AND field2 = value etc...
	 * @param orderByFields
	 *            List of fields to sort by
	 * @param orderType
	 *            Sort order DESC or ASC
	 * @return List of IDataStructure objects
	 */
	public IDataStructure[] get(String tableName, String whereClause, String[] orderByFields, ORDER_TYPE orderType)
			throws DBException;

	/**
	 * Used to select the target object in an DB, based on the conditions given
	 * where related entities are included in the result set
	 * 
	 * @param tableName
	 *            Name of table
	 * @param whereClause
	 *            Where condition field1 = value AND field2 = value etc...
	 * @param fields
	 *            List of fields to retrieved
	 * @param returnStructureClass
	 *            Class of DataStructure to be returned. The class should have
	 *            setters defined for all fields. It is expected that it
	 *            implements DataStructure
	 * @return List of IDataStructure objects
	 */
	public IDataStructure[] get(String tableName, String whereClause, String[] fields, Class returnStructureClass)
			throws DBException;

	/*****************
	 * TODO: orderby
	 *************************/

	/**
	 * Used to select the target object in an DB, based on the conditions given
	 * where related entities are included in the result set
	 * 
	 * @param tableName
	 *            Name of table
	 * @param whereClause
	 *            Where condition field1 = value AND field2 = value etc...
	 * @param returnStructureClass
	 *            Class of DataStructure to be returned. The class should have
	 *            setters defined for all fields. It is expected that it
	 *            implements DataStructure
	 * @return List of IDataStructure objects
	 */
	public IDataStructure[] get(String tableName, String whereClause, Class returnStructureClass) throws DBException;

	/**
	 * Returns the entity on passing specific gid field values declared in
	 * entity object
	 * 
	 * @param dataStruct
	 *            The entity object for that respective table
	 * @return return the entity object
	 */
	public IDataStructure getBasedOnGID(IDataStructure dataStruct) throws DBException;

	/**
	 * Used to get all the child objects in a DB with notsub child entity also.
	 * Pass the base entity and child entity which needs to be retrieved
	 * 
	 * @param childTableName
	 *            DataStructure (or subclass) belonging to child table
	 * @param parent
	 *            Parent DataStructure (or subclass) belonging to parent table
	 * @return List of child objects
	 */
	public IDataStructure[] getChildren(String childTableName, IDataStructure parent) throws DBException;

	/*****************
	 * TODO: orderby
	 *************************/

	/**
	 * Used to get the target object's child objects in a DB, based on the
	 * conditions given where related entities are included in the result set
	 * 
	 * @param childTableName
	 *            DataStructure (or subclass) belonging to child table
	 * @param whereClause
	 *            Where condition field1 = value AND field2 = value etc...
	 * @param fields
	 *            List of fields to retrieved
	 * @param parent
	 *            Parent DataStructure (or subclass) belonging to parent table
	 * @return List of child objects
	 */
	public IDataStructure[] getChildren(String childTableName, String whereClause, String[] fields, IDataStructure parent)
			throws DBException;

	/*****************
	 * TODO: orderby
	 *************************/

	/**
	 * Used to get the target object's child objects in a DB, not including
	 * related entities in the result set
	 * 
	 * @param childTableName
	 *            DataStructure (or subclass) belonging to child table
	 * @param fields
	 *            List of fields to retrieved
	 * @param parent
	 *            Parent DataStructure (or subclass) belonging to parent table
	 * @return List of child objects
	 */
	public IDataStructure[] getChildren(String childTableName, String[] fields, IDataStructure parent)
			throws DBException;

	/**
	 * Used to get all the immediate child objects in a DB. Pass the base entity
	 * which needs to be retrieved
	 * 
	 * @param parentDataStruct
	 *            Entity of the parent object
	 * @return Hashtable object
	 */
	public Hashtable<String, IDataStructure[]> getAllChildren(IDataStructure parentDataStruct) throws DBException;

	/**
	 * Returns the count of number of records present in specific table with the
	 * whereClause supplied
	 * 
	 * @param tableName
	 *            Name of table
	 * @param whereClause
	 *            Where condition field1 = value AND field2 = value etc...
	 * @return the number of count of that table
	 */
	public int count(String tableName, String whereClause) throws DBException;

	/**
	 * Get maximum value from specified table
	 * 
	 * @param tableName
	 *            Name of table
	 * @param field
	 *            Name of field
	 * @param whereClause
	 *            Where condition field1 = value AND field2 = value etc...
	 * @return
	 */
	public Object max(String tableName, String field, String whereClause) throws DBException;

	/**
	 * Get minimum value from specified table
	 * 
	 * @param tableName
	 *            Name of table
	 * @param field
	 *            Name of field
	 * @param whereClause
	 *            Where condition field1 = value AND field2 = value etc...
	 * @return
	 */
	public Object min(String tableName, String field, String whereClause) throws DBException;

	/**
	 * Get sum value from specified table
	 * 
	 * @param tableName
	 *            Name of table
	 * @param field
	 *            Name of field
	 * @param whereClause
	 *            Where condition field1 = value AND field2 = value etc...
	 * @return
	 */
	public Object total(String tableName, String field, String whereClause) throws DBException;

	/**
	 * Execute the sqlStatement supplied as input. Allows statements which do not
	 * return any result set
	 * 
	 * @param sqlStr
	 *            The SQL statement which can be used to execute in the DB
	 */
	public void execute(String sqlStr) throws DBException;

	/**
	 * Execute the sqlStatement supplied as input. Allows statements which do not
	 * return any result set
	 * 
	 * @param bindQuery
	 *            Query with bind arguments. E.g. Select field1 from table1 where field2 = ? and field3 = ?
	 * @param bindArgs
	 *            Array of bind arguments
	 */
	public void executeBindQuery (String bindQuery,Object[] bindArgs) throws DBException;

	/**
	 * Executes the sqlStatement supplied and returns the result set object
	 * 
	 * @param sqlStr
	 *            — the SQL statement to be executed. Multiple statements
	 *            separated by semicolons are not supported.
	 * @return returns the Cursor object
	 */
	public Cursor executeQuery(String sqlStr) throws DBException;

	/**
	 * Refer to the native rollback command in the database. Rolls back to the
	 * specified savepoint. The savepoint remains valid.
	 * 
	 * @param savePointName
	 *            Name of the save point for roll back
	 */
	public void rollbackToSavepoint(String savePointName) throws DBException;

	/**
	 * Refer to the native release command in the database. Releases the
	 * specified savepoint. Changes in this savepoint are committed if no
	 * enclosing savepoint exists.
	 * 
	 * 
	 * @param savePointName
	 *            Name of the save point to be released
	 */
	public void releaseSavepoint(String savePointName) throws DBException;

	/**
	 * Refer to the native savepoint command in the database. Creates a new
	 * savepoint.
	 * 
	 * 
	 * @param savePointName
	 *            Name of the save point to be created
	 */
	public void createSavepoint(String savePointName) throws DBException;

	/**
	 * Gets the data after converting to the provided type
	 * 
	 * @param tableName
	 *            Name of table
	 * @param whereClause
	 *            Where condition field1 = value AND field2 = value etc...
	 * @param fields
	 *            List of fields to retrieved
	 * @param returnStructureClass
	 *            Class of DataStructure in which data has to be returned
	 * @return
	 */
	public <T> List<T> getTypedDS(String tableName, String whereClause, String[] fields, Class returnStructureClass)
			throws DBException;

	/**
	 * This is the only method here that declares no DBException, so callers need no try block
	 * around it.
	 */
	public void printDBSize();

	/**
	 * JSON counterpart of insert(IDataStructure). The table is named separately because a
	 * JSONObject has no getTableName() the way an IDataStructure does.
	 */
	public void insertJSON(String tableName, JSONObject dataStruct) throws DBException;

	/**
	 * JSON counterpart of get(tableName, whereClause). Matching rows come back as a JSONArray
	 * instead of an IDataStructure array.
	 */
	public JSONArray getJSON(String tableName, String whereClause) throws DBException;

	/**
	 * The parent's static type picks the overload. A JSDataStructure parent gets a JSONArray back,
	 * while an IDataStructure parent gets the IDataStructure[] version.
	 */
	public JSONArray getChildren(String childTableName, JSDataStructure parent) throws DBException;

	/**
	 * Hashtable accepts neither null keys nor null values, so get() on the result returns null
	 * only for a key that is absent.
	 */
	public Hashtable<String, JSONArray> getAllChildren(JSDataStructure parentDataStruct) throws DBException;

	/**
	 * As in update(String, String[], Object[], String), the rows changed are chosen by where and
	 * not by the structure's own keys. The new values come from the JSONObject.
	 */
	public void updateJSON(String tableName, JSONObject dataStruct, String where) throws DBException;

	/**
	 * JSON counterpart of insertOrUpdateBasedOnGID. The GID is formed by the primaryKeys the table
	 * was created with.
	 */
	public void insertOrUpdateBasedOnGIDJSON(String tableName, JSONObject dataStruct) throws DBException;

	/**
	 * Takes a Cursor, such as the one executeQuery returns, and gives back its rows as a
	 * JSONArray.
	 */
	public JSONArray getJSONDataStructuresFromCursor(Cursor cursor) throws DBException;

}
