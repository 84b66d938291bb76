/*
 * Parses an XML metadata string into a DOM once, at construction, and pulls out two results: the
 * text of an InfoMessage and a list of frontend ID labels. The constructor builds the document,
 * creates the label list and then runs parse(), so every getter returns values fixed at
 * construction. Each label joins a frontend's FID_DESCRIPTION text with one of its UID values, as
 * "description: uid".
 */
package com.cynodex.parser;

import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.ApplicationMeta;
import com.cynodex.model.InfoMessage;
import com.cynodex.utils.FrameworkHelper;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class  ServerAuthenticationUIDParser {
	
	private Document document;
	private ApplicationMeta applicationMeta;
	private Vector<String> frontendIds;
	private InfoMessage infoMessage;
	
	public ServerAuthenticationUIDParser(String metaDataXml) throws ApplicationException {
		
		try {
			// The bytes come from String.getBytes(), which uses the platform default charset. Any
			// parse failure is logged and rethrown as ApplicationException, so no instance exists
			// without a document.
			document = FrameworkHelper.getDocumentRoot(new ByteArrayInputStream(metaDataXml.getBytes()));
		} catch (Exception applicationException) {
			Logger.e("ApplicationException caught while parsing meta data: ",applicationException);
			throw new ApplicationException(getClass().getName(), "Constructor", "ApplicationException caught while parsing meta data: " + applicationException.getMessage());
		}
		
		// Must be created before parse(), which appends labels into it.
		frontendIds = new Vector<String>();
		
		parse();
	}

	public ApplicationMeta getApplicationMeta() {
		return applicationMeta;
	}

	private void parse() {
		
		Element objRoot = document.getDocumentElement();
		
		// getElementsByTagName matches at any depth and in document order. Each match overwrites
		// infoMessage, so only the last InfoMessage element is kept.
		NodeList infoMessages = objRoot.getElementsByTagName("InfoMessage");
		
		if(infoMessages != null && infoMessages.getLength() > 0) {
			for(int i=0 ; i<infoMessages.getLength() ; i++) {
				Node node = infoMessages.item(i);
				infoMessage = getInfoMessageFromNode(node);
			}
		}
		
		NodeList frontendNodeList = objRoot.getElementsByTagName("FRONTEND");
        
        if (frontendNodeList != null) {
            int noOfFrontends = frontendNodeList.getLength();
            // Declared outside the frontend loop, so the last description seen carries over to
            // later frontends and to UIDs read before a description. Before any description,
            // string concatenation yields the prefix "null".
            String currentFrontendDescription = null;
        	for (int i=0; i<noOfFrontends; i++) {
        		Node frontendNode = frontendNodeList.item(i);
        		NodeList frontendChildNodes = frontendNode.getChildNodes();
        		if (frontendChildNodes != null) {
        			int noOfChildNodes = frontendChildNodes.getLength();
        			for (int j=0; j<noOfChildNodes; j++) {
        				Node itemNode = frontendChildNodes.item(j);
        				if (itemNode != null) {
        					String nodeName = itemNode.getNodeName();
        					
        					if ("FID_DESCRIPTION".equalsIgnoreCase(nodeName)) {
        						currentFrontendDescription = itemNode.getFirstChild().getTextContent();
        					} else if ("UIDS".equalsIgnoreCase(nodeName)) {
        						// Only direct children named UID (case-insensitive) count, and
        						// whitespace text nodes and other elements are skipped. Example:
        						// FID_DESCRIPTION "Web" followed by UIDS holding UID "a1" and "a2"
        						// adds "Web: a1" and "Web: a2".
        						NodeList uidNodeList = itemNode.getChildNodes();
        						if (uidNodeList != null) {
        							int noOfUIDs = uidNodeList.getLength();
        							for (int k=0; k<noOfUIDs; k++) {
        								Node uidNode = uidNodeList.item(k);
        								String uidNodeName = uidNode.getNodeName();
        								if ("UID".equalsIgnoreCase(uidNodeName)) {
        									String uid = uidNode.getFirstChild().getTextContent();
        									frontendIds.addElement(currentFrontendDescription + ": " + uid);
        								}
        							}
        						}
        					}
        				}
        			}
        		}
        	}
        }
        
	}
	
	private InfoMessage getInfoMessageFromNode(Node node) {
		InfoMessage info = new InfoMessage();
		String message = null;
		// Searches the descendants of this InfoMessage element. With several message elements the
		// last one wins, and with none the message is the empty string.
		NodeList messageNodeList = ((Element) node).getElementsByTagName("message");
		
		if(messageNodeList != null && messageNodeList.getLength() > 0) {
			for(int i=0 ; i<messageNodeList.getLength() ; i++) {
				Node messageNode = messageNodeList.item(i);
				message = messageNode.getFirstChild().getTextContent();    			
			}
		}
		else {
			message = "";
		}
		
		info.setMessage(message);
		
		return info;
	}
	
	/**
	 * Returns the live list, not a copy, with labels in document order.
	 */
	public Vector<String> getFrontendIds() {
		return frontendIds;
	}

	public InfoMessage getInfoMessage() {
		return infoMessage;
	}
}
