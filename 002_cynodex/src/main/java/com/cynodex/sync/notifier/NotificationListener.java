package com.cynodex.sync.notifier;

import com.cynodex.model.AttachmentItem;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.OutObject;

import java.util.Vector;

/**
 * Callbacks raised by the sync processors. Because this is an interface, every method must be
 * implemented, and events an application ignores still need an empty body.
 */
public interface NotificationListener {

	/**
	 * This method is triggered by the Incoming Data Processor to notify application of any data change during the processing
	 * of data incoming from the server, permitting the application possibility to ask for a data refresh or specific logic
	 * if required.
	 * 
	 * This method delivers a vector of data notifications. Applications that avoid data refreshes during processing but instead,
	 * do a refresh at the end of the incoming data processing, can use this notification to check kinds of data that changed
	 * during the processing task and decide accordingly.
	 * 
	 * @param dataNotifications Vector of data notifications
	 */
	public void notifyDataChange(Vector dataNotifications);
	
	
	/**
	 * This method is triggered by the Incoming Data Processor when it completes the processing of data incoming from the server,
	 * permitting the application possibility to ask for a data refresh or specific logic in this single event, if required.
	 * Applications that avoid data refreshes during processing but instead, do a single refresh at the end of the incoming data 
	 * processing, can use this notification to do a single refresh. 
	 */
	public void notifyDataReceiveCompletion();
	
	
	/**
	 * This method is triggered by the Out Data Processor on sending a Business Entity to the Server.
	 * 
	 * @param beData OutObject that was attempted to be sent to the server
	 */
	public void notifyDataSend(OutObject beData);
	
	
	/**
	 * This method is triggered by the various processors when they catch any exceptions during processing.
	 * 
	 * @param e Exception object
	 */
	public void notifyException(Exception e);
	
	
	/**
	 * This method is triggered by the IncomingData Processor on reception of server messages.
	 * 
	 * @param messages Vector of all the messages that came
	 */
	public void notifyServerMessages(Vector messages);
	
	public void notifyDemoMode(String message);
	
	/**
	 * Success and failure arrive on separate methods for the same AttachmentItem. Failure passes
	 * only a message string, not the exception itself.
	 */
	public void notifyAttachmentDownloadSuccess(AttachmentItem attachmentItem);
	
	public void notifyAttachmentDownloadFailure(AttachmentItem attachmentItem, String exceptionMessage);
	
	public void notifyApplicationReset();
	
	/**
	 * Discards from the data outbox and from the attachment outbox come through separate methods,
	 * each with an InfoMessage.
	 */
	public void notifyOutBoxItemDiscarded(InfoMessage infoMessage);
	
	public void notifyAttachmentOutBoxItemDiscarded(InfoMessage infoMessage);
	
	/**
	 * Abort callbacks are split by source: attachment sending, data sending and data retrieval.
	 */
	public void notifyAttachmentSendAbort();
	
	public void notifyDataSendAbort();
	
	public void notifyDataRetreiverAbort();
	
	public void notifyIncomingDataProcessingFinished();
}
