/*
 * Reads the inbound JSON sync message stored in the inbox for the current conversation id and
 * applies it to local data, streaming its top-level fields with Jackson. "InfoMessage" arrays
 * become InfoMessage objects, "Meta" lists business entity names that may be deleted and are then
 * cached, and any other field is read as an array of business entities. Each entity is turned into
 * a header and item data structures in ParseSelectedBusinessEntity and passed to the inherited
 * request handlers. The methods share inherited fields such as currentBEName, currentHeader,
 * currentItems, beHeaderMap and beItemMap, so they must run in this order on one thread.
 * Afterwards info messages are saved, the inbox entry is removed and listeners are notified on new
 * threads.
 */
package com.cynodex.sync.in;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.InObject;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.JSAttachmentItem;
import com.cynodex.model.JSDataStructure;
import com.cynodex.model.ReconcileObject;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.SyncConstants;
import com.cynodex.sync.SyncEngine;
import com.cynodex.utils.FrameworkHelper;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class AsyncJSONDataHandler extends AsyncDataHandler {

	/**
	 * Business entity names from the latest "Meta" node; a later "Meta" field replaces the vector
	 * rather than adding to it.
	 */
	private Vector<String> metaData = null;

	public AsyncJSONDataHandler(InObject inObject) throws ApplicationException {
		super(inObject);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void parseDocument() throws ApplicationException {
		
		Logger.i("AsyncJSONDataHandler: parseDocument Conversation Id: " + conversationId);
		File messageFile = null;
		try {
            messageFile = FrameworkHelper.readInboxFile(conversationId);
			if (messageFile != null && messageFile.exists()) {
				// Fresh vectors on each call, so notifications carry only what this message
				// produced.
				dataNotifications = new Vector<>();
				infoMessageNotifications = new Vector<InfoMessage>();

				ObjectMapper mapper = new ObjectMapper();
				JsonFactory jFactory = mapper.getFactory();
				JsonParser jParser = jFactory.createParser(messageFile);

				// The reconcile maps are reused across calls but cleared, so lookups from a
				// previous message do not carry over.
				if(beHeaderMap == null){
					beHeaderMap = new Hashtable<String, ReconcileObject>();
				} else {
					beHeaderMap.clear();
				}
				if (beItemMap == null) {
					beItemMap = new Hashtable<String, ReconcileObject>();
				} else {
					beItemMap.clear();
				}

				while (jParser.nextToken() != null) {

					String fieldName = jParser.getCurrentName();
					if (fieldName == null) {
						continue;
					} else if ("InfoMessage".equals(fieldName)) {
						// Moves from the field name to its value so readValueAsTree consumes the
						// whole array and the outer loop resumes after it.
						jParser.nextToken();
						JsonNode infoMessageNodes = jParser.readValueAsTree();
						
						for (Iterator<JsonNode> infoMessageNodesElements = infoMessageNodes.elements(); infoMessageNodesElements.hasNext();) {
							JsonNode infoMsgNode = infoMessageNodesElements.next();
							currentInfoMessage = new InfoMessage();
							if (infoMsgNode.has("type")) {
								currentInfoMessage.setType(infoMsgNode.get("type").asText());
							}
							if (infoMsgNode.has("subtype")) {
								currentInfoMessage.setSubType(infoMsgNode.get("subtype").asText());
							}
							if (infoMsgNode.has("message")) {
								currentInfoMessage.setMessage(infoMsgNode.get("message").asText());
							}
							if (infoMsgNode.has("category")) {
								String category = infoMsgNode.get("category").asText();
								currentInfoMessage.setCategory(category);
								// Set on every info message that has a category, so the last one
								// wins: FAILURE followed by an INFO message leaves stopParsing
								// false again.
								stopParsing = "FAILURE".equalsIgnoreCase(category);
								if ("FAILURE".equalsIgnoreCase(category)) {
									Logger.i("parseDocument : FAILURE Infomessage received. BE processing will be ignored if there any.");
								} else if ("FAILURE_N_PROCESS".equalsIgnoreCase(category)) {
									Logger.i("parseDocument : FAILURE_N_PROCESS Infomessage received. BE will be set to ERROR and also data will be processed if there any.");
								}
							}
							infoMessageNotifications.add(currentInfoMessage);
						}
						
					} else if ("Meta".equals(fieldName)) {

						jParser.nextToken();
						JsonNode metaDataNode = jParser.readValueAsTree();
						
						
						if (metaDataNode!=null) {
							// "BEName" is read as an array, and the text of each element is one
							// business entity name.
							JsonNode beMeta = metaDataNode.get("BEName");
							metaData = new Vector<String>();
							
							for (Iterator<JsonNode> elements = beMeta.elements(); elements.hasNext();) {
								JsonNode node = elements.next();
								metaData.add(node.asText());
							}
						}
						
						// Deleting and caching by meta happen only for PULL, PUSH and QUERY; RQST
						// messages only record the names.
						if (((SyncConstants.MESSAGE_REQUEST_TYPE.PULL == requestType) || 
								( SyncConstants.MESSAGE_REQUEST_TYPE.PUSH == requestType) ||
								( SyncConstants.MESSAGE_REQUEST_TYPE.QUERY == requestType))
								&& (metaDataNode != null)) {
							// Only the text "true", in any case, turns deletion on.
							String deletionRequiredFlag = metaDataNode.get("d").asText();
							metaDataDeleteFlag = "true".equalsIgnoreCase(deletionRequiredFlag);
							for (String beName : metaData) {
								try {

									currentBEName = beName;
									// The rule stays SERVER_WINS unless entity meta exists and
									// names a different rule.
									String conflictRule = "SERVER_WINS";
									BusinessEntityMeta businessEntityMeta = ApplicationManager.getInstance().getBusinessEntityMeta(beName);
									if( businessEntityMeta != null && !"SERVER_WINS".equals( businessEntityMeta.getConflictRule() ) ) {
										conflictRule = businessEntityMeta.getConflictRule();
									}

									StructureMeta structureMeta = applicationManager.getHeaderStructureMeta( beName );
									// Names without header structure meta are neither deleted nor
									// cached.
									if ( structureMeta == null )
										continue;
									String beHeaderName = structureMeta.getStructName();

									if (metaDataDeleteFlag) {
										Logger.i( "Deleting concerned records of Business Entity : " + beHeaderName );
										deleteBE(beHeaderName, conflictRule);
										Logger.i( "Deletion completed. Business Entity : " + beHeaderName );
									}

									// Runs after the optional deletion, so caching sees the
									// entity's records as they are after deletion.
									cacheBE(beHeaderName, true);
									// Cleared so that, for PUSH and QUERY, the first entity parsed
									// later differs from currentBEName and gets cached again in
									// ParseSelectedBusinessEntity.
									currentBEName = null;

								} catch (DBException e) {
                                    Logger.log(Logger.LEVEL_ERROR, getClass()
                                            .getName(), "parseDocument",
                                            "DBException caught while deleting be which are not part of pull message, or Adding to cache. " + e.getMessage());
                                    
                                    
                                } catch (Exception e) {
                                    Logger.log(Logger.LEVEL_ERROR, getClass()
                                            .getName(), "parseDocument",
                                            "Exception caught while deleting be which are not part of pull message, or Adding to cache."
                                                    + e.getMessage());
                                } 
							}
						}

					} else if (stopParsing) {
						// After a FAILURE info message, other fields are skipped token by token;
						// "InfoMessage" and "Meta" fields are still handled.
						continue;
					} else {

						// Moves to the value after the field name; an END_ARRAY token there is
						// skipped, otherwise the value is read as a tree whose elements are
						// business entities named by the field.
						if (jParser.nextToken()  == JsonToken.END_ARRAY) {
                             continue;
						}
						JsonNode businessEntity = jParser.readValueAsTree();
						
						Iterator<JsonNode> elements = businessEntity.elements();
						
						while (elements.hasNext()) {
							JsonNode be = elements.next();
							ParseSelectedBusinessEntity(be, fieldName);	
						}
						
					}
				}
			} else {
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument",
						"File not found in Inbox directory for corresponding Conversation Id: " + conversationId);
				String message = "File not found for Conversation Id:" + conversationId
						+ "in Inbox directory while parsing incoming data.";
				createInfoMessageAndDeleteInBoxItem(message);
				return;
			}
		} catch (JsonParseException e) {
			// On a parse error both the inbox message and the related sent item are removed,
			// whatever the request type.
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument",
					"JSONException caught while creating JSON object, " + e.getMessage() );
			deleteProcessedMessageFromInbox();
			deleteRelatedConversationIdFromSentItems();
		} catch (IOException e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument",
					"SAXException caught while creating SAXPArser object, " + e.getMessage() );

			deleteProcessedMessageFromInbox();
			deleteRelatedConversationIdFromSentItems();
		} catch (Exception e) {
			Logger.e( e.getMessage() );

			deleteProcessedMessageFromInbox();
			deleteRelatedConversationIdFromSentItems();
		}

		try {
			// Info messages gathered before any failure are still stored.
			saveAllInfoMessages();
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "parseDocument",
					"Exception while Saving info messages. Exception: "+ e.getMessage());
		}

		deleteProcessedMessageFromInbox();
		// On this path the sent-item entry is removed only for RQST responses.
		if (SyncConstants.MESSAGE_REQUEST_TYPE.RQST == requestType) {
			deleteRelatedConversationIdFromSentItems();
		}

		// The listener is fetched from SyncEngine only when none has been set.
		if( notificationListener == null )
			notificationListener = SyncEngine.getInstance().getNotificationListener();

		if( dataNotifications != null && dataNotifications.size() > 0 ) {
			if( Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
				Logger.d("Data Changed");
			if( notificationListener != null ) {
				// The callback runs on a new thread, so parseDocument returns without waiting for
				// the listener.
				Thread t = new Thread( new Runnable() {
					@Override
					public void run() {
						notificationListener.notifyDataChange(dataNotifications);
					}
				});
				t.start();
			}
		}

		if( infoMessageNotifications != null && infoMessageNotifications.size() > 0 ) {
			if( Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
				Logger.d("Server messages");
			if( notificationListener != null ) {
				Thread t = new Thread( new Runnable() {
					@Override
					public void run() {
						notificationListener.notifyServerMessages(infoMessageNotifications);
					}
				});
				t.start();
			}
		}

		// conflictBEs is inherited and filled by the request handlers; it is passed on only when a
		// conflict handler is set.
		if( applicationConflictHandler != null && conflictBEs.size() > 0 ) {
			Thread t = new Thread( new Runnable() {
				@Override
				public void run() {
					applicationConflictHandler.handleConflict( conflictBEs );
				}
			});
			t.start();
		}

		// A failed delete of the message file is only logged.
		if(messageFile.exists() && !messageFile.delete()) {
            Logger.log(Logger.LEVEL_ERROR, this.getClass().getSimpleName(), "parseDocument", "Error while deleting message file for Conversation id "+conversationId);
		}
	}
	
	/**
	 * Handles one business entity object: object-valued fields are headers, array-valued fields
	 * are item lists, and the scalar field "a" gives the action. It builds currentHeader and
	 * currentItems, handles delete actions directly, and otherwise dispatches to the handler for
	 * the request type.
	 */
	private void ParseSelectedBusinessEntity(JsonNode be, String beName) {
		Iterator<Map.Entry<String, JsonNode>> nodeIterator = be.fields();
		currentItems = new Vector<IDataStructure>();

		// For PUSH and QUERY the header is cached only when the entity name changes; with entities
		// A, A, B caching happens at the first A and at B.
		if (((requestType == SyncConstants.MESSAGE_REQUEST_TYPE.PUSH) || requestType == SyncConstants.MESSAGE_REQUEST_TYPE.QUERY) && (Strings.isNullOrEmpty(currentBEName) || !beName.equals(currentBEName))) {
			// Add current BE to cache
			try {
				currentBEName = beName;

				StructureMeta headerStructureMeta = applicationManager.getHeaderStructureMeta(currentBEName);
				if (headerStructureMeta != null) {
					cacheBE(headerStructureMeta.getStructName(), true);
				}

			} catch (DBException e) {
				Logger.e( "DBException caught while Adding BE to cache. " + e.getMessage() );
			} catch (Exception e) {
				Logger.e( "Exception caught while deleting be which are not part of pull message, or Adding to cache."
								+ e.getMessage());
			}
		} 
		
		// Set for every request type so the next entity compares against this name.
		currentBEName = beName;

		try {

			while (nodeIterator.hasNext()) {
				Map.Entry<java.lang.String, com.fasterxml.jackson.databind.JsonNode> nodeEntry = nodeIterator
						.next();
				String headerName = nodeEntry.getKey();

				// Scalar fields such as "a" are neither object nor array and are read separately
				// below.
				if (nodeEntry.getValue().isObject()) {

					JsonNode header = be.get(headerName);
					currentHeaderName = headerName;

					// check in dataStructureTableMapping if header exists with
					// that name
					String headerClass = dataStructureTableMapping.getClassName(headerName);
					if (headerClass != null) {
						// if header exists then create Header object
						try {
                            // HTML5 uses a generic JSDataStructure; otherwise the mapped class is
                            // built by reflection and needs a public no-argument constructor. On
                            // failure currentHeader is not reassigned.
                            if(RuntimeEngine.getInstance().isHTML5Framework()){
                                currentHeader = new JSDataStructure( headerName, true );
                            } else {
                                currentHeader = (IDataStructure) Class.forName(headerClass).newInstance();
                            }
						} catch (Exception e) {
							Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "ParseSelectedBusinessEntity",
									"Error while creating Header DataStructure from JsonNode : " + headerName + "." + e.getMessage());
						}
						Iterator<Map.Entry<String, JsonNode>> fieldsNodeIterator = header.fields();

						while (fieldsNodeIterator.hasNext()) {
							Map.Entry<java.lang.String, com.fasterxml.jackson.databind.JsonNode> headerNode = fieldsNodeIterator.next();
							if (headerNode != null && headerNode.getKey() != null && headerNode.getValue() != null) {
								// Every value is taken as text and converted by
								// setFieldBasedOnDataType.
								currentHeader.setFieldBasedOnDataType(headerNode.getKey(), headerNode.getValue().asText());
							}
						}

						IDataStructure headerInDatabase = null;
						try {
							// The duplicate-GID lookup runs only for types other than PULL, PUSH
							// and QUERY; errors are printed and headerInDatabase stays null.
							if (!((requestType == SyncConstants.MESSAGE_REQUEST_TYPE.PULL) || (requestType == SyncConstants.MESSAGE_REQUEST_TYPE.PUSH) || requestType == SyncConstants.MESSAGE_REQUEST_TYPE.QUERY))
								headerInDatabase = applicationDataManager.checkDuplicateGID(currentHeader);

						} catch (Exception e) {
							e.printStackTrace();
						}					
						
						// An unknown action falls back to A; an empty one leaves the previous
						// currentBEAction in place.
						String currentBEActionString = be.get("a").asText();
						if( currentBEActionString != null && currentBEActionString.length() > 0 ) {
							try {
								currentBEAction = SyncConstants.BE_ACTION_TYPE.valueOf( currentBEActionString );
							} catch( IllegalArgumentException e ) {
								currentBEAction = SyncConstants.BE_ACTION_TYPE.A;
							}
						}

						// In this branch the request type is PULL, PUSH or QUERY, so the lookup
						// above was skipped and headerInDatabase is null; the row is found through
						// beHeaderMap by GID and deleted by LID. The return skips items and
						// handlers.
						if (((requestType == SyncConstants.MESSAGE_REQUEST_TYPE.PULL) || (requestType == SyncConstants.MESSAGE_REQUEST_TYPE.PUSH) || requestType == SyncConstants.MESSAGE_REQUEST_TYPE.QUERY)
								&& currentBEAction == SyncConstants.BE_ACTION_TYPE.D) {

							try {
								if (headerInDatabase != null) {
									applicationDataManager.delete(headerInDatabase);
								} else {
									ReconcileObject object = beHeaderMap.get(getGID(currentHeader));

									if (object != null) {
										applicationDataManager.delete(currentHeader.getTableName(), "LID = '" + object.getLid() + "'");
									}
								}

							} catch (DBException e) {
								e.printStackTrace();
							}
							return;
						}

						if (headerInDatabase != null) {
							// Copying the stored LID makes the handlers treat the header as the
							// existing row.
							currentHeader.setLid(headerInDatabase.getLid());
						}
					
					} else {
						Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "startElement", "Header not found. Ignoring: " + headerName);
					}
				} else if (nodeEntry.getValue().isArray()) {
					// Each item array gets a new map, replacing the one cleared in parseDocument.
					beItemMap = new Hashtable<String, ReconcileObject>();
					JsonNode items = be.get(headerName);

					if (items != null) {
						Iterator<JsonNode> itemElements = items.elements();
						while (itemElements.hasNext()) {
							JsonNode item = itemElements.next();
							IDataStructure itemDataStructure = getItemDataStructureFromJson(item,headerName);
							if (itemDataStructure != null) {

								IDataStructure itemInDatabase = null;
								if (!((requestType == SyncConstants.MESSAGE_REQUEST_TYPE.PULL) || (requestType == SyncConstants.MESSAGE_REQUEST_TYPE.PUSH) || requestType == SyncConstants.MESSAGE_REQUEST_TYPE.QUERY))
									itemInDatabase = applicationDataManager.checkDuplicateGID(itemDataStructure);

								if (itemInDatabase != null) {
									itemDataStructure.setLid(itemInDatabase.getLid());
								}

								// Items take the LID of whichever header was built last, so the
								// header object must come before its item arrays in the entity.
								itemDataStructure.setFid(currentHeader.getLid());
								currentItems.add(itemDataStructure);

							}
						}
					}
				}
			}
		} catch(Exception ex) {
			// Any error here drops the whole entity without calling a handler.
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getSimpleName(), "ParseSelectedBusinessEntity", "Error while parsing BusinessEntity " + beName + "." + ex.getMessage());
			return;
		}

		try {
			// RQST goes to handleRequestResponse; every other type goes to handlePullPushQuery.
			// Their exceptions are logged, not rethrown.
			switch (requestType) {
			case RQST:
				handleRequestResponse();
				break;
			default:
				handlePullPushQuery();
				break;
			}
		} catch (DBException e) {
			String error = "Database exception while handling request type" + requestType+ ". Exception: " + e.getMessage();
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "endElement",
					error);
		} catch (ApplicationException e) {
			String error = "Application exception while handling request type" + requestType+ ". Exception: " + e.getMessage();
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "endElement",
					error);
		} 
	}
	
	/**
	 * Returns null when no class is mapped for the name or creation fails; names ending in
	 * "_attachment", in any case, get attachment types. If setting a field fails, the partly
	 * filled structure is returned.
	 */
	private IDataStructure getItemDataStructureFromJson(JsonNode item,String itemName) {
		
		IDataStructure itemDataStructure = null;
		
		try {
    		currentItemName = itemName;
			String headerClass = dataStructureTableMapping.getClassName(itemName);
    		if (headerClass == null) {
            	Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "getItemDataStructureFromJson", "Header not found. Ignoring: " + itemName);
                return null;
    		}

            if (RuntimeEngine.getInstance().isHTML5Framework()) {
                if (itemName.toLowerCase().endsWith("_attachment")) {
                    itemDataStructure = new JSAttachmentItem(itemName);
                } else {
                    itemDataStructure = new JSDataStructure(itemName, false);
                }
            } else {
                if (itemName.toLowerCase().endsWith("_attachment")) {
                    itemDataStructure = new AttachmentItem(itemName);
                } else {
                    itemDataStructure = (IDataStructure) Class.forName(headerClass).newInstance();
                }
            }
			Iterator<Map.Entry<String, JsonNode>> nodeIterator = item.fields();
			
			while( nodeIterator.hasNext() ) {
				Map.Entry<java.lang.String, com.fasterxml.jackson.databind.JsonNode> nodeEntry = nodeIterator
						.next();

				if (nodeEntry.getKey() != null && nodeEntry.getValue() != null) {
					// Values are passed as text, as for headers, and typed by
					// setFieldBasedOnDataType.
					itemDataStructure.setFieldBasedOnDataType(nodeEntry.getKey(), nodeEntry.getValue().asText());
				}
			}
		} catch( Exception e ) {
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "getItemDataStructureFromJson", "Error while creating item DataStructure from JsonNode : " + itemName + "." + e.getMessage());
		}
		return itemDataStructure;
	}


}
