package com.cynodex.parser;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.database.DBException;
import com.cynodex.database.DataStructureTableMapping;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.exception.MissingFieldException;
import com.cynodex.exception.MissingFieldTypeException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.JSAttachmentItem;
import com.cynodex.model.JSDataStructure;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.SyncConstants;
import com.cynodex.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This parser reads the passed UBXML data. It also takes into consideration
 * a xx_ATTACHMENT item and returns that item as an AttachmentItem object.
 */
public class UBXMLParser extends DefaultHandler {

	/* Temporary value holder containing the current element */
	private StringBuffer tempValue = new StringBuffer();

	/* List of metadata values. */
	private Vector<String> metaData = new Vector<String>();

	/* Hashtable of Header and items for each Business Entities. */
	private Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> bes = new Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>>();

	/* Business entity records */
	private Hashtable<IDataStructure, Vector<IDataStructure>> currentBE = null;

	/* header and items for current business entity */
	private IDataStructure currentHeader = null;
	private IDataStructure currentItem = null;

	/* Current header, items and field names during parsing */
	private String currentBEName, currentHeaderName, currentItemName,
			currentFieldName;

	/*
	 * flag to indicate which type of record is getting processed. True means
	 * header and false means item
	 */
	private boolean headerInProcess = true;

	/* Info messages list parsed from UBXML */
	private Vector<InfoMessage> infoMessages = new Vector<InfoMessage>();

	/* Current info message being parsed */
	private InfoMessage currentInfoMessage;

	/* flag to indicate whether an info message tag was started */
	private boolean infoMessageTagStarted = false;

	/*
	 * Application specific data manager to check for the already existing
	 * records in the database.
	 */
	private IDataManager applicationDataManager;

	/**
	 * Starts as the constructor value and can be replaced by the Root element's requestType
	 * attribute. PULL switches lookups to the preloaded maps.
	 */
	private SyncConstants.MESSAGE_REQUEST_TYPE requestType;

	private boolean metaDataDeleteFlag = false;

	/**
	 * Created only when a Meta element is seen in a PULL message, and keyed by getGID. PULL
	 * lookups in endElement need them to exist.
	 */
	protected Hashtable<String, IDataStructure> beHeaderMap;
	protected Hashtable<String, IDataStructure> beItemMap;

	private ApplicationManager applicationManager = ApplicationManager.getInstance();

	/**
	 * Parses the given UBXML byte array, if one is passed.
	 * 
	 * @param xmlBytes
	 *            Input UBXML byte[].
	 * @param reqType
	 *            Request type of the message, may be overridden by the Root
	 *            element.
	 */
	public UBXMLParser(byte xmlBytes[], SyncConstants.MESSAGE_REQUEST_TYPE reqType)
			throws ApplicationException, DBException {

		// A null request type leaves requestType null, so only the Root attribute can then set it.
		if (reqType != null) {
			this.requestType = reqType;
		}

		if (xmlBytes != null) {
			parseDocument(xmlBytes);
		}

	}

	/**
	 * Create SAX parser and parses the UBXML message.
	 * 
	 * @param xmlBytes
	 *            UBXML in byte array.
	 */
	private void parseDocument(byte[] xmlBytes) throws ApplicationException,
			DBException {

		// get a factory
		SAXParserFactory spf = SAXParserFactory.newInstance();

		SAXParser sp;
		try {

			applicationDataManager = ApplicationManager.getInstance()
					.getDataManager();

			sp = spf.newSAXParser();

			try {
				// Turns off resolving of external entities. If the parser rejects these features,
				// its defaults stay in effect.
				sp.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
				sp.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// Parser does not support these features; keep its defaults
			}

			// Parsing runs synchronously inside the constructor, so getData, getMetaData and
			// getInfoMessages are complete once it returns.
			sp.parse(new ByteArrayInputStream(xmlBytes), this);

		} catch (ParserConfigurationException e) {

			String error = "Parser Configuration Exception while parsing UBXML: "
					+ e.getMessage();
			Logger.e(error, e);
			throw new ApplicationException(getClass().getName(),
					"parseDocument", error);

		} catch (SAXException e) {

			String error = "SAX Exception while parsing UBXML: "
					+ e.getMessage();
			Logger.e(error, e);
			throw new ApplicationException(getClass().getName(),
					"parseDocument", error);

		} catch (IOException e) {

			String error = "IO Exception while parsing UBXML: "
					+ e.getMessage();
			Logger.e(error, e);
			throw new ApplicationException(getClass().getName(),
					"parseDocument", error);

		} catch (DBException e) {

			String error = "DB Exception while parsing UBXML: " + e.getMessage();
			Logger.e(error, e);
			// DB failures are rethrown as DBException so callers can tell them apart. Everything
			// else, including SAXExceptions raised by the handlers, becomes ApplicationException.
			throw new DBException(getClass().getName(), "parseDocument", error);

		} catch (Exception e) {

			String error = "Exception while parsing UBXML: " + e.getMessage();
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument",
					error);
			throw new ApplicationException(getClass().getName(),
					"parseDocument", error);

		}

	}

	/**
	 * Called by the SAX parser when a new element start is found. Sets the
	 * current header, item and field based on the name of the element passed by
	 * SAX parser.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// clear out the current string buffer
		tempValue = new StringBuffer();

		if ("Root".equalsIgnoreCase(localName)) {

			if (attributes != null) {

				String requestTypeString = attributes.getValue("requestType");

				if (requestTypeString != null) {
					// An unknown name makes valueOf throw. That escapes the parse and reaches
					// parseDocument's generic catch as an ApplicationException.
					requestType = SyncConstants.MESSAGE_REQUEST_TYPE.valueOf(requestTypeString);
				}
			}

		} else if ("Meta".equalsIgnoreCase(localName)) {
			if (SyncConstants.MESSAGE_REQUEST_TYPE.PULL == requestType) {
				beHeaderMap = new Hashtable<String, IDataStructure>();
				beItemMap = new Hashtable<String, IDataStructure>();

				if (attributes != null) {
					String deletionRequiredFlag = attributes.getValue("d");
					if ("true".equalsIgnoreCase(deletionRequiredFlag)) {
						// Once set, the flag stays true for every later BEName in this document.
						// Only a value of "true", in any case, sets it.
						metaDataDeleteFlag = true;
					}
				}
			}

		} else if ("BE".equalsIgnoreCase(localName)) {

			// a new business entity record started.
			currentBEName = attributes.getValue("n");
			if (currentBEName != null) {
				// BE elements with the same name share one map, so their records accumulate across
				// repeated BE blocks.
				currentBE = bes.get(currentBEName);
				if (currentBE == null) {
					// First record of this business entity
					currentBE = new Hashtable<IDataStructure, Vector<IDataStructure>>();
					bes.put(currentBEName, currentBE);

				}

				// Reset so fields and items of a new BE are never attached to records of the
				// previous one.
				currentHeader = null;
				currentItem = null;
				currentHeaderName = null;
				currentItemName = null;
				currentFieldName = null;

			}

		} else if ("H".equalsIgnoreCase(localName)) {

			// Start of header
			currentHeaderName = attributes.getValue("n");
			String headerClass = DataStructureTableMapping.getInstance()
					.getClassName(currentHeaderName);
			headerInProcess = true;
			try {
				if (headerClass != null) {
					
					// The HTML5 framework always builds a generic JSDataStructure. The mapped
					// class name only has to exist.
					if(RuntimeEngine.getInstance().isHTML5Framework()){
						currentHeader = new JSDataStructure(currentHeaderName,true);
					}
					else {
						currentHeader = (IDataStructure) Class.forName(
							headerClass).newInstance();
					}
					// Each header starts with an empty item vector, and items appended later go
					// into it.
					currentBE.put(currentHeader, new Vector<IDataStructure>());
					
				} else {
					
					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
						Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),
								"startElement", "Header not found. Ignoring: "
										+ currentHeaderName);
					}
				}
			} catch (InstantiationException e) {
				
				String error = "Instantiation exception. Class: " + headerClass
						+ " " + e.getMessage();
				Logger.e(error, e);
				throw new SAXException(error);
			} catch (IllegalAccessException e) {
				
				String error = "Illegal Access exception. Class: "
						+ headerClass + " " + e.getMessage();
				Logger.e(error, e);
				throw new SAXException(error);
			} catch (ClassNotFoundException e) {
				String error = "Class Not Found exception. Class: "
						+ headerClass + " " + e.getMessage();
				Logger.e(error, e);
				throw new SAXException(error);
			} catch (Exception e) {
				String error = "Exception. Class: " + headerClass + " "
						+ e.getMessage();
				Logger.e(error, e);
				throw new SAXException(error);
			}

		} else if ("I".equalsIgnoreCase(localName)) {

			// Start of an item record
			currentItemName = attributes.getValue("n");
			String itemClass = DataStructureTableMapping.getInstance()
					.getClassName(currentItemName);
			headerInProcess = false;
			try {
				if (itemClass != null) {
					
					if(RuntimeEngine.getInstance().isHTML5Framework()){
						// Check to see we are getting an attachment item
						if (currentItemName.toLowerCase().endsWith("_attachment")) {
							currentItem = new JSAttachmentItem(currentItemName);
						} else {
							currentItem = new JSDataStructure(currentItemName,false);
						}						
					}
					else {
						
						// Check to see we are getting an attachment item
						if (currentItemName.toLowerCase().endsWith("_attachment")) {
							currentItem = new AttachmentItem(currentItemName);
						} else {
							currentItem = (IDataStructure) Class.forName(
									itemClass).newInstance();
						}
					}
					
					// The item joins the vector of the most recent header in the current BE.
					Vector<IDataStructure> itemVector = currentBE
							.get(currentHeader);
					itemVector.addElement(currentItem);
					
					
				} else {
					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
						Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),
								"startElement", "Item not found. Ignoring: "
										+ currentItemName);
					}
				}
			} catch (InstantiationException e) {
				String error = "Instantiation exception. Class: " + itemClass
						+ " " + e.getMessage();
				Logger.e(error, e);
				throw new SAXException(error);
			} catch (IllegalAccessException e) {
				String error = "Illegal Access exception. Class: " + itemClass
						+ " " + e.getMessage();
				Logger.e(error, e);
				throw new SAXException(error);
			} catch (ClassNotFoundException e) {
				String error = "Class Not Found exception. Class: " + itemClass
						+ " " + e.getMessage();
				Logger.e(error, e);
				throw new SAXException(error);
			} catch (Exception e) {
				String error = "Exception. Class: " + itemClass + " "
						+ e.getMessage();
				Logger.e(error, e);
				throw new SAXException(error);
			}

		} else if ("F".equalsIgnoreCase(localName)) {

			// Field for either header or item
			currentFieldName = attributes.getValue("n");

		} else if ("InfoMessage".equalsIgnoreCase(localName)) {
			infoMessageTagStarted = true;
			currentInfoMessage = new InfoMessage();
		}

	}

	/**
	 * Call back method for parser. Gathers the field value temporarily in
	 * 'tempValue' variable
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// Text of one element can arrive in several chunks, so it is appended. tempValue is reset
		// at every start tag, so it holds only text after the latest opening tag.
		if (ch != null) {

			tempValue.append(ch, start, length);

		} else {
			tempValue = new StringBuffer();
		}
	}

	/**
	 * Stores the header, item and field values in the parsed data structures.
	 * Sax parser 'endElement' call back method.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if ("BEName".equalsIgnoreCase(localName)) {
			
			metaData.addElement(tempValue.toString());
			
			currentBEName = tempValue.toString();
			
			if (SyncConstants.MESSAGE_REQUEST_TYPE.PULL == requestType) {
				// Delete the records of Business Entity not part of
				// pull message
				
				try {
					
					StructureMeta headerStructureMeta = applicationManager
					.getHeaderStructureMeta(currentBEName);
					
					if (headerStructureMeta != null) {
						
						String beHeaderName = headerStructureMeta.getStructName();

						if (metaDataDeleteFlag) {

							// Delete the records from the database which are
							// not part of the pull message. Default Conflict
							// rule is 'SERVER_WINS'.

							String conflictRule = "SERVER_WINS";

							BusinessEntityMeta businessEntityMeta = ApplicationManager
									.getInstance()
									.getBusinessEntityMeta(currentBEName);

							// The entity's own conflict rule replaces the SERVER_WINS default only
							// when it is set to something else.
							if (businessEntityMeta != null
									&& !"SERVER_WINS".equals(
													businessEntityMeta
															.getConflictRule())) {

								conflictRule = businessEntityMeta
										.getConflictRule();
							}
														
							Logger.i("Deleting concerned records of Business Entity : "+ beHeaderName);
							
							deleteBE(beHeaderName, conflictRule);

							Logger.i("Deletion completed. Business Entity : "+ beHeaderName);
										
						} 

						// Get all the entries from the database for this
						// business entity and compare it with the incoming data
						// to avoid the separate database operation.
						
						Logger.i("Get Records for Business Entity Header : "+ beHeaderName);
						
						IDataStructure iDataStructures[] = applicationDataManager.get(headerStructureMeta.getStructName());

						if (iDataStructures != null) {
						
							for (IDataStructure iDataStructure : iDataStructures) {
								
								beHeaderMap.put(getGID(iDataStructure),	iDataStructure);									
								
								
								Logger.i("Get All Items for header: "+ beHeaderName);
								
								Hashtable<String, IDataStructure[]> allChildren = applicationDataManager.getAllChildren(iDataStructure);

								// Headers without stored children add nothing to the item map.
								if (!(allChildren != null && !allChildren.isEmpty()))
									continue;
								  
								Collection<IDataStructure[]> allChildrenStructures = allChildren
									.values();
								
								for (IDataStructure[] iDataStructuresArray : allChildrenStructures) {
									if (!(iDataStructuresArray != null && iDataStructuresArray.length != 0))
										continue;
									for (IDataStructure iDataStructureArray : iDataStructuresArray) {
										
										beItemMap.put(getGID(iDataStructureArray),iDataStructureArray);											
									}
								}
							}
						}
					}

				} catch (DBException e) {
					
					String error = "Database exception while getting header structure meta for BE:"
							+ currentBEName
							+ ". Exception: "
							+ e.getMessage();

					throw new SAXException(new Exception(error));

				} catch (Exception exception) {
					
					Logger.log(Logger.LEVEL_ERROR, getClass().getName(),
							"endElement",
							"ApplicationException caught while deleteing be which are not part of pull message, "
									+ exception.getMessage());
					
				}
			}
			
		} else if ("BE".equalsIgnoreCase(localName)) {
		
		} else if ("H".equalsIgnoreCase(localName)) {

			// If this header already exists in the database, put the LID of
			// the existing record to this record.
			try {
				// Only if we have data, proceed further processing.
				if (currentHeader != null) {
					
					IDataStructure headerInDatabase = null;
					
					if(SyncConstants.MESSAGE_REQUEST_TYPE.PULL == requestType){
						
						// For PULL, existing rows are looked up by GID key in the maps preloaded
						// at BEName, so there is no database query per record. Other request types
						// query checkDuplicateGID each time.
						headerInDatabase = beHeaderMap.get(getGID(currentHeader));
					}
					else {
					
						headerInDatabase = applicationDataManager.checkDuplicateGID(currentHeader);
						
					}
					// When a stored row has the same GID, the incoming record takes over that
					// row's local id.
					if (headerInDatabase != null) {

						// setting the local id from the database
						currentHeader.setLid(headerInDatabase.getLid());
					}
				} else {

					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {

						Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),
								"endElement",
								"Header object is null. So ignoring end header tag.");
					}
				}

			} catch (DBException e) {
				String error = "DBException while checking the data in the database: "
						+ e.getMessage();
				Logger.e(error, e);
				throw new SAXException(error);
			}

		} else if ("I".equalsIgnoreCase(localName)) {

			try {
				// Only if we have data, proceed further processing.
				if (currentItem != null) {

					IDataStructure itemInDatabase = null;

					if (SyncConstants.MESSAGE_REQUEST_TYPE.PULL == requestType) {

						itemInDatabase = beItemMap.get(getGID(currentItem));

					} else {

						itemInDatabase = applicationDataManager.checkDuplicateGID(currentItem);

					}

					if (itemInDatabase != null) {

						// setting the local id from the database
						currentItem.setLid(itemInDatabase.getLid());
					}

				} else {

					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
						Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),
								"endElement",
								"Item object is null. So ignoring end item tag.");
					}
				}

			} catch (DBException e) {

				String error = "DBException while checking the data in the database: "
						+ e.getMessage();
				Logger.e(error, e);
				throw new SAXException(error);
			}

			/*
			 * Link the item to its header through the FID value
			 */
			
			if (currentItem != null) {
				
				// The item's FID is the header's LID as it is when the item ends. It is the
				// database LID only if the header's end tag was already processed.
				currentItem.setFid(currentHeader.getLid());
				
				currentItem = null;
				currentItemName = null;
			
			}

		} else if ("F".equalsIgnoreCase(localName)) {

			// Depending upon current processing header or item, set the
			// field value on the appropriate structure
			if (currentFieldName != null) {

				if (headerInProcess) {
					if (currentHeader != null) {
						try {
							setFieldBasedOnDataType(currentHeader,
									currentHeaderName, currentFieldName,
									tempValue.toString());

						} catch (ApplicationException e) {

							String error = "ApplicationException exception. Class:  "
									+ e.getMessage();
							Logger.e(error, e);
							throw new SAXException(error);
						}

					} else {
						if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
							Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),
									"endElement",
									"Header object is null. So ignoring field: "
											+ currentFieldName);
						}
					}
				} else {
					if (currentItem != null) {
						try {
							setFieldBasedOnDataType(currentItem,
									currentItemName, currentFieldName,
									tempValue.toString());
						} catch (ApplicationException e) {

							String error = "ApplicationException exception. Class:  "
									+ e.getMessage();
							Logger.e(error, e);
							throw new SAXException(error);
						}
					} else {

						if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
							Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),
									"endElement",
									"Item object is null. So ignoring field: "
											+ currentFieldName);
						}
					}
				}

			}

			// Cleared so text in a non-field element is never stored under a previous field name.
			currentFieldName = null;

		} else if ("Root".equalsIgnoreCase(localName)) {
			// end of process
		} else if ("InfoMessage".equalsIgnoreCase(localName)) {
			infoMessages.addElement(currentInfoMessage);
			infoMessageTagStarted = false;
			currentInfoMessage = null;
		} else {
			// if an info message tag has been started, process accordingly
			if (infoMessageTagStarted) {
				if ("type".equalsIgnoreCase(localName)) {
					currentInfoMessage.setType(tempValue.toString());
				} else if ("subtype".equalsIgnoreCase(localName)) {
					currentInfoMessage.setSubType(tempValue.toString());
				} else if ("category".equalsIgnoreCase(localName)) {
					currentInfoMessage.setCategory(tempValue.toString());
				} else if ("message".equalsIgnoreCase(localName)) {
					currentInfoMessage.setMessage(tempValue.toString());
				}
			}
		}
	}

	private void setFieldBasedOnDataType(IDataStructure dataStructure,
			String structureName, String fieldName, String fieldValue)
			throws ApplicationException {

		try {
			dataStructure.setFieldBasedOnDataType(fieldName, fieldValue);

		} catch (MissingFieldException e) {

			String error = "MissingFieldException exception. Class: "
					+ structureName + " Field :" + fieldName + " Value: "
					+ fieldValue;
			Logger.e(error, e);
			throw new ApplicationException(getClass().getName(),
					"setFieldBasedOnDataType",
					"MissingFieldException exception. Class:  "+ e.getMessage());

		} catch (MissingFieldTypeException e) {

			String error = "MissingFieldTypeException exception. Class: "
					+ structureName + " Field :" + fieldName + " Value: "
					+ fieldValue;
			Logger.e(error, e);
			throw new ApplicationException(getClass().getName(),
					"setFieldBasedOnDataType",
					"MissingFieldTypeException exception. Class:  "+ e.getMessage());

		}

	}

	/**
	 * Get the Metadata list.
	 * 
	 * @return List of Business entities metadata.
	 */
	public Vector<String> getMetaData() {
		return metaData;
	}

	/**
	 * Returns the parsed UBXML as object representations. This is a Hashtable
	 * keyed by BE name, whose values map each header object to a vector of
	 * its items.
	 * 
	 * @return Hashtable with header and item vector
	 */
	public Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> getData() {
		return bes;
	}

	/**
	 * Returns a vector of info messages.
	 * 
	 * @return Vector of InfoMessage objects.
	 */
	public Vector<InfoMessage> getInfoMessages() {
		return infoMessages;
	}

	private void deleteBE(final String beHeaderName, final String conflictRule)
			throws DBException {

		String query = null;

		// SERVER_WINS empties the header table. Any other rule removes only rows whose
		// OBJECT_STATUS equals the ordinal of GLOBAL.
		if ("SERVER_WINS".equals(conflictRule)) {

			query = "DELETE FROM " + beHeaderName;

		} else { // Other conflict rules: delete only global records.

			query = "DELETE FROM " + beHeaderName + " WHERE OBJECT_STATUS = '"
					+ IDataStructure.OBJECT_STATUS.GLOBAL.ordinal() + "'";
		}

		// A failed delete is rolled back to this savepoint and logged, not thrown, so parsing
		// continues. The savepoint is released on both paths.
		String savePointName = Utils.getSavePointName();

		applicationDataManager.createSavepoint(savePointName);

		try {

			applicationDataManager.execute(query);

		} catch (Exception e) {

			String error = "Exception while processing sent item. Deletion BEName: "
					+ beHeaderName + " Exception: " + e.getMessage();
			Logger.e(error, e);

			applicationDataManager.rollbackToSavepoint(savePointName);

			return;

		} finally {

			applicationDataManager.releaseSavepoint(savePointName);

		}

	}

	/**
	 * fetch the GID fields and constructs a unique key for comparison
	 * 
	 * @param dataStructure
	 * @return String containing unique key generated from set of GID fields
	 */
	private String getGID(IDataStructure dataStructure) {
		// Key is the BE name followed by each GID value and a "~". For example, name "ORDER" with
		// gids 42 and "A" gives "ORDER42~A~". If getGids throws, the key is the BE name alone.
		String gid = dataStructure.getBEName();
		Object gidFields[] = new Object[0];
		try {
			gidFields = dataStructure.getGids();
		} catch (DBException e) {
			e.printStackTrace();
		}
		for (Object gField : gidFields)
			gid += String.valueOf(gField) + "~";
		return gid;
	}
}
