/*
 * Reads a sync response given as JSON bytes through a Jackson streaming parser and turns it into
 * three results: the business entity names listed under Meta, the InfoMessage entries, and, for
 * each other top-level field, a table from parsed header structures to their item structures. Each
 * incoming header and item is matched against a stored row by a key built from its BE name and GID
 * values, and a match passes its local id to the parsed object. For PULL requests the Meta block
 * may first empty the listed headers' tables, and it then caches the remaining stored headers and
 * items by that key. For other request types each record is checked against the database one at a
 * time. All parsing runs inside the constructor, so the getters only return what was built there.
 */
package com.cynodex.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.database.DBException;
import com.cynodex.database.DataStructureTableMapping;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.JSAttachmentItem;
import com.cynodex.model.JSDataStructure;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.SyncConstants;
import com.cynodex.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class UBJSONParser
{
	/**
	 * Business entity names read from Meta's BEName array, in message order.
	 */
	private Vector<String> metaData = new  Vector<String>();
	/**
	 * Maps the field name of each BE block to its header-to-items table.
	 */
	private Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> besHashTable = new Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>>();
    /**
     * The table being filled by ParseSelectedBusinessEntity, replaced for each BE block.
     */
    private Hashtable<IDataStructure, Vector<IDataStructure>> currentBE = null;
    private Vector<InfoMessage> infoMessages = new Vector<InfoMessage>();
    private IDataManager applicationDataManager;
    private SyncConstants.MESSAGE_REQUEST_TYPE requestType;    
    /**
     * Filled only for PULL requests while handling Meta, keyed by getGID of each stored header of
     * the listed BEs.
     */
    protected Hashtable<String, IDataStructure> beHeaderMap;
    /**
     * Same as beHeaderMap, but holds every child row of those headers.
     */
    protected Hashtable<String, IDataStructure> beItemMap;

	
	private Vector<IDataStructure> currentItems = null;
    /**
     * Kept as a field, so when a BE's "a" value is empty the action of the previous BE stays in
     * effect.
     */
    SyncConstants.BE_ACTION_TYPE currentBEAction;   
    private DataStructureTableMapping dataStructureTableMapping;

	
	/**
	 * With null data nothing is parsed and every getter returns an empty collection. A null
	 * reqType leaves requestType null, so the PULL-only paths are skipped.
	 */
	public UBJSONParser(byte[] data, SyncConstants.MESSAGE_REQUEST_TYPE reqType) throws ApplicationException, DBException
	{		
        if(reqType != null) {
        	requestType = reqType;
        }
		
		if(data != null)
		{
			applicationDataManager = ApplicationManager.getInstance().getDataManager();
			dataStructureTableMapping =  DataStructureTableMapping.getInstance();
			FrameworkManager.getInstance().getDataManager();
			parseDocument(data);
		}
	}
	
	private void parseDocument(byte[] data) throws ApplicationException, DBException
    {
		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonFactory jFactory = mapper.getFactory();
			JsonParser jParser = jFactory.createParser(data);

			// Only tokens that carry a field name are handled, so the root START_OBJECT is
			// skipped. Each handled value is consumed whole with readValueAsTree, so the next
			// token is the following field.
			while (jParser.nextToken() != null)		    	
			{
				String fieldName = jParser.getCurrentName();
				if (fieldName == null) {
					continue;
				}

				if("Meta".equals(fieldName)) {					
					// Moves from the field name to the start of its value, so readValueAsTree
					// reads the whole Meta object.
					jParser.nextToken();
					JsonNode metaDataNode = jParser.readValueAsTree();
					if(metaDataNode != null) {
						JsonNode beMeta = metaDataNode.get("BEName");
						Iterator<JsonNode> elements = beMeta.elements();
						while (elements.hasNext()) { 
							JsonNode node = elements.next(); 
							metaData.add(node.asText());							 
						}
					}	
					// In PULL mode Meta must come before the BE blocks, because the header and
					// item caches used to match incoming records are built here.
					if(SyncConstants.MESSAGE_REQUEST_TYPE.PULL == requestType ) {
						if(metaDataNode != null) {
							String deletionRequiredFlag = metaDataNode.get("d").asText();
							beHeaderMap = new Hashtable<String, IDataStructure>();
							beItemMap = new Hashtable<String, IDataStructure>();
							List<String> beHeaderNames = new ArrayList<String>();
							// Deletion runs before the caches are filled, so deleted rows are
							// never cached. With SERVER_WINS the whole table is emptied and every
							// incoming record of that BE is treated as new.
							boolean deletionRequired = "true".equalsIgnoreCase(deletionRequiredFlag);
							for (String beName : metaData) {
								try{
									// Defaults to SERVER_WINS unless the BE's meta names another
									// rule. A BE without header meta is skipped and is neither
									// deleted nor cached.
									String conflictRule = "SERVER_WINS";
									BusinessEntityMeta businessEntityMeta = ApplicationManager.getInstance().getBusinessEntityMeta(beName);
									if (businessEntityMeta != null && !"SERVER_WINS".equals(businessEntityMeta.getConflictRule())) {
										conflictRule = businessEntityMeta.getConflictRule();
									}
									
									StructureMeta structureMeta = ApplicationManager.getInstance().getHeaderStructureMeta(beName);									
									if (structureMeta == null) {
										continue;
									}
									String beHeaderName = structureMeta.getStructName();
									beHeaderNames.add(beHeaderName);
									if (deletionRequired) {
										Logger.i("Deleting concerned records of Business Entity : " +  beHeaderName);
										deleteBE(beHeaderName,conflictRule);
										Logger.i("Deletion completed. Business Entity : " +  beHeaderName);
									}
								}
								catch (DBException e) {
									// A failure for one BE is logged and the loop goes on with the
									// next name.
									Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument", "DBException caught while deleting be which are not part of pull message, or Adding to cache. " + e.getMessage());
								} 
								catch (Exception e) {
									Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument", "Exception caught while deleting be which are not part of pull message, or Adding to cache." + e.getMessage());
								}
							}
							// Caches every stored header of each listed BE by its GID key, and
							// every child of each header in beItemMap, so later lookups need no
							// database query per incoming record.
							for (String beHeaderName : beHeaderNames) {
								try{														
									Logger.i("Get Records for Business Entity Header : " + beHeaderName);
	                                IDataStructure[] iDataStructures = applicationDataManager.get(beHeaderName);
	                                if (iDataStructures == null) {
	                                    continue;
	                                }
	                                for (IDataStructure dataStructure : iDataStructures) {
	                                	beHeaderMap.put(getGID(dataStructure), dataStructure);
	                                	Logger.i("Get All Items for header: " + beHeaderName);
	                                	Hashtable<String, IDataStructure[]> allChildren = applicationDataManager.getAllChildren(dataStructure);
	                                	if (allChildren == null || allChildren.isEmpty()) {
	                                		continue;
	                                	}
	                                	Collection<IDataStructure[]> allChildrenStructures = allChildren.values();
	                                	for (IDataStructure[] structures : allChildrenStructures ) {
	                                		if( structures == null || structures.length == 0) {
	                                			continue;
	                                		}
	                                			for(IDataStructure child : structures) {
	                                				beItemMap.put(getGID(child), child);
	                                			}
	                                	}
	                                }
								}
								catch (DBException e) {
									Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument", "DBException caught while deleting be which are not part of pull message, or Adding to cache. " + e.getMessage());
								} 
								catch (Exception e) {
									Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument", "Exception caught while deleting be which are not part of pull message, or Adding to cache." + e.getMessage());
								}
							}

						}
					}

				} 
				else if("InfoMessage".equals(fieldName)) {
					// The value is an array, and each element becomes one InfoMessage whose type,
					// subtype, message and category are set only when present.
					jParser.nextToken();
					JsonNode infoMessageNodes = jParser.readValueAsTree();
					Iterator<JsonNode> infoMessageNodesElements = infoMessageNodes.elements();
					InfoMessage infoMessage = null;
					while (infoMessageNodesElements.hasNext()) {
						JsonNode infoMsgNode = infoMessageNodesElements.next();
						infoMessage = new InfoMessage();
						
						if(infoMsgNode.has("type")) {
							infoMessage.setType(infoMsgNode.get("type").asText());
						} 

						if(infoMsgNode.has("subtype")) {
							infoMessage.setSubType(infoMsgNode.get("subtype").asText());
						}
						if(infoMsgNode.has("message")) {
							infoMessage.setMessage(infoMsgNode.get("message").asText());
						}
						if(infoMsgNode.has("category")) {
							infoMessage.setCategory(infoMsgNode.get("category").asText());
						}
						infoMessages.add(infoMessage);
					}
				} 
				else
				{
					// Any other named field is treated as a BE block whose value, an array of BEs,
					// is passed to ParseSelectedBusinessEntity under that field name.
					if (jParser.nextToken() != JsonToken.END_ARRAY)
					{
						JsonNode businessEntity = jParser.readValueAsTree();
						ParseSelectedBusinessEntity(businessEntity, fieldName);
					}
				}
			}
		} catch (JsonProcessingException e) {
			// Every failure is rethrown as ApplicationException, so the constructor fails and no
			// partial result is returned.
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument", "JsonProcessingException caught while creating JSONNode object, " +e.getMessage());
			throw new ApplicationException(getClass().getName(), "parseDocument", "JsonProcessingException caught while creating JSONNode object, " +e.getMessage());
		} catch (IOException e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument", "IOException caught while creating JSONNode object, " +e.getMessage());
			throw new ApplicationException(getClass().getName(), "parseDocument", "IOException caught while creating JSONNode object, " +e.getMessage());
		} catch (Exception exception) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument", "Exception: " + exception.toString());
		    throw new ApplicationException(getClass().getName(), "parseDocument", "IOException caught while creating JSONNode object, " +exception.getMessage());
		}
    }
	
	/**
	 * Builds one header-to-items table for a BE block. Each array element is a BE object whose
	 * object-valued field is the header and whose array-valued fields are item lists keyed by item
	 * structure name. A BE that throws while parsing is logged and left out, and so is a header
	 * deleted by action D.
	 */
	private void ParseSelectedBusinessEntity(JsonNode bes, String beName) 
	{
		currentBE = new Hashtable<IDataStructure, Vector<IDataStructure>>();
		IDataStructure headerDataStructure = null;
		for(int i=0;i < bes.size();i++)
		{
			try{
				//used as global so no use for parameter
				currentItems = new Vector<IDataStructure>();
				//header handling, to get the lid of the header in client key.
				JsonNode be = bes.get(i);
				Iterator<Map.Entry<String, JsonNode>> nodeIterator = be.fields();
				while(nodeIterator.hasNext())
				{
					Map.Entry<String,JsonNode> entry = nodeIterator.next();					
					String key = entry.getKey();
					if(entry.getValue().isObject())
					{
						String headerName = key;
						JsonNode header = be.get(key);
						// A header name with no mapped class is ignored and only logged at debug
						// level.
						String headerClass = dataStructureTableMapping.getClassName(headerName);
						IDataStructure headerInDatabase;
						if(headerClass != null)
						{
							// The HTML5 runtime uses a generic JSDataStructure. Otherwise the
							// mapped class is instantiated by reflection and needs an accessible
							// no-argument constructor.
							if(RuntimeEngine.getInstance().isHTML5Framework()){
								headerDataStructure = new JSDataStructure(headerName, true);
							}
							else
								headerDataStructure = (IDataStructure) Class.forName(headerClass).newInstance();
							
							Iterator<Map.Entry<String, JsonNode>> fieldsNodeIterator = header.fields();
							while(fieldsNodeIterator.hasNext())
							{
								Map.Entry<String, JsonNode> fieldEntry = fieldsNodeIterator.next();
								if ( fieldEntry != null && fieldEntry.getKey() != null && fieldEntry.getValue() != null ) {
						            // Every JSON value is passed as text and converted by the
						            // structure according to the field's data type.
						            headerDataStructure.setFieldBasedOnDataType(fieldEntry.getKey(),fieldEntry.getValue().asText());										
								}
							}
							
							// The stored row comes from the PULL cache by GID key, or from the
							// database for other request types.
							if(SyncConstants.MESSAGE_REQUEST_TYPE.PULL == requestType ) {
								headerInDatabase = beHeaderMap.get(getGID(headerDataStructure));
							} else
								headerInDatabase =  applicationDataManager.checkDuplicateGID(headerDataStructure);
								
								String currentBEActionString = be.get("a").asText();
								if(currentBEActionString != null && currentBEActionString.length()>0){
								try {
								// Unknown action names fall back to A. valueOf is case-sensitive,
								// so "d" also becomes A.
								currentBEAction = SyncConstants.BE_ACTION_TYPE.valueOf(currentBEActionString);
								} catch( IllegalArgumentException e ){
									currentBEAction = SyncConstants.BE_ACTION_TYPE.A;
								}
								}
								
							if( headerInDatabase != null ) {
								// A matched header with action D is deleted from the database and
								// the BE is dropped. The break stops reading its remaining fields,
								// so its items are not parsed.
								if( currentBEAction == SyncConstants.BE_ACTION_TYPE.D ) {
									applicationDataManager.delete(headerInDatabase);
									headerDataStructure = null;
									break;
								}
							}
								
								//update the lid
								if( headerInDatabase != null )
								{
									// Gives the parsed header the local id of the stored row,
									// which the items below copy as their fid.
									headerDataStructure.setLid(headerInDatabase.getLid());
								}										
						}
						else
						{
							if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
								Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "startElement", "Header not found. Ignoring: " + headerName);
						}
						
					}
					else if(entry.getValue().isArray() )
					{
						JsonNode items = be.get(key);
						if(items != null)
						{
							Iterator<JsonNode> itemElements = items.elements();
							while(itemElements.hasNext()){
								JsonNode item = itemElements.next();
								// Each element of the array is built as an item of the structure
								// named by the array's key.
								IDataStructure itemDataStructure = getItemDataStructureFromJson(item, key);
								IDataStructure itemInDatabase;
								if(SyncConstants.MESSAGE_REQUEST_TYPE.PULL == requestType ){
									itemInDatabase = beItemMap.get(getGID(itemDataStructure));
								} else  {
									itemInDatabase =  applicationDataManager.checkDuplicateGID(itemDataStructure);
								}
	
								
								if( itemInDatabase != null ) {
										//update the lid, fid of item and add to currentItems
										itemDataStructure.setLid(itemInDatabase.getLid());
								}
								
								// Items take the header's local id as fid, so the header field
								// must come before the item arrays in the BE object.
								itemDataStructure.setFid(headerDataStructure.getLid());
								currentItems.add(itemDataStructure);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				Logger.log(Logger.LEVEL_ERROR, getClass().getSimpleName(), "ParseSelectedBusinessEntity", "Error while parsing BusinessEntity from JsonNode." + beName + ".Message: " +e.getMessage());	
				continue;
			}
			
			//adding into currentBE for each BE in 'Bes' for a particular 'beName'
			if(headerDataStructure != null)
			{
				// Items from all arrays in this BE share one list, keyed by the header object.
				currentBE.put(headerDataStructure, currentItems);	
			}
		}
		
		//putting the CurrentBE into bes hashtable for particular beName
		besHashTable.put(beName,currentBE);
	}
	
	/**
	 * Creates an item structure. A name ending in _attachment (any case) selects an attachment
	 * type, the HTML5 runtime selects the JS variants, and otherwise the mapped class is built by
	 * reflection. Returns null when the name has no mapped class. Exceptions are logged, and the
	 * object built so far, or null, is returned.
	 */
	private IDataStructure getItemDataStructureFromJson(JsonNode item, String itemName)
	{
		IDataStructure itemDataStructure = null;
		try{
			String itemClass = dataStructureTableMapping.getClassName(itemName);
			if (itemClass == null) {
				if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
					Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "startElement", "Header not found. Ignoring: " + itemName);
				return null;
			}
						
			if(RuntimeEngine.getInstance().isHTML5Framework()){
				if(itemName.toLowerCase().endsWith("_attachment")){
					itemDataStructure = new JSAttachmentItem(itemName);
					}
				else
					itemDataStructure = new JSDataStructure(itemName, false);
			}
			else{
				if(itemName.toLowerCase().endsWith("_attachment")){
					itemDataStructure = new AttachmentItem(itemName);
				}
				else
					itemDataStructure = (IDataStructure) Class.forName(itemClass).newInstance();
			}
						
			Iterator<Map.Entry<String, JsonNode>> nodeIterator = item.fields();
			while(nodeIterator.hasNext())
			{
				Map.Entry<String, JsonNode> entry = nodeIterator.next();
				if ( entry.getKey() != null && entry.getValue() != null ) {
					itemDataStructure.setFieldBasedOnDataType(entry.getKey(),entry.getValue().asText());
				}	
			}	
			
		} catch (Exception e) {
			Logger.e("Error while creating item DataStructure from JsonNode : " + itemName + "." + e.getMessage());
		}
		
		return itemDataStructure;		
	}
	
	/**
	 * Deletes rows of the BE's header table whose OBJECT_STATUS is the GLOBAL ordinal, as
	 * OBJECT_STATUS IN ('n') where n is that ordinal. A BE without header meta returns at once,
	 * and any failure is only logged.
	 */
	private void deleteBEsIfNoIncomingBEFromServer(String beName)
	{
		try{
			StructureMeta headerStructureMeta = ApplicationManager.getInstance().getHeaderStructureMeta(beName);
			if(headerStructureMeta == null)
				return;
			
			String statusInCondition = "OBJECT_STATUS IN ('"
					+ IDataStructure.OBJECT_STATUS.GLOBAL.ordinal() + "'"
					+ ")";
			
			applicationDataManager.delete(headerStructureMeta.getTableName(),statusInCondition);
		}
		catch(Exception ex) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "deleteBEsIfNoIncomingBEFromServer", "Unable to delete BE.Message : " + ex.getMessage());
		}
	}
		
	public Vector<String> getMetaData() {
		return metaData;
	}
	
	/**
	 * Maps each BE field name to a table from each header to the list of its items.
	 */
	public Hashtable<String, Hashtable<IDataStructure, Vector<IDataStructure>>> getData()
	{
		return besHashTable;
	}

	public Vector<InfoMessage> getInfoMessages() {
		return infoMessages;
	}
	
	/**
	 * Rules other than SERVER_WINS delete only rows with GLOBAL status and keep rows of any other
	 * status. SERVER_WINS deletes every row.
	 */
	private void deleteBE(String beHeaderName,String conflictRule) throws DBException
	{
		String query = null;
		
		if(!"SERVER_WINS".equals(conflictRule))
		{
			query = "DELETE FROM " + beHeaderName
				+ " WHERE OBJECT_STATUS = '"
				+ IDataStructure.OBJECT_STATUS.GLOBAL.ordinal() + "'";
		}
		else
		{
			query = "DELETE FROM " + beHeaderName;
		}
		
		// Runs the delete inside a savepoint. A failure is logged and rolled back to it, the
		// savepoint is released in both cases, and the query error does not propagate.
		String savePointName = Utils.getSavePointName();
		applicationDataManager.createSavepoint(savePointName);
		
		try 
		{			
			applicationDataManager.execute(query);
		} catch (Exception e) {
			String error = "Exception while processing sent item. Deletion " + "BEName: " + beHeaderName + " Exception: " + e.getMessage();
			Logger.e(error, e);					
			applicationDataManager.rollbackToSavepoint(savePointName);
			
		} finally {
			applicationDataManager.releaseSavepoint(savePointName);
		}
	}
	
	/**
	 * The key is the BE name followed by each GID value and a "~", so BE name ORDER with GIDs 10
	 * and A gives ORDER10~A~. If getGids throws, the key is the BE name alone.
	 */
	private String getGID(IDataStructure dataStructure)
	{
		String gid = dataStructure.getBEName();
		Object[] gidFields = new Object[0];
		
		try {
			gidFields = dataStructure.getGids();
		} catch (DBException e) {
			e.printStackTrace();
		}
		
		for (Object gField : gidFields) {
			gid += String.valueOf(gField) + "~";
		}
		
		return gid;
	}
	

}
