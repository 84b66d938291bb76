package com.cynodex.parser;

import com.google.common.base.Strings;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class that parses the header part of the message and extracts 
 * the request type, message type, conversation id and dataNode flag.
 */

public class IncomingMessageParser extends DefaultHandler{
	/**
	 * Only header values are kept. Numeric fields stay 0 when their attribute is absent or empty.
	 */
	private String requestType;
	private int messageType;
	private int messageSubType;
	private String conversationId;
	private String serverId;
	private String applicationId;
	private String applicationName;
	private boolean dataNode;
	private boolean errorNode;
	private String wipeURL;
	
	/**
	 * Text collected since the most recent start tag. It is reset in startElement because
	 * characters() may deliver one element's text in several chunks, which are concatenated.
	 */
	private String tempValue;
	
	/**
	 * Constructor that creates an object of SAXParserFactory, SAXParser and parses
	 * the input stream.
	 * @param inputStream : Stream from which the header part of the message is to be extracted.
	 * @throws ApplicationException
	 */
	public IncomingMessageParser(InputStream inputStream) throws ApplicationException{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Do not resolve external entities; ignored if the parser does not support it
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		SAXParser sp = null;
		try {
			sp = spf.newSAXParser();
		} catch (ParserConfigurationException parserConfigurationException) {
			Logger.e("ParserConfigurationException caught while getting new instance of SAXParser", parserConfigurationException);
			throw new ApplicationException(getClass().getName(),"Constructor","ParserConfigurationException caught while getting new instance of SAXParser, "+parserConfigurationException.getMessage());
		} catch (SAXException saxException) {
			Logger.e("SAXException caught while getting new instance of SAXParser", saxException);
			throw new ApplicationException(getClass().getName(),"Constructor","SAXException caught while getting new instance of SAXParser, "+saxException.getMessage());
		}
		
		// Parsing data
		try {
			// Fields are filled by the callbacks below during this call. A NumberFormatException
			// from a non-numeric type or subtype attribute is caught by the last block and
			// rethrown as ApplicationException.
			sp.parse(inputStream, this);
		} catch (IOException ioException) {
			Logger.e("IOException caught while parsing data", ioException);
			throw new ApplicationException(getClass().getName(),"Constructor","IOException caught while parsing data, "+ioException.getMessage());
		} catch (SAXException saxException) {
			Logger.e("SAXException caught while parsing data", saxException);
			throw new ApplicationException(getClass().getName(),"Constructor","SAXException caught while parsing data, "+saxException.getMessage());
		} catch (Exception exception) {
			Logger.e("Exception caught while parsing data", exception);
			throw new ApplicationException(getClass().getName(),"Constructor","Exception caught while parsing data, "+exception.getMessage());
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Starting empty means a leaf element with no text yields "" rather than text left over
		// from an earlier element.
		tempValue = "";
		
		if("Root".equalsIgnoreCase(localName)){
			if(attributes != null){
				requestType = attributes.getValue("requestType");
				String messageType = attributes.getValue("type");
				// An empty or absent type attribute leaves messageType at 0. A value such as "abc"
				// or " 5" (parseInt does not trim) aborts the parse.
				if(!Strings.isNullOrEmpty(messageType)){
					this.messageType = Integer.parseInt(messageType);
				}
			}
		}
		else if("data".equalsIgnoreCase(qName)){
			if(attributes != null){
				String subType = attributes.getValue("subtype");
				if(!Strings.isNullOrEmpty(subType)){
					messageSubType = Integer.parseInt(subType);
				}
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		tempValue = tempValue + new String(ch, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// When an element repeats, the last occurrence overwrites the earlier values.
		if("ConversationId".equalsIgnoreCase(localName)){
			conversationId = tempValue;
		}else if("ServerId".equalsIgnoreCase(localName)){
			serverId = tempValue;
		}else if("ApplicationId".equalsIgnoreCase(localName)){
			applicationId = tempValue;
		}else if("ApplicationName".equalsIgnoreCase(localName)){
			applicationName = tempValue;
		}else if("data".equalsIgnoreCase(localName)){
			// Set when the data element closes, so the flag means a complete data element was
			// seen.
			dataNode = true;
		}else if("URL".equalsIgnoreCase(localName)){
			wipeURL = tempValue;
		}
	}
	
	/** 
	 * Method that gets the request type.
	 * @return String : requestType
	 */
	public String getRequestType(){
		return requestType;
	}
	
	/**
	 * Method that gets the message type.
	 * @return : int messageType
	 */
	public int getMessageType(){
		return messageType;
	}
	
	/**
	 * Method that gets the sub message type.
	 * @return : int sub message type
	 */
	public int getMessageSubType(){
		return messageSubType;
	}

	
	/**
	 * Method that gets the conversation id.
	 * @return : String conversationId
	 */
	public String getConversationId(){
		return conversationId;
	}
	
	public String getServerId(){
		return serverId;
	}
	
	public String getApplicationId() {
		return applicationId;
	}
	
	public String getApplicationName() {
		return applicationName;
	}
	
	/**
	 * Method that gets data node flag.
	 * @return : boolean dataNode
	 */
	public boolean getDataNode(){
		return dataNode;
	}
	
	/**
	 * Method that gets error node flag.
	 * @return : boolean errorNode
	 */
	public boolean getErrorNode(){
		return errorNode;
	}
	
	/**
	 * Method that gets the wipe url.
	 * @return : String wipeURL
	 */
	public String getWipeURL(){
		return wipeURL;
	}
}
