/*
 * Reads an application's name, description and version from one metadata string that may be JSON
 * or XML. The constructor picks the format and fills the three fields at once, so the getters only
 * hold results after construction, which either succeeds or throws ApplicationException. The JSON
 * path reads three top-level keys. The XML path runs a SAX parse with this object as its own
 * handler, and that handler reads only the attributes of an Application element.
 */
package com.cynodex.parser;

import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ApplicationNameAndVersionParser extends DefaultHandler {
	
	/**
	 * These fields are set once during construction. On the XML path they are null when no
	 * Application element appears or when it lacks the attribute.
	 */
	private String appName; 
	private String appDescription; 
	private String appVersion = null;
	
	public ApplicationNameAndVersionParser(String metaData) throws ApplicationException {
		if(metaData == null){
			throw new ApplicationException(getClass().getName(),"ApplicationNameParser","Application meta data file is null");
		}
		// The format is chosen only by the first and last characters.
		// '{"name":"A","description":"d","version":"1"}' takes the JSON path, while the same text
		// with a leading space or trailing newline does not match and goes to the SAX parser
		// instead.
		if(metaData.startsWith("{") && metaData.endsWith("}")){
			JSONObject jsonobject = null;
			try {
				jsonobject = new JSONObject(metaData);
				parseJson(jsonobject);
			} catch (Exception e) {
				// Any failure here, including a missing key or a value that getString rejects, is
				// reported as this one exception. Only a fixed message is kept, not the cause.
				throw new ApplicationException(getClass().getName(),"ApplicationNameParser","Application meta data json file parsing failed");
			}
		}else{
			// The string is turned into bytes with the platform default charset before the XML
			// parser reads it.
			parseXml(metaData.getBytes());
		}
	}
	
	private void parseXml(byte[] responseBytes) throws ApplicationException {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// Do not resolve external entities; ignored if the parser does not support it
		try {
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		SAXParser saxParser = null;
		try {
			saxParser = saxParserFactory.newSAXParser();
		} catch (ParserConfigurationException parserConfigurationException) {
			Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"parseXml","ParserConfigurationException caught while creating SAXParser object, "+parserConfigurationException.getMessage());
			throw new ApplicationException(getClass().getName(),"parseXml","ParserConfigurationException caught while creating SAXParser object, "+parserConfigurationException.getMessage());
		} catch (SAXException saxException) {
			Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"parseXml","SAXException caught while creating SAXPArser object, "+saxException.getMessage());
			throw new ApplicationException(getClass().getName(),"parseXml","SAXException caught while creating SAXPArser object, "+saxException.getMessage());
		}
		
		// Parsing the message
		try{
			ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);
			// The parser calls back into startElement on this same object, so the fields are
			// already filled when parse returns.
			saxParser.parse(bais, this);
		}catch(SAXException saxException){
			Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"parseXml","SAXException caught while parsing the message, "+saxException.getMessage());
			throw new ApplicationException(getClass().getName(),"parseXml","SAXException caught while parsing the message, "+saxException.getMessage());
		}catch(IOException ioException){
			Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"parseXml","IOException caught while parsing the message, "+ioException.getMessage());
			throw new ApplicationException(getClass().getName(),"parseXml","IOException caught while parsing the message, "+ioException.getMessage());
		}catch(ClassCastException classCastException){
			Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"parseXml","ClassCastException caught while parsing the message, "+classCastException.getMessage());
			throw new ApplicationException(getClass().getName(),"parseXml","ClassCastException caught while parsing the message, "+classCastException.getMessage());
		}catch(NullPointerException nullPointerException){
			Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"parseXml","NullPointerException caught while parsing the message, "+nullPointerException.getMessage());
			throw new ApplicationException(getClass().getName(),"parseXml","NullPointerException caught while parsing the message, "+nullPointerException.getMessage());
		}catch(NumberFormatException numberFormatException){
			Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"parser","NumberFormatException caught while parsing the message, "+numberFormatException.getMessage());
			throw new ApplicationException(getClass().getName(),"parser","NumberFormatException caught while parsing the message, "+numberFormatException.getMessage());
		}catch(Exception exception){
			Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"parseXml","Exception caught while parsing the message, "+exception.getMessage());
			throw new ApplicationException(getClass().getName(),"parseXml","Exception caught while parsing the message, "+exception.getMessage());
		}
	}

	/**
	 * Element text and end tags carry nothing this parser needs, so both callbacks do nothing.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// If several Application elements occur, each one overwrites the fields, so the last one
		// wins. An absent attribute sets its field to null.
		if("Application".equalsIgnoreCase(localName)){
			if(attributes != null){
				appName = attributes.getValue("name");
				appDescription = attributes.getValue("description");
				appVersion = attributes.getValue("version");
			}
		}
	}
	
	private void parseJson(JSONObject jobj) throws Exception {
		
		// getString throws when a key is missing, and the constructor turns that into
		// ApplicationException. So all three keys are required here, whereas on the XML path any
		// of them may be absent.
		appName = jobj.getString("name"); 
		appDescription = jobj.getString("description"); 
		appVersion = jobj.getString("version");
	}
	
	public String getApplicationName() {
		return appName;
	}

	public String getApplicationDescription() {
		return appDescription;
	}
	
	public String getApplicationVersion() {
		return appVersion;
	}
}
