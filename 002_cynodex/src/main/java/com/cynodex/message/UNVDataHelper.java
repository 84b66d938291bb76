package com.cynodex.message;

import com.cynodex.core.ApplicationManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.FrameworkAttachment;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.sync.response.AttachmentResponse;
import com.cynodex.utils.FileHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.PathManager;
import com.cynodex.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds static helpers only, with no fields, so its methods keep no state between calls.
 */
public class UNVDataHelper {

	
	/**
	 * Chooses which child rows the DATA_TYPE builders include. CHANGED takes rows with an ADD,
	 * MODIFY or DELETE object status whose sync status is NONE or ERROR; CHANGED_QUEUED also
	 * accepts QUEUED; QUEUED takes only QUEUED rows; ALL sends no status condition.
	 */
	public enum DATA_TYPE {
		ALL, CHANGED, CHANGED_QUEUED, QUEUED
	}
	
	/**
	 * Looks only at immediate children, not deeper descendants, and returns the first element
	 * whose node name matches exactly, or null. Text and comment nodes are passed over by the
	 * instanceof check.
	 */
	public static Element getDirectChild(Element parent, String name) {
		
        // Comparison uses getNodeName, so a prefixed element matches only when name includes the
        // same prefix.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
		
		return null;
	}
	
	/**
	 * Returns at once after starting the thread; the caller gets no result, and any failure during
	 * zipping or upload is only logged inside the thread. The outer catch covers only creating and
	 * starting the thread.
	 */
	public static void exportApplicationData() throws DBException {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        String appName = ApplicationManager.getInstance()
                                .getApplicationName();
                        AttachmentItem attachmentItem = new FrameworkAttachment();
                        // Path of the freshly built zip (or an empty string if it could not be
                        // built), which is uploaded below and then deleted.
                        String path = getApplicationDBPath();
                        attachmentItem.setLocalPath(path);
                        attachmentItem.setFileName(appName + "_DB");
                        attachmentItem.setMimeType("application/zip");
                        // The two false flags and the "UPLOAD_DATA" tag are passed through to
                        // HTTPConnection unchanged; the zip is sent with the file name
                        // <appName>_DB.
                        AttachmentResponse attachmentResponse = HTTPConnection
                                .uploadAttachment(attachmentItem, false, false,
                                        "UPLOAD_DATA");
                        // The temp zip is removed whether the upload reports success or not, but
                        // only once uploadAttachment returns; if it throws ApplicationException
                        // control jumps to the catch and this delete is skipped.
                        try {
                            FileHelper.deleteFile(new File(path));
                        } catch (IOException e) {
                            Logger.e("IOException caught while deleting temp database copy file.", e);
                        }
                        if ("SUCCESS".equalsIgnoreCase(attachmentResponse
                                .getStatus())) {
                        }
                    } catch (DBException e) {
                        Logger.e("DBException caught while exporting database file.", e);
                    } catch (ApplicationException e) {
                        Logger.e("ApplicationException caught while exporting database file", e);
                    }
                }
            }.start();
        } catch (Exception e) {
            Logger.e("Exception caught while exporting database file", e);
        }
    }
	
	 /**
	  * Makes sure the external "temp" directory exists, asks FileHelper for the unencrypted
	  * database file of the APP_DB_FILE directory, zips that file into temp/<appName>_DB.zip and
	  * then deletes the unencrypted file. Returns an empty string when no database path is
	  * available or zipping throws.
	  */
	 private static String getApplicationDBPath() {
	        if (!FrameworkHelper.getApplicationContext().getExternalFilesDir("temp").exists()) {
	            FrameworkHelper.getApplicationContext().getExternalFilesDir("temp").mkdirs();
	        }
	        String path = FileHelper.getUnencryptedDatabaseFile(PathManager
	                .getInstance().getDirectoryPathFor(
	                        PathManager.PATH_TYPE.APP_DB_FILE));
	        String zipFile = "";
	        try {
	            if (path != null) {
	                if (new File(zipFile).exists()) {
	                    new File(zipFile).delete();
	                }
	                // For an application named Demo the zip lands at <external
	                // files>/temp/Demo_DB.zip, so repeated exports reuse the same file name.
	                zipFile = FrameworkHelper.getApplicationContext().getExternalFilesDir("temp")
	                        .getAbsolutePath()
	                        + "/"
	                        + ApplicationManager.getInstance()
	                                .getApplicationName() + "_DB.zip";
	                FileHelper.zip(new String[] { path }, zipFile);
	                try {
	                    // Removes the unencrypted database file once it is inside the zip, so only
	                    // the zip stays on external storage; a failure here is logged and the zip
	                    // path is still returned.
	                    new File(path).delete();
	                } catch (Exception e) {
	                    Logger.e("Error while deleting temp file created for Data Export.", e);
	                }
	            }
	        } catch (Exception e) {
	            Logger.e("Error while Zipping Database file for Data Export.", e);
	        }
	        return zipFile;
	    }
	 
	public static String generateMessageIBXML(IDataStructure dataStructure,
			DATA_TYPE dataType) {

		if (dataStructure == null) {

			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(), "generateMessageIBXML", "DataStructure found as null.");
			}
			return "";
		}

		ApplicationManager applicationManager = ApplicationManager.getInstance();

		Document document = null;
		String xmlString = null;

		/* Create the document */
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();

		} catch (ParserConfigurationException e) {

			Logger.log(Logger.LEVEL_ERROR, UNVDataHelper.class.getName(), "generateMessageIBXML", "Exception while building document, " + e.getMessage());
		}

		document = db.newDocument();

		String applicationName = applicationManager.getApplicationName();
		String tableName = dataStructure.getTableName();
		IDataManager applicationDataManager = null;

		try {
			applicationDataManager = applicationManager.getDataManager();
		}

		catch (DBException dbException) {

			Logger.e("DBException caught while initializing DataManager.",
					dbException);
			return "";
		}

		if (applicationDataManager == null) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBXML",
					"Applicaiton data manager found as null.");
			return "";
		}

		// The application name becomes the root's name attribute, so a null or empty name stops
		// the build with an empty string before any element is created.
		if (applicationName == null) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBXML",
					"Application name from database found as null.");
			return "";
		}

		if (applicationName.length() <= 0) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBXML",
					"Application name from database found as empty.");
			return "";
		}

		if (tableName == null) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBXML",
					"Table name from data structure found as null.");
			return "";
		}

		if (tableName.length() <= 0) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBXML",
					"Table name from data structure found as empty.");
			return "";
		}

		// StructureMeta supplies the BE name used as the n attribute of the BE element.
		StructureMeta structureMeta = null;

		try {

			structureMeta = applicationManager.getStructureMeta(tableName);
		}

		catch (DBException dbException) {

			Logger.e(
					"DBException caught while retrieving StructureMeta for "
							+ tableName, dbException);
			return "";
		}

		Element root = document.createElement("Application");
		root.setAttribute("name", applicationName);
		document.appendChild(root);

		Element be = document.createElement("BE");
		be.setAttribute("n", structureMeta.getBeName());
		root.appendChild(be);

		Element header = (Element) getFragmentIbXml(document, dataStructure,
				true);
		be.appendChild(header);

		// A null children list means the message holds the header only.
		String[] childrenTableNames = null;

		try {
			childrenTableNames = dataStructure.getChildrenTableNames();

		} catch (DBException dbException) {

			Logger.e(
					"DBException caught while retrieving children name of "
							+ dataStructure.getTableName(), dbException);
			return "";
		}

		if (childrenTableNames != null) {

			int noOfChildrenTableNames = childrenTableNames.length;

			for (int i = 0; i < noOfChildrenTableNames; i++) {

				IDataStructure[] childrenDataStructures = null;
				String whereClause = null;

				// The filter compares the status columns with enum ordinals written as quoted
				// strings, so it matches only if the stored values follow the declaration order of
				// OBJECT_STATUS and SYNC_STATUS; reordering those constants changes which rows are
				// selected. CHANGED, for example, yields OBJECT_STATUS IN ('a','m','d') AND
				// SYNC_STATUS IN ('n','e'), where each letter stands for that constant's ordinal.
				switch (dataType) {
				case CHANGED:
					whereClause = "OBJECT_STATUS"
							+ " IN ("
							+ "'"
							+ IDataStructure.OBJECT_STATUS.ADD.ordinal()
							+ "'"
							+ ","
							+ "'"
							+ IDataStructure.OBJECT_STATUS.MODIFY.ordinal()
							+ "'"
							+ ","
							+ "'"
							+ IDataStructure.OBJECT_STATUS.DELETE.ordinal()
							+ "'"
							+ ")"
							+ " AND "
							+ "SYNC_STATUS"
							+ " IN ("
							+ "'"
							+ IDataStructure.SYNC_STATUS.NONE.ordinal()
							+ "'"
							+ ","
							+ "'"
							+ IDataStructure.SYNC_STATUS.ERROR.ordinal()
							+ "'" + ")";

					break;

				case CHANGED_QUEUED:

					whereClause = "OBJECT_STATUS"
							+ " IN ("
							+ "'"
							+ IDataStructure.OBJECT_STATUS.ADD.ordinal()
							+ "'"
							+ ","
							+ "'"
							+ IDataStructure.OBJECT_STATUS.MODIFY.ordinal()
							+ "'"
							+ ","
							+ "'"
							+ IDataStructure.OBJECT_STATUS.DELETE.ordinal()
							+ "')"
							+ " AND "
							+ "SYNC_STATUS"
							+ " IN ("
							+ "'"
							+ IDataStructure.SYNC_STATUS.NONE.ordinal()
							+ "'"
							+ ","
							+ "'"
							+ IDataStructure.SYNC_STATUS.ERROR.ordinal()
							+ "','"
							+ IDataStructure.SYNC_STATUS.QUEUED.ordinal() + "')";

					break;

				case QUEUED:
					whereClause = "OBJECT_STATUS"
							+ " IN ("
							+ "'"
							+ IDataStructure.OBJECT_STATUS.ADD.ordinal()
							+ "'"
							+ ","
							+ "'"
							+ IDataStructure.OBJECT_STATUS.MODIFY.ordinal()
							+ "'"
							+ ","
							+ "'"
							+ IDataStructure.OBJECT_STATUS.DELETE.ordinal()
							+ "'"
							+ ")"
							+ " AND "
							+ "SYNC_STATUS"
							+ " IN ("
							+ "'"
							+ IDataStructure.SYNC_STATUS.QUEUED.ordinal()
							+ "')";

					break;

				// ALL passes an empty where clause, so no status condition is added here.
				case ALL:
					whereClause = "";
					break;
				}

				try {

					childrenDataStructures = applicationDataManager
							.getChildren(childrenTableNames[i], whereClause,
									null, dataStructure);
				}

				catch (DBException dbException) {

					Logger.e("DBException caught while retrieving children DataStructure of "
							+ dataStructure.getTableName(), dbException);
					return "";
				}

				if (childrenDataStructures != null) {

					int noOfChildrens = childrenDataStructures.length;

					for (int j = 0; j < noOfChildrens; j++) {

						Node itemNode = getFragmentIbXml(document,
								childrenDataStructures[j], false);

						be.appendChild(itemNode);
					}
				}

			}
		}

		// Serialisation errors are logged and turn into an empty string, like the earlier
		// failures.
		try {
			xmlString = FrameworkHelper.getString(document);
		} catch (ApplicationException applicationException) {
			Logger.e(
					"ApplicationException caught while getting string from document",
					applicationException);
			return "";
		}

		return xmlString;
	}

	public static String generateMessageIBXML(IDataStructure header,
			IDataStructure[] items) {

		if (header == null) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBXML", "Header found as null.");
			return "";
		}

		if (items == null) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBXML", "Items found as null.");
			return "";
		}

		Document document = null;
		String xmlString = null;
		/* Create the document */
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();

		} catch (ParserConfigurationException e) {

			Logger.log(Logger.LEVEL_ERROR, UNVDataHelper.class.getName(),
					"generateMessageIBXML",
					"Exception while building document, " + e.getMessage());
		}

		document = db.newDocument();

		ApplicationManager applicationManager = ApplicationManager.getInstance();

		String applicationName = applicationManager.getApplicationName();
		String tableName = header.getTableName();
		IDataManager applicationDataManager = null;

		try {
			applicationDataManager = applicationManager.getDataManager();
		}

		catch (DBException dbException) {

			Logger.e("DBException caught while initializing DataManager.",
					dbException);
			return "";
		}

		if (applicationDataManager == null) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBXML",
					"Application data manager found as null.");
			return "";
		}

		if (applicationName == null) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBXML",
					"Application name from database found as null.");
			return "";
		}

		if (applicationName.length() <= 0) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBXML",
					"Application name from database found as empty.");
			return "";
		}

		if (tableName == null) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBXML",
					"Table name from data structure found as null.");
			return "";
		}

		if (tableName.length() <= 0) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBXML",
					"Table name from data structure found as empty.");
			return "";
		}

		StructureMeta structureMeta = null;

		try {

			structureMeta = applicationManager.getStructureMeta(tableName);
		}

		catch (DBException dbException) {

			Logger.e(
					"DBException caught while retrieving StructureMeta for "
							+ tableName, dbException);
			return "";
		}

		Element root = document.createElement("Application");
		root.setAttribute("name", applicationName);
		document.appendChild(root);

		Element be = document.createElement("BE");
		be.setAttribute("n", structureMeta.getBeName());
		root.appendChild(be);

		Element headerElement = (Element) getFragmentIbXml(document, header,
				true);
		be.appendChild(headerElement);

		// Every entry of items must be non-null, because getFragmentIbXml reads its table name and
		// fields straight away.
		for (int i = 0; i < items.length; i++) {

			Node itemNode = getFragmentIbXml(document, items[i], false);

			be.appendChild(itemNode);
		}

		// When serialisation fails the failure is logged and xmlString is still null, so this
		// overload returns null in that case rather than an empty string.
		try {
			xmlString = FrameworkHelper.getString(document);
		} catch (ApplicationException applicationException) {

			Logger.e(
					"ApplicationException caught while getting string from document",
					applicationException);
		}

		return xmlString;
	}

	/**
	 * Creates one H (header) or I (item) element named after the structure's table, with one F
	 * child per field in the order getFieldNames yields them. LID, FID and the local bookkeeping
	 * columns TIME_STAMP, OBJECT_STATUS, SYNC_STATUS and HAS_CONFLICT are left out of the XML. The
	 * node is only created, not attached; the caller appends it.
	 */
	private static Node getFragmentIbXml(Document document,
			IDataStructure dataStructure, boolean isHeader) {

		String tagName = isHeader ? "H" : "I";

		Element structureNode = document.createElement(tagName);

		structureNode.setAttribute("n", dataStructure.getTableName());

		Enumeration<String> fieldNamesEnumeration = dataStructure
				.getFieldNames();

		while (fieldNamesEnumeration.hasMoreElements()) {

			String fieldName = fieldNamesEnumeration.nextElement();
			Object fieldValue = dataStructure.getField(fieldName);

			if ( "LID".equals(fieldName) ) {
                continue;
            }
            if ( "FID".equals(fieldName) ) {
                continue;
            }
			
			/* Do not send TIME_STAMP, OBJECT_STATUS, SYNC_STATUS, HAS_CONFLICT to server */
			if ("TIME_STAMP".equals(fieldName) || 
				"OBJECT_STATUS".equals(fieldName) || 
				"SYNC_STATUS".equals(fieldName) || 
				"HAS_CONFLICT".equals(fieldName) ) {
				
				continue;
			}
			
			Element fieldNode = document.createElement("F");
			fieldNode.setAttribute("n", fieldName);

			// A null value produces an empty text node rather than the word null; byte arrays are
			// decoded with the platform default charset, and other values use toString.
			String fieldValueString = "";

			if (fieldValue != null) {// String conversion
				fieldValueString = (fieldValue instanceof byte[]) ? new String((byte[])fieldValue) : fieldValue.toString();
			}
			
			// Doubles are rewritten so they never appear in exponent form: 1.0E7 from toString
			// becomes "10000000", while 0.5 stays "0.5".
			if (fieldValue instanceof Double) {  
	            	fieldValueString = BigDecimal.valueOf((Double)fieldValue).toPlainString();
				}

			fieldNode.appendChild(document.createTextNode(fieldValueString));

			structureNode.appendChild(fieldNode);
		}

		return structureNode;

	}

	/**
	 * Returns the JSON text for one header and its filtered children, shaped as
	 * {"beName":[{"headerTable":{fields...},"childTable":[{...},...]}]}. Unlike the XML builders,
	 * every header and item field is sent, with no exclusion of LID, FID or the status columns.
	 * Checks and DB errors before the wrapping step return an empty string, while a failed BE name
	 * lookup at the end returns "{}".
	 */
	public static String generateMessageIBJSON(
			IDataStructure headerDataStructure, DATA_TYPE dataType) {
		String requestJSON = "";
		if (headerDataStructure == null) {
			
			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),"generateMessageIBJSON", "DataStructure found as null.");
			
			return "";
		}

		ApplicationManager applicationManager = ApplicationManager.getInstance();

		String applicationName = applicationManager.getApplicationName();
		String tableName = headerDataStructure.getTableName();
		IDataManager applicationDataManager = null;

		try {
			applicationDataManager = applicationManager.getDataManager();
		}

		catch (DBException dbException) {

			Logger.e("DBException caught while initializing DataManager.",
					dbException);

			return "";
		}

		if (applicationDataManager == null) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),"generateMessageIBJSON", "Application data manager found as null.");

			return "";
		}

		if (applicationName == null) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBJSON",
					"Application name from database found as null.");

			return "";
		}

		if (applicationName.length() <= 0) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
					"generateMessageIBJSON",
					"Application name from database found as empty.");

			return "";
		}

		if (tableName == null) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),"generateMessageIBJSON", "Table name from data structure found as null.");

			return "";
		}

		if (tableName.length() <= 0) {

			Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),"generateMessageIBJSON","Table name from data structure found as empty.");

			return "";
		}

		/* Get header object with Key=TableName and Value=FieldObject */
		JSONObject eachBusinessEntity = new JSONObject();
		JSONObject headerFieldObject  = new JSONObject();  
		Enumeration<String> en = headerDataStructure.getFieldNames();

		while (en.hasMoreElements()) {

			String key = en.nextElement();
			Object value = headerDataStructure.getField(key);
			String fieldValueString= "";

			// Null values become "", byte arrays are decoded with the platform default charset and
			// other values use toString.
			if (value != null) {																			// String Conversion
				fieldValueString = (value instanceof byte[]) ? new String((byte[])value) : value.toString(); 
			}

            // Plain decimal text for Doubles, e.g. 1.0E7 is sent as "10000000".
            if (value instanceof Double) {  
            	fieldValueString = BigDecimal.valueOf( ((Double) value).doubleValue() ).toPlainString();
			}
			
			try {
                // A value whose text is exactly "null", such as the string "null", is sent as an
                // empty string, so the server sees "" for both a real null and that text.
                if (!"null".equals(fieldValueString)) {
                    headerFieldObject.put(key, fieldValueString);
                }else {
                    headerFieldObject.put(key, "");
                } 
                
            }

			catch (JSONException jsonException) {
				Logger.e("JSONException caught while setting filed name/value of DataStructure: "  + headerDataStructure.getTableName() + " Field:" + key +" Value:" + fieldValueString, jsonException);
			}
		}
		
		/* eachBusinessEntity of H and their children I's */

		try {
			
			// The header's field object is stored under its own table name, so child arrays keyed
			// by their table names sit beside it in the same object.
			eachBusinessEntity.put(tableName, headerFieldObject);
		}

		catch (Exception e) {
			Logger.e("Error in putting JSON filesObject in JSON fieldsArray for Structure : " + tableName, e);
		}

		/* Get Children tableNames of Header; */
		String[] childrenTableNames = null;

		try {
			childrenTableNames = headerDataStructure.getChildrenTableNames();

		} catch (DBException dbException) {

			Logger.e("DBException caught while retrieving children tables name of Structure :" + tableName, dbException);

			return "";
		}

		if (childrenTableNames != null) {

			int noOfChildrenTableNames = childrenTableNames.length;

			for (int i = 0; i < noOfChildrenTableNames; i++) {
				IDataStructure[] childrenDataStructures = null;

				/* Prepare where clause as per the requirement */
				String whereClause = null;

				// Same status filter as the XML builders; it depends on the ordinal order of
				// OBJECT_STATUS and SYNC_STATUS in the same way.
				switch (dataType) {
				case CHANGED:
					whereClause = "OBJECT_STATUS"+ " IN ("+ "'"+ IDataStructure.OBJECT_STATUS.ADD.ordinal()+ "'"+
								   ","+ "'"+ IDataStructure.OBJECT_STATUS.MODIFY.ordinal()+ "'"+
								   ","+ "'"+ IDataStructure.OBJECT_STATUS.DELETE.ordinal()+ "'"+
								   ")"+ " AND "+
								   "SYNC_STATUS"+ " IN ("+
								   "'"+ IDataStructure.SYNC_STATUS.NONE.ordinal()+ "'"+
								   ","+ "'"+ IDataStructure.SYNC_STATUS.ERROR.ordinal()+ "'"+
								   ")";
					break;

				case CHANGED_QUEUED:
					whereClause = "OBJECT_STATUS"+ " IN ("+ "'"+ IDataStructure.OBJECT_STATUS.ADD.ordinal()+ "'"+
								   ","+ "'"+ IDataStructure.OBJECT_STATUS.MODIFY.ordinal()+ "'"+
								   ","+ "'"+ IDataStructure.OBJECT_STATUS.DELETE.ordinal()+ "'"+
								   ")"+ " AND "+
								   "SYNC_STATUS"+ " IN ("+ "'"+
								   IDataStructure.SYNC_STATUS.NONE.ordinal()+ "'"+
								   ","+ "'"+ IDataStructure.SYNC_STATUS.ERROR.ordinal()+ "'"+
								   ","+"'"+ IDataStructure.SYNC_STATUS.QUEUED.ordinal()+ "'"+
								   ")";

					break;

				case QUEUED:
					whereClause = "OBJECT_STATUS"+ " IN ("+ "'"+ IDataStructure.OBJECT_STATUS.ADD.ordinal()+ "'"+
								   ","+ "'"+ IDataStructure.OBJECT_STATUS.MODIFY.ordinal()+ "'"+
								   ","+ "'"+ IDataStructure.OBJECT_STATUS.DELETE.ordinal()+ "'"+
								   ")"+ " AND "+
								   "SYNC_STATUS"+ " IN ("+
								   "'"+ IDataStructure.SYNC_STATUS.QUEUED.ordinal()+ "'"+
								   ")";

					break;

				case ALL:
					whereClause = "";
					break;
				}

				/* Get Children of Header */
				try {
					// A DB failure on any child table discards the whole message and returns an
					// empty string, even if earlier tables were read.
					childrenDataStructures = applicationDataManager.getChildren(childrenTableNames[i],whereClause, null, headerDataStructure);
				}

				catch (DBException dbException) {

					Logger.e("DBException caught while retrieving children DataStructures of Structure :" + tableName, dbException);

					return "";
				}

				if (childrenDataStructures != null) {

					int noOfChildrens = childrenDataStructures.length;

					try {
						// Only child tables that returned rows add a key; a table with no matching
						// rows leaves no entry rather than an empty array.
						if (noOfChildrens > 0) {
							eachBusinessEntity = getFragmentIbJSON(childrenDataStructures,noOfChildrens, eachBusinessEntity);
						}

					}      
					catch (Exception ex) {
						Logger.log(Logger.LEVEL_ERROR,UNVDataHelper.class.getName(),"generateMessageIBJSON",ex.getMessage());
					}

				}

			}

		}
		JSONArray businessEntityArray = new JSONArray();
		businessEntityArray.put(eachBusinessEntity);
		
		JSONObject businessEntityObject = new JSONObject();
		try{
			// StructureMeta is looked up only here; if it fails the error is logged and the caller
			// receives "{}" instead of an empty string.
			StructureMeta structureMeta = applicationManager.getStructureMeta(tableName);
			businessEntityObject.put(structureMeta.getBeName(), businessEntityArray);
			
		} catch(Exception ex) {
			Logger.e("Exception caught while putting BusinessEntity in hash table:" + tableName, ex );
		}
		requestJSON = businessEntityObject.toString();
		return requestJSON;
	}

	/**
	 * Returns a JSONObject rather than text, built from a caller-supplied children array with no
	 * database query and no status filter. It checks only the header and its table name, not the
	 * application name or data manager. childrenDataStructures must be non-null because its length
	 * is read directly; an empty array produces an explicit empty "I" entry.
	 */
	public static JSONObject generateMessageIBJSON( IDataStructure headerDataStructure, IDataStructure[] childrenDataStructures) {
		if (headerDataStructure == null) {
            Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
                    "generateMessageIBJSON", "DataStructure found as null.");
            return new JSONObject();
        }

        ApplicationManager applicationManager = ApplicationManager.getInstance();
        String tableName = headerDataStructure.getTableName();

        if (tableName == null) {
            Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
                    "generateMessageIBJSON",
                    "Table name from data structure found as null.");
            return new JSONObject();
        }

        if (tableName.length() <= 0) {
            Logger.log(Logger.LEVEL_DEBUG, UNVDataHelper.class.getName(),
                    "generateMessageIBJSON",
                    "Table name from data structure found as empty.");
            return new JSONObject();
        }

        JSONObject eachBusinessEntity = new JSONObject();
        
        try {
            StructureMeta structureMeta = applicationManager.getStructureMeta(tableName);
            // Unlike the String overload, the entity object here also carries the BE name under
            // the key "n", alongside the header's table key.
            eachBusinessEntity.put("n", structureMeta.getBeName());
        } catch (DBException dbException) {
        	Logger.log(
                    8, UNVDataHelper.class.getName(),
                    "generateMessageIBJSON", dbException.getMessage());
            return new JSONObject();
        } catch (JSONException jsonException) {
        	Logger.log(
                    8, UNVDataHelper.class.getName(),
                    "generateMessageIBJSON", jsonException.getMessage());
            return new JSONObject();
        }
        
        /* Get header object with Key=TableName and Value=FieldObject */
		JSONObject headerFieldObject  = new JSONObject();            
		Enumeration en = headerDataStructure.getFieldNames();
		
		while (en.hasMoreElements()) {
			String key   = (String) en.nextElement();
			Object value = headerDataStructure.getField(key);
			String fieldValueString= "";

            if (value != null) {  // String Conversion
            	fieldValueString = (value instanceof byte[])?new String((byte[])value):value.toString(); 
            }
            if (value instanceof Double) {  
            	fieldValueString = BigDecimal.valueOf( ((Double) value).doubleValue() ).toPlainString();
			}
			
			try {
                // Values whose text is "null" are sent as empty strings, the same rule as in the
                // String overload.
                if (!"null".equals(fieldValueString)) {
                    headerFieldObject.put(key, fieldValueString);
                }else {
                    headerFieldObject.put(key, "");
                }  
            } catch (JSONException jsonException) {
                Logger.e("JSONException caught while setting filed name/value of DataStructure: "  + headerDataStructure.getTableName() + " Field:" + key +" Value:" + fieldValueString, jsonException);
            }
		}
		
		try {
			eachBusinessEntity.put(tableName, headerFieldObject);
		} catch (JSONException e) {

			Logger.log(Logger.LEVEL_ERROR,UNVDataHelper.class.getName(),
					"GetJSONFromDataStructure",
					"Error in putting JSON filesObject in JSON fieldsArray: "
							+ e.getMessage());
		}
		int noOfChildren = childrenDataStructures.length;
		try {
			if (noOfChildren > 0) {
				// Children are added under their own table names through getFragmentIbJSON; a
				// JSONException there empties the whole result.
				eachBusinessEntity = getFragmentIbJSON( childrenDataStructures,noOfChildren, eachBusinessEntity);
			} else {
				// With no children the entity still gets an "I" key holding an empty array, so the
				// message always has that key in this case.
				eachBusinessEntity.put("I", new JSONArray());
			}
		} catch (JSONException e) {
			Logger.log(Logger.LEVEL_ERROR,UNVDataHelper.class.getName(),"generateMessageIBJSON",e.getMessage());
			return new JSONObject();
		}
		JSONArray businessEntityArray = new JSONArray();
		businessEntityArray.put(eachBusinessEntity);
		JSONObject businessEntityObject = new JSONObject();
		// If the BE name lookup fails the error is logged and an empty JSONObject is returned,
		// with none of the built entity inside it.
		try{
			StructureMeta structureMeta = applicationManager.getStructureMeta(tableName);
			businessEntityObject.put(structureMeta.getBeName(), businessEntityArray);
		} catch(Exception ex) {
			Logger.log(Logger.LEVEL_ERROR,UNVDataHelper.class.getName(),"generateMessageIBJSON",ex.getMessage());			
		}
		return businessEntityObject;
	}

	/**
	 * Converts the first count items into JSON objects of field name to text and adds them to
	 * businessEntity, which is changed in place and also returned. count must not exceed the array
	 * length. Item fields are not filtered and the "null" text is kept as it is, unlike the header
	 * handling.
	 */
	private static JSONObject getFragmentIbJSON(
			IDataStructure[] itemDataStructures, int count,
			JSONObject businessEntity) {
		JSONArray itemJSONArray;
		// A single array collects every item. After each item it is stored again under that item's
		// table name, so when all items come from one table, e.g. three rows of ORDER_ITEM, the
		// result has one key ORDER_ITEM whose array holds three objects.
		itemJSONArray = new JSONArray();
		for (int i = 0; i < count; i++) {
			JSONObject jsonFieldObject = new JSONObject();
			IDataStructure itemDataStructure = itemDataStructures[i];
			Enumeration en = itemDataStructures[i].getFieldNames();

			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				Object fieldValue = itemDataStructures[i].getField(key);
				String fieldValueString= "";

				// Null becomes "", byte arrays are decoded as strings and Doubles get plain
				// decimal text, the same conversion the header uses.
				if (fieldValue != null) {
					fieldValueString = (fieldValue instanceof byte[])?new String((byte[])fieldValue):fieldValue.toString();
				}
				if (fieldValue instanceof Double) {  
	            	fieldValueString = BigDecimal.valueOf( ((Double) fieldValue).doubleValue() ).toPlainString();
				}
				try {
					jsonFieldObject.put(key, fieldValueString);
				} catch (JSONException e) {
					Logger.log(Logger.LEVEL_ERROR,
									UNVDataHelper.class.getName(),
									"GetJSONFromDataStructure",
									"Error in JSONObject value setting: "
											+ e.getMessage());

				}
			}
			try {
				itemJSONArray.put(jsonFieldObject);
				businessEntity.put(itemDataStructure.getTableName(), itemJSONArray);
			} catch (JSONException e) {

				Logger.log(Logger.LEVEL_ERROR,
								UNVDataHelper.class.getName(),
								"GetJSONFromDataStructure",
								"Error in putting JSON filesObject in JSON fielsArray: "+ e.getMessage());
			}
		}

		return businessEntity;

	}

	public static String generateMessageIBXML( IDataStructure[] header, DATA_TYPE dataType) {

		if (header == null || header.length <= 0) {

			Logger.e("Headers not found.");
			return "";
		}

		ApplicationManager applicationManager = ApplicationManager.getInstance();

		Document document = null;

		/* Create the document */
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();

		} catch (ParserConfigurationException e) {

			Logger.e("Exception while building document, " + e.getMessage());
		}

		document = db.newDocument();

		String applicationName = applicationManager.getApplicationName();
		String tableName = header.length > 0 ? header[0].getTableName() : "";
		IDataManager applicationDataManager = null;

		try {
			applicationDataManager = applicationManager.getDataManager();
		} catch (DBException dbException) {
			Logger.e("DBException caught while initializing DataManager.",
					dbException);
			return "";
		}

		if (applicationDataManager == null) {
			Logger.e("Application data manager found as null.");
			return "";
		}

		if (applicationName == null) {
			Logger.e("Application name from database found as null.");
			return "";
		}

		if (applicationName.length() <= 0) {
			Logger.e("Application name from database found as empty.");
			return "";
		}

		if (tableName == null) {
			Logger.e("Table name from data structure found as null.");
			return "";
		}

		if (tableName.length() <= 0) {
			Logger.e("Table name from data structure found as empty.");
			return "";
		}

		StructureMeta structureMeta = null;
		try {
			structureMeta = applicationManager.getStructureMeta(tableName);
		} catch (DBException dbException) {
			Logger.e(
					"DBException caught while retrieving StructureMeta for "
							+ tableName, dbException);
			return "";
		}

		Element root = document.createElement("Application");
		root.setAttribute("name", applicationName);
		document.appendChild(root);

		// Each header gets its own BE element under the shared Application root, so children are
		// grouped under the header they were queried for.
		for (int j = 0; j < header.length; j++) {

			IDataStructure headerData = header[j];
			Element be = document.createElement("BE");
			be.setAttribute("n", structureMeta.getBeName());
			root.appendChild(be);

			Element headerElement = (Element) getFragmentIbXml(document, headerData, true);
			be.appendChild(headerElement);

			String[] childrenTableNames = null;
			try {
				childrenTableNames = headerData.getChildrenTableNames();
			} catch (DBException dbException) {

				Logger.e(
						"DBException caught while retrieving children name of "
								+ headerData.getTableName(), dbException);
				// A DB error for any header discards the whole document, including the BE elements
				// already built for earlier headers.
				return "";
			}

			if (childrenTableNames != null) {

				int noOfChildrenTableNames = childrenTableNames.length;
				for (int i = 0; i < noOfChildrenTableNames; i++) {

					IDataStructure[] childrenDataStructures = null;
					String whereClause = null;
					// Same filter as the single-header XML builder; ALL again sends an empty where
					// clause.
					switch (dataType) {
					case CHANGED:
						whereClause = "OBJECT_STATUS"
								+ " IN ("
								+ "'"
								+ IDataStructure.OBJECT_STATUS.ADD.ordinal()
								+ "'"
								+ ","
								+ "'"
								+ IDataStructure.OBJECT_STATUS.MODIFY
										.ordinal()
								+ "'"
								+ ","
								+ "'"
								+ IDataStructure.OBJECT_STATUS.DELETE
										.ordinal() + "'" + ")" + " AND "
								+ "SYNC_STATUS" + " IN (" + "'"
								+ IDataStructure.SYNC_STATUS.NONE.ordinal()
								+ "'" + ","
								+ "'"
								+ IDataStructure.SYNC_STATUS.ERROR.ordinal()
								+ "'" + ")";

						break;

					case CHANGED_QUEUED:
						whereClause = "OBJECT_STATUS"
								+ " IN ("
								+ "'"
								+ IDataStructure.OBJECT_STATUS.ADD.ordinal()
								+ "'"
								+ ","
								+ "'"
								+ IDataStructure.OBJECT_STATUS.MODIFY
										.ordinal()
								+ "'"
								+ ","
								+ "'"
								+ IDataStructure.OBJECT_STATUS.DELETE
										.ordinal()
								+ "'"
								+ ")"
								+ " AND "
								+ "SYNC_STATUS"
								+ " IN ("
								+ "'"
								+ IDataStructure.SYNC_STATUS.NONE.ordinal()
								+ "'"
								+ ","
								+ "'"
								+ IDataStructure.SYNC_STATUS.ERROR.ordinal()
								+ "','"
								+ IDataStructure.SYNC_STATUS.QUEUED.ordinal()
								+ "')";

						break;

					case QUEUED:
						whereClause = "OBJECT_STATUS"
								+ " IN ("
								+ "'"
								+ IDataStructure.OBJECT_STATUS.ADD.ordinal()
								+ "'"
								+ ","
								+ "'"
								+ IDataStructure.OBJECT_STATUS.MODIFY
										.ordinal()
								+ "'"
								+ ","
								+ "'"
								+ IDataStructure.OBJECT_STATUS.DELETE
										.ordinal() + "'" + ")" + " AND "
								+ "SYNC_STATUS" + " IN (" + "'"
								+ IDataStructure.SYNC_STATUS.QUEUED.ordinal()
								+ "')";

						break;

					case ALL:
						whereClause = "";
						break;
					}

					try {

						// Each child query uses the current header as parent, so rows belong only
						// to that BE element.
						childrenDataStructures = applicationDataManager
								.getChildren(childrenTableNames[i],
										whereClause, null, headerData);
					} catch (DBException dbException) {

						Logger.e("DBException caught while retrieving children DataStructure of "
								+ headerData.getTableName(), dbException);
						return "";
					}

					if (childrenDataStructures != null) {

						int noOfChildrens = childrenDataStructures.length;

						for (int k = 0; k < noOfChildrens; k++) {
							Node itemNode = getFragmentIbXml(document,
									childrenDataStructures[k], false);
							be.appendChild(itemNode);
						}
					}

				}
			}

		}

		try {
			// Serialised with XMLUtils.documentToFragmentString rather than the
			// FrameworkHelper.getString used by the other XML builders; any exception is logged
			// and an empty string is returned.
			return XMLUtils.documentToFragmentString(document);
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}

		return "";

	}
}
