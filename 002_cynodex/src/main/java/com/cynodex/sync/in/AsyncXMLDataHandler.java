package com.cynodex.sync.in;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.exception.MissingFieldException;
import com.cynodex.exception.MissingFieldTypeException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.InObject;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.JSAttachmentItem;
import com.cynodex.model.JSDataStructure;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.SyncConstants;
import com.cynodex.sync.SyncEngine;
import com.cynodex.utils.FileHelper;
import com.cynodex.utils.FrameworkHelper;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AsyncXMLDataHandler extends AsyncDataHandler
{
	/**
	 * Counts BE closes whose handling finished without a DBException or ApplicationException; it
	 * is compared with totalBECount in the log lines.
	 */
	private int processedBECount = 0;
	/**
	 * Counts every BE close reached while stopParsing is false, whether or not its handling
	 * succeeds.
	 */
	private int totalBECount = 0;


    public AsyncXMLDataHandler(InObject inObj) throws ApplicationException
    {
    	super(inObj);
    }
    
	/**
	 * Nothing is rethrown after the parser is created: a missing file or any parse failure is
	 * turned into a FAILURE InfoMessage plus inbox cleanup, so the caller sees a normal return.
	 */
	public void parseDocument() throws ApplicationException
	{
		Logger.i("AsyncXMLDataHandler: parseDocument Conversation Id: " + conversationId);
		// Reset so that a handler reused for another document starts both counters at zero.
		processedBECount = 0;
		totalBECount = 0;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities; ignored if the parser does not support it
		try {
			// Either setFeature call may throw for parsers that lack the feature, and the empty
			// catch lets parsing continue with the parser's defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		SAXParser parser = null;

		try
		{
			parser = factory.newSAXParser();
		} 
		catch (ParserConfigurationException pce)
		{
			Logger.e("ParserConfigurationException caught while creating SAXParser object", pce);
			throw new ApplicationException(this.getClass().getName(), "parseDocument", "ParserConfigurationException caught while creating SAXParser object, " + pce.getMessage());
		} 
		catch (SAXException se)
		{
			Logger.e("SAXException caught while creating SAXParser object, ", se);
			throw new ApplicationException(this.getClass().getName(), "parseDocument", "SAXException caught while creating SAXParser object, " + se.getMessage());
		} 
		
		File messageFile = null;
		try
		{
			// A null result and a file that does not exist are treated alike: an info message is
			// created, the inbox item is deleted, and parsing is skipped.
			messageFile = FrameworkHelper.readInboxFile(conversationId);
			if(messageFile == null || !messageFile.exists())
			{
				Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(),"parseDocument",	"File not found in Inbox directory for corresponding Conversation Id: " + conversationId);
				String errorMessage = "File not found for Conversation Id:" + conversationId +"in Inbox directory while parsing incoming data.";		
				createInfoMessageAndDeleteInBoxItem(errorMessage);
				return;
			}
			Logger.log(Logger.LEVEL_IMPORTANT, this.getClass().getName(), "parseDocument", "************ InBox message parsing STARTED ************* \n Conversation Id: " + conversationId + " Initial BE count: " + processedBECount);
			// Drives all the callbacks below; on a normal run the inbox file is deleted in the
			// Root close, not here.
			parser.parse(messageFile, this);
			Logger.i("AsyncXMLDataHandler: parseDocument message file deleted for Conversation Id: " + conversationId);
		} 
		catch (Exception ioe)
		{
			//To get file status
			if(ioe.getMessage() == null)
			{
				// Only when the exception has no message is the file's content and status logged,
				// to give some clue about what failed.
				String fileStatus = FileHelper.getFileContentWithStatus(messageFile);
				Logger.e("Exception caught while parsing message file. File Status with Content" + fileStatus, ioe);
			}	
			String exceptionMessage = FrameworkHelper.getExceptionMessage(ioe);
			
			String severeLogMessage = "Exception while parsing incoming message: " + exceptionMessage + " Conversation Id: " + conversationId +" Message Type: " + messageType; 
			Logger.e(severeLogMessage, ioe);
			try
			{
				currentInfoMessage = new InfoMessage();
				currentInfoMessage.setCategory("FAILURE");
				// The saved InfoMessage uses the raw exception message, while the log line above
				// uses the helper-formatted one, so the two texts can differ.
				severeLogMessage = "Exception while parsing incoming message: " + ioe.getMessage() + " Conversation Id: " + conversationId +" Message Type: " + messageType;  
				currentInfoMessage.setMessage(severeLogMessage);
				saveInfoMessages();
			}
			catch (Exception infoException)
			{
				Logger.e("Error while saving infomessage. Conversation Id: " + conversationId +" Message Type: " + messageType, infoException);
			}
			
			// Cleanup runs on failure as well as on success, so a failed file is removed from the
			// inbox and its sent-items entry is dropped.
			deleteProcessedMessageFromInbox();
			
			deleteRelatedConversationIdFromSentItems();
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Resetting at every start tag means tempValue holds only the text after the latest start
		// tag, which for an F element is its value.
		tempValue = new StringBuffer();
		if ("Root".equalsIgnoreCase(localName)) // This is the parsing start tag
		{
			Logger.i("************* InBox message parsing STARTED **************** \n Conversation Id: " + conversationId + "Total BE Count : " + totalBECount + " Final BE count: " + processedBECount);

			// Fresh lists per document; the Root close passes these same lists to the notification
			// listener.
			dataNotifications = new Vector<>();
			infoMessageNotifications = new Vector<InfoMessage>();
		} 
		else if ("Meta".equalsIgnoreCase(localName))
		{
			// For PULL, the header and item caches are emptied and the Meta "d" attribute is read.
			// A missing "d" gives false, because "true".equalsIgnoreCase(null) is false.
			if (SyncConstants.MESSAGE_REQUEST_TYPE.PULL == requestType)
			{
				// check if pull message is containing delete asked for
				// a. Reinitialize beheader, beitem
				if(beHeaderMap == null)
				{
					beHeaderMap = new Hashtable<>();
				}
				else
				{
					beHeaderMap.clear();
				}

				if(beItemMap == null)
				{
					beItemMap = new Hashtable<>();
				}
				else
				{
					beItemMap.clear();
				}

				// b. Read the delete flag from the Meta tag
				if (attributes != null)
				{
					String deleteFlag = attributes.getValue("d");
					metaDataDeleteFlag = "true".equalsIgnoreCase(deleteFlag);
				}
			}
			// For QUERY, a Meta with an empty or absent BE attribute updates status by
			// conversation id; failures are only logged and parsing goes on.
			if (SyncConstants.MESSAGE_REQUEST_TYPE.QUERY == requestType)
			{
				if (attributes != null)
				{
					String be = attributes.getValue("BE");
					if (Strings.isNullOrEmpty(be))
					{
						try
						{
							updateStatusFromConversationId();
						}
						catch (ApplicationException e)
						{
							Logger.e("ApplicationException caught while updating BE status for ConversationId:" + conversationId, e);
						}
						catch (DBException e)
						{
							Logger.e("DBException caught while updating BE status for ConversationId:" + conversationId, e);
						}
					}
				}
			}
		}
		else if ("BE".equalsIgnoreCase(localName))
		{
			// do not reset the header and items here. 
			// it can happen when all the beitems needs to be set for a BE from the table where
			// BE header will not be available (incase of tables for which BE header doesnot exists)
			
			String newBEName = attributes.getValue("n");
			// Caching is done only for PUSH or QUERY when the BE name changes. For example, under
			// PUSH, BE n="X" after currentBEName "X" just reassigns the name, while under PULL the
			// name is always just reassigned.
			if(!(SyncConstants.MESSAGE_REQUEST_TYPE.PUSH == requestType || SyncConstants.MESSAGE_REQUEST_TYPE.QUERY == requestType) || (!Strings.isNullOrEmpty(currentBEName) && newBEName.equals(currentBEName)))
			{
				// the BE is cached only for push and query messages, when a new BE starts
				currentBEName = newBEName;
			}		
			else
			{
				try
				{
					currentBEName = newBEName;

					StructureMeta headMeta = applicationManager.getHeaderStructureMeta(currentBEName);
					if (headMeta != null)
					{
						String beHeaderTableName = headMeta.getStructName();
						// A DBException from the metadata lookup aborts the whole parse through
						// SAXException; any other exception is logged and the BE is still parsed.
						cacheBE(beHeaderTableName, true);
					}
				}
				catch (DBException e)
				{
					String error = "Database exception while getting header structure meta for BE:" + currentBEName + ". Exception: " + e.getMessage();
					throw new SAXException(new Exception(error));
				}
				catch (Exception e)
				{
					Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "endElement", "ApplicationException caught while deleteing be which are not part of pull message, " + e.getMessage());
				}
			}	
			String beAction = attributes.getValue("a");
			// An unknown action string falls back to A, while an absent or empty "a" leaves
			// currentBEAction as it was from the previous BE.
			if (beAction != null && beAction.length() > 0)
			{
				try
				{
					currentBEAction = SyncConstants.BE_ACTION_TYPE.valueOf(beAction);
				} 
				catch (IllegalArgumentException nef)
				{
					// fall back to the default action
					currentBEAction = SyncConstants.BE_ACTION_TYPE.A;
				}

			}

			currentItems = new Vector<IDataStructure>();
		} 
		else if ("H".equalsIgnoreCase(localName))
		{
			initializeBEHeaderNode(attributes);
		}
		else if ("I".equalsIgnoreCase(localName))
		{
			initializeBEItemNode(attributes);
		} 
		else if ("F".equalsIgnoreCase(localName))
		{
			// Only the name is taken here; the value arrives through characters and is applied in
			// the F close.
			currentFieldName = attributes.getValue("n");
		}
		else if ("InfoMessage".equalsIgnoreCase(localName))
		{
			infoMessageTagStarted = true;
			currentInfoMessage = new InfoMessage();
			
		}
	}

	public void characters(char ch[], int start, int length) throws SAXException
	{
		// SAX may deliver one text node in several chunks, so they are appended rather than
		// replacing the buffer.
		if (ch != null)
			tempValue.append(ch, start, length);
		else
			tempValue = new StringBuffer();
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Inside an InfoMessage, each child with non-empty text sets the matching property. An
		// empty buffer returns at once, before any of the checks below, including the InfoMessage
		// close handling.
		if (infoMessageTagStarted)
		{
			if (tempValue != null && tempValue.length() > 0)
			{
				if ("type".equalsIgnoreCase(localName))
				{
					currentInfoMessage.setType(tempValue.toString());
				}
				else if ("subtype".equalsIgnoreCase(localName))
				{
					currentInfoMessage.setSubType(tempValue.toString());
				}
				else if ("category".equalsIgnoreCase(localName))
				{
					currentInfoMessage.setCategory(tempValue.toString());
					// A FAILURE category stops BE processing
					stopParsing = "FAILURE".equalsIgnoreCase(tempValue.toString());
					if ("FAILURE".equalsIgnoreCase(tempValue.toString())){
						Logger.i("parseDocument : FAILURE Infomessage received. BE processing will be ignored if there any.");
					} 
					else if ("FAILURE_N_PROCESS".equalsIgnoreCase(tempValue.toString())){
						Logger.i("parseDocument : FAILURE_N_PROCESS Infomessage received. BE will be set to ERROR and also data will be processed if there any.");
					}
				}
				else if ("message".equalsIgnoreCase(localName))
				{
					currentInfoMessage.setMessage(tempValue.toString());
				}
				else if ("belid".equalsIgnoreCase(localName))
				{
					currentInfoMessage.setBeLid(tempValue.toString());
				}
				else if ("bename".equalsIgnoreCase(localName))
				{
					currentInfoMessage.setBeName(tempValue.toString());
				}
				else if ("messagedetails".equalsIgnoreCase(localName))
				{
					// Uses the platform default charset to turn the text into bytes.
					currentInfoMessage.setMessageBlob(tempValue.toString().getBytes());
				}				
			}
			else
			{
				Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "endElement", "Ignoring InfoMessage fields as value is null or field is removed in UMP. Field :" + localName + " Value: " + tempValue);
				return;
			}

		}

		if ("InfoMessage".equalsIgnoreCase(localName))
		{
			// Adds to the list created at the Root start; the flag is cleared so that later
			// element closes are not treated as InfoMessage fields.
			infoMessageNotifications.addElement(currentInfoMessage);
			infoMessageTagStarted = false;
			currentInfoMessage = null;
		}

		// BEName is a separate element from BE. Under PULL with the Meta delete flag set, existing
		// records of that BE are deleted first, using SERVER_WINS unless the BE's metadata names
		// another conflict rule. The header table is then cached.
		if ("BEName".equalsIgnoreCase(localName))
		{
			currentBEName = tempValue.toString();

			if (SyncConstants.MESSAGE_REQUEST_TYPE.PULL == requestType)
			{
				try
				{
					StructureMeta headMeta = applicationManager.getHeaderStructureMeta(currentBEName);
					if (headMeta != null)
					{
						String beHeaderTableName = headMeta.getStructName();

						if (metaDataDeleteFlag)
						{
							String conflictRule = "SERVER_WINS";
							BusinessEntityMeta beMeta = ApplicationManager.getInstance().getBusinessEntityMeta(currentBEName);
							if (beMeta != null && !"SERVER_WINS".equals(beMeta.getConflictRule()))
							{
								conflictRule = beMeta.getConflictRule();
							}

							Logger.i("Deleting concerned records of Business Entity : " + beHeaderTableName);
							deleteBE(beHeaderTableName, conflictRule);
							Logger.i("Deletion completed. Business Entity : " + beHeaderTableName);
						}
						cacheBE(beHeaderTableName, true);
					}
				}
				catch (DBException e)
				{
					String error = "Database exception while getting header structure meta for BE:" + currentBEName + ". Exception: " + e.getMessage();
					throw new SAXException(new Exception(error));
				}
				catch (Exception e)
				{
					Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "endElement", "ApplicationException caught while deleteing be which are not part of pull message, " + e.getMessage());
				}
			}
			// Cleared so that the next BE element sees no current name and takes its own caching
			// path.
			currentBEName = null;
		}
		else if ("BE".equalsIgnoreCase(localName)&& !stopParsing)
		{
			totalBECount++;
			
			try
			{
				// RQST responses are handled even with no header, whereas every other request type
				// needs a parsed header.
				switch (requestType)
				{
					case RQST:
						handleRequestResponse();
						break;
					default:
						if (currentHeader != null)
							handlePullPushQuery();
						else
						{
							if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
							{
								Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "endElement", "Header / item not found.");
							}
						}
						break;
				}		
				
				// Reached only if the handler did not throw; a DBException or ApplicationException
				// is logged and this BE is skipped without stopping the parse.
				processedBECount++;
				
				if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
				{
					Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "endElement", "BE processing in PROGRESS. " + currentBEName + " Conversation Id: " + conversationId + " Final BE count: " + processedBECount);
				}
			} 
			catch (DBException e)
			{
				String error = "Database exception while handling request type " + requestType + ". Exception: " + e.getMessage();
				Logger.e(error, e);
			} 
			catch (ApplicationException e)
			{
				String error = "Application exception while handling request type " + requestType + ". Exception: " + e.getMessage();
				Logger.e(error, e);
			}
			// Cleared per BE so that fields and items never carry over into the next BE.
			currentHeader = null;
			currentItems = null;
		} 
		else if ("H".equalsIgnoreCase(localName))
		{
			try
			{
				if (currentHeader != null)
				{
					// If duplicate keys exists, check and avoid duplication
					IDataStructure duplicateDS = null;
					// The duplicate GID lookup runs only for request types other than PULL, PUSH
					// and QUERY; on a match, the header takes the stored record's lid.
					if(SyncConstants.MESSAGE_REQUEST_TYPE.PULL != requestType && SyncConstants.MESSAGE_REQUEST_TYPE.PUSH != requestType && SyncConstants.MESSAGE_REQUEST_TYPE.QUERY != requestType)
					{
						duplicateDS = applicationDataManager.checkDuplicateGID(currentHeader);
					}
					if (duplicateDS != null)
					{
						currentHeader.setLid(duplicateDS.getLid());
					}
				}
				else
				{
					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
					{
						Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "endElement", "Header object is null. So ignoring end header tag.");
					}
				}
			} 
			catch (DBException e)
			{
				String error = "DBException while checking the data in the database: " + e.getMessage();
				Logger.e(error, e);
				throw new SAXException(error);
			}
			currentFieldName = null;
		} 
		else if ("I".equalsIgnoreCase(localName))
		{
			try
			{
				if (currentItem != null)
				{
					// If duplicate keys exists, check and avoid duplication
					IDataStructure ds = null;
					// Items are checked for every request type except PULL, which differs from the
					// header rule above.
					if (SyncConstants.MESSAGE_REQUEST_TYPE.PULL != requestType)
					{
						ds = applicationDataManager.checkDuplicateGID(currentItem);
					}
					if (ds != null)
					{
						currentItem.setLid(ds.getLid());
					}
				}
				else
				{
					if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
					{
						Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "endElement", "Item object is null. So ignoring end item tag.");
					}
				}
			} 
			catch (DBException e)
			{
				String error = "DBException while checking the data in the database: " + e.getMessage();
				Logger.e(error, e);
				throw new SAXException(error);
			}

			if (currentItem != null)
			{
				if (currentHeader != null)
					currentItem.setFid(currentHeader.getLid());
				currentItem = null;
				currentItemName = null;
			}
		} 
		else if ("F".equalsIgnoreCase(localName))
		{
			// If the field is available for parsing, set the value to 
			// current header or item.
			if (currentFieldName != null)
			{
				try
				{
					// Set the values to the header if "headerInProcess" boolean is true.
					// Else, set the value to current running "currentItem".
					if(headerInProcess)
					{
						if (currentHeader != null)
						{
							// The raw element text is passed on; a missing field or field type is
							// logged and only that field is skipped.
							currentHeader.setFieldBasedOnDataType(currentFieldName, tempValue.toString());
						}
						else
						{
							if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
							{
								Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(),	"endElement", "Header not found. Ignoring field: " + currentFieldName);
							}
						}
					}
					else if (currentItem != null)
					{
						currentItem.setFieldBasedOnDataType(currentFieldName, tempValue.toString());
					}
					else
					{
						if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
						{
							Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "endElement", "Item not found. Ignoring field: " + currentFieldName);
						}
					}
				}
				catch (MissingFieldException e)
				{
					String error = "Missing field exception while handling request type" + requestType + ". Exception: " + e.getMessage();
					Logger.e(error, e);
				} 
				catch (MissingFieldTypeException e)
				{
					String error = "Missing field type exception while handling request type" + requestType + ". Exception: " + e.getMessage();
					Logger.e(error, e);
				}
			}
			currentFieldName = null;
		}
		else if ("Root".equalsIgnoreCase(localName))
		{
			try
			{
				// Saves the collected InfoMessages and deletes the inbox file, and for RQST also
				// removes the sent-items entry. If any step throws, the inbox file deletion is
				// still attempted.
				saveAllInfoMessages();
				deleteProcessedMessageFromInbox();
				if (SyncConstants.MESSAGE_REQUEST_TYPE.RQST == requestType)
				{
					deleteRelatedConversationIdFromSentItems();
				}
			}
			catch (Exception e)
			{
				Logger.e("handleSystemMessage() has thrown a exception: ", e);
				deleteProcessedMessageFromInbox();
			}
			
			//notifications
			
			if(this.notificationListener == null)
			{
				// The listener is fetched from SyncEngine only when none is set yet.
				notificationListener = SyncEngine.getInstance().getNotificationListener();
			}
			
			//data changes
			if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
				Logger.d("Data Changed");
			
			if(notificationListener != null)
				notificationListener.notifyDataChange(dataNotifications);
			
			if(infoMessageNotifications!=null && infoMessageNotifications.size()>0)
			{
				if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
					Logger.d("Server messages");
				
				if(notificationListener != null)
				{
					Thread t = new Thread(new Runnable() {
						
						public void run() {
							
							notificationListener.notifyServerMessages(infoMessageNotifications);
						}
					});	
					t.start();
				}
			}
			
			// Handle conflict 
			
			if(applicationConflictHandler != null)
			{
				if(conflictBEs.size() > 0)
				{
					// Conflict handling starts only when both a conflict handler is set and at
					// least one conflicting BE was collected.
					Thread t = new Thread(new Runnable() {
						
						public void run() {
							
							applicationConflictHandler.handleConflict(conflictBEs);
						}
					});	
					t.start();
				}
			}
			
			Logger.i("************* InBox message parsing COMPLETED **************** \n Conversation Id: " + conversationId + "Total BE Count : " + totalBECount + " Final BE count: " + processedBECount);
		}
	}

	/**
	 * Resolves the header name to a class through dataStructureTableMapping. The HTML5 framework
	 * builds a JSDataStructure; otherwise the mapped class is instantiated through its no-argument
	 * constructor. With no mapping, currentHeader is left unchanged and the header's fields are
	 * ignored. Any instantiation failure aborts the parse with a SAXException that parseDocument
	 * catches.
	 */
	protected void initializeBEHeaderNode(Attributes attributes) throws SAXException
	{
		currentHeaderName = attributes.getValue("n");
		String className = dataStructureTableMapping.getClassName(currentHeaderName);
		// Set before creation is attempted, so the fields of an unmapped header are still routed
		// to the header branch and dropped there.
		headerInProcess = true;
		try
		{
			if (className != null)
			{
				if (RuntimeEngine.getInstance().isHTML5Framework())
					currentHeader = new JSDataStructure(currentHeaderName, true);
				else
					currentHeader = ((IDataStructure) Class.forName(className).newInstance());
			}
			else
			{
				// headerClass null
				if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
				{
					Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "initializeBEHeaderNode", "Header class not found. Ignoring header: " + currentHeaderName);
				}
			}
		} catch (InstantiationException e)
		{
			String error = "Instantiation exception. Class: " + className + " " + e.getMessage();
			Logger.e(error, e);
			throw new SAXException(error);
		} catch (IllegalAccessException e)
		{
			String error = "Illegal Access exception. Class: " + className + " " + e.getMessage();
			Logger.e(error, e);
			throw new SAXException(error);
		} catch (ClassNotFoundException e)
		{
			String error = "Class Not Found exception. Class: " + className + " " + e.getMessage();
			Logger.e(error, e);
			throw new SAXException(error);
		} catch (Exception e)
		{
			String error = "Exception. Class: " + className + " " + e.getMessage();
			Logger.e(error, e);
			throw new SAXException(error);
		}
	}
	
	/**
	 * An item name ending in "_attachment" (case-insensitive) becomes an attachment item, for
	 * example "Order_Attachment" lowercases to "order_attachment". A mapped class name is still
	 * required before that check. Clearing currentFieldName first keeps a stale name from an
	 * unclosed F from applying to the new item.
	 */
	protected void initializeBEItemNode(Attributes attributes) throws SAXException {
		currentFieldName = null;
		currentItemName = attributes.getValue("n");
		String className = this.dataStructureTableMapping.getClassName(currentItemName);
		this.headerInProcess = false;
		try {
			if (className != null) {
				if (RuntimeEngine.getInstance().isHTML5Framework()) {
					if (currentItemName.toLowerCase().endsWith("_attachment"))
						currentItem = new JSAttachmentItem(currentItemName);
					else
						currentItem = new JSDataStructure(currentItemName, false);
				} else {
					if (currentItemName.toLowerCase().endsWith("_attachment"))
						currentItem = new AttachmentItem(currentItemName);
					else
						currentItem = ((IDataStructure) Class.forName(className).newInstance());
				}
				currentItems.addElement(currentItem);
			} else if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG){
				Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "initializeBEItemNode", "Item class not found. Ignoring item: " + currentItemName);
			}
		} catch (InstantiationException e) {
			String error = "Instantiation exception. Class: " + className + " " + e.getMessage();
			Logger.e(error, e);
			throw new SAXException(error);
		} catch (IllegalAccessException e) {
			String error = "Illegal Access exception. Class: " + className + " " + e.getMessage();
			Logger.e(error, e);
			throw new SAXException(error);
		} catch (ClassNotFoundException e) {
			String error = "Class Not Found exception. Class: " + className + " " + e.getMessage();
			Logger.e(error, e);
			throw new SAXException(error);
		} catch (Exception e) {
			String error = "Exception. Class: " + className + " " + e.getMessage();
			Logger.e(error, e);
			throw new SAXException(error);
		}
	}
}
