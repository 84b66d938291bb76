/*
 * SAX callback handler that turns CynodexQRAuthentication elements into model objects collected in
 * a list. Each start tag clears the text buffer, and a CynodexQRAuthentication start tag creates a
 * fresh record. The end tags URL, USER, PASSWORD, COMPANY and DOMAIN copy the buffered text into
 * that record, and the closing record tag appends it to the list that getList returns after
 * parsing.
 */
package com.cynodex.parser;

import com.cynodex.model.CynodexQRAuthentication;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CynodexQRAuthenticationParser extends DefaultHandler{

	/**
	 * True only between a start tag and the next end tag, so whitespace after a closing tag is not
	 * buffered.
	 */
	private Boolean currentElement = false;
	private String currentValue = "";
	private CynodexQRAuthentication cynodexQRAuthentication = null;
	private ArrayList<CynodexQRAuthentication> list = new ArrayList<CynodexQRAuthentication>();
	
	public ArrayList<CynodexQRAuthentication> getList(){
		return list;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		currentElement = true;
		currentValue = "";
		if("CynodexQRAuthentication".equals(localName)){
			cynodexQRAuthentication = new CynodexQRAuthentication();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
		currentElement = false;
		if("URL".equalsIgnoreCase(localName)){
			cynodexQRAuthentication.setURL(currentValue);
		}
		else if("USER".equalsIgnoreCase(localName)){
			cynodexQRAuthentication.setUserId(currentValue);
		}
		else if("PASSWORD".equalsIgnoreCase(localName)){
			cynodexQRAuthentication.setPassword(currentValue);
		}
		else if("COMPANY".equalsIgnoreCase(localName)){
			cynodexQRAuthentication.setCompany(currentValue);
		}
		else if("DOMAIN".equalsIgnoreCase(localName)){
			cynodexQRAuthentication.setDomain(currentValue);
		}
		else if("CynodexQRAuthentication".equalsIgnoreCase(localName)){
			list.add(cynodexQRAuthentication);
		}
	}
	
	/**
	 * Called by XML parser for the characters between the tags.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		
		if(currentElement){
			
			// SAX may deliver one text node in several chunks, so chunks are concatenated rather
			// than replaced.
			currentValue = currentValue + new String(ch, start, length);
		}
	}
}
