/*
 * Extracts server response data from an XML byte array with SAX, filling different results
 * depending on the message type and subtype given to the constructor. For system activation it
 * gathers system credentials, the application id, framework settings from the data element,
 * application settings and per-user setting descriptions. For the authentication,
 * activation-with-authentication and register-user subtypes it fills one InfoMessage. parse
 * creates the containers for the chosen case and then drives the callbacks, which share a text
 * buffer and several flags marking which section is open. All parsing happens in the constructor,
 * and the getters return what was collected, with null for containers the chosen case never
 * created.
 */
package com.cynodex.parser;

import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.message.MessageType;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.MobileUserSettings;
import com.cynodex.model.SystemCredential;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServerAuthenticationResponseParser  extends DefaultHandler{
	// Response data
	private StringBuffer tempValue = new StringBuffer();
	private InfoMessage infoMessage;
	/**
	 * This flag is true between the InfoMessage start and end tags. Child end tags are copied into
	 * infoMessage only while it is set.
	 */
	private boolean infoMessageTagStarted;
	private int messageType;
	private int messageSubType;
	private String serverId;
	
	// Framework Settings & System Credentials related
	private String applicationId;
	/**
	 * Credentials are kept in the order their SYSTEM end tags were seen.
	 */
	private Vector<SystemCredential> systemCredentialsVector = new Vector<SystemCredential>();
	private SystemCredential systemCredential = null;
	/**
	 * This flag is true from a SYSTEMS or SYSTEM start tag until the SYSTEMS end tag. While it is
	 * set, every end tag other than ApplicationId goes only to the credential branch.
	 */
	private boolean isSystemCredential;
	/**
	 * This flag is true inside a data element whose subtype attribute equals the system activation
	 * subtype. Every end tag closed while it is set becomes a framework setting.
	 */
	private boolean isFrameworkSettingsDataTag;
	private Hashtable<String, String> frameworkSettingsProperties;
	
	// Mobile Application Settings & User Settings related
	private Hashtable<String, String> appSettingsProperties;
	private Vector<MobileUserSettings> appUserSettingsProperties;
	private boolean isAppSettingsTag;
	private boolean isAppUserSettingsTag;
	/**
	 * Holds the key name from a SETTING start tag. The following VALUE end tag consumes it and
	 * clears it to an empty string.
	 */
	private String tempSettingName;
	private MobileUserSettings tempMobileUserSettings;
	
	/**
	 * The type and subtype are stored before parse because parse and every callback branch on
	 * them. A null array is only logged here. It then fails in parse when the byte stream is
	 * built, and surfaces as ApplicationException through the NullPointerException handler.
	 */
	public ServerAuthenticationResponseParser(byte[] responseBytes, String serverId, int messageType, int messageSubType) throws ApplicationException{
		if(responseBytes == null){
			Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"Constructor", "InputStream found as null.");
		}
		this.serverId = serverId;
		this.messageType = messageType;
		this.messageSubType = messageSubType;
		parse(responseBytes);
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Each start tag replaces the buffer, so an end tag reads only the text since the most
		// recent start tag. An element's end tag sees all of its own text only when it has no
		// child elements.
		tempValue = new StringBuffer();
		// Outside the authentication subtypes and system activation, no branch matches, so other
		// message types leave every result empty.
		if(messageType == MessageType.MESSAGE_TYPE_AUTHENTICATION && (messageSubType == MessageType.MESSAGE_SUBTYPE_AUTHENTICATION_AND_ACTIVATE || messageSubType == MessageType.MESSAGE_SUBTYPE_AUTHENTICATION || messageSubType == MessageType.MESSAGE_SUBTYPE_REGISTER_USER)){
			if("InfoMessage".equalsIgnoreCase(localName)){
				infoMessageTagStarted = true;
			}
		}else if(messageType == MessageType.MESSAGE_TYPE_SYSTEM && messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION){
			if("SYSTEM".equalsIgnoreCase(localName)){
				systemCredential = new SystemCredential();
				isSystemCredential = true;
			}else if("SYSTEMS".equalsIgnoreCase(localName)){
				isSystemCredential = true;
			}else if("data".equalsIgnoreCase(localName)){
				// getValue returns null when the attribute is absent, and equalsIgnoreCase(null)
				// is false, so such a data element does not turn on framework settings.
				String subType = attributes.getValue("subtype");
				if(String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION).equalsIgnoreCase(subType)){
					isFrameworkSettingsDataTag = true;
				}
			}else if("APPLICATION_SETTINGS".equalsIgnoreCase(localName)){
				// A fresh table is created for each APPLICATION_SETTINGS element, so a second such
				// element replaces the entries gathered from the first.
				appSettingsProperties = new Hashtable<String, String>();
				isAppSettingsTag = true;
			}else if("APPLICATION_USER_SETTINGS".equalsIgnoreCase(localName)){
				appUserSettingsProperties = new Vector<MobileUserSettings>();
				isAppUserSettingsTag = true;
			}else if("SETTING".equalsIgnoreCase(localName)){
				// The application-settings flag is checked first, so a SETTING read while it is
				// set never creates a user-settings object.
				if(isAppSettingsTag){					
					String keyName = attributes.getValue("keyname");
					if(keyName != null && keyName.length() > 0){
						tempSettingName = keyName;
					}
				}else if(isAppUserSettingsTag){
					String keyName = attributes.getValue("keyname");
					if(keyName != null && keyName.length() > 0){
						// A new object is made only when keyname is present and non-empty. Its
						// child end tags then fill it.
						tempMobileUserSettings = new MobileUserSettings();
						tempMobileUserSettings.setFieldName(keyName);
					}
				}
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(ch != null){
			tempValue.append(ch, start, length);
		}else{
			tempValue = new StringBuffer();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(messageType == MessageType.MESSAGE_TYPE_SYSTEM && messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION){
			// ApplicationId is tested before any flag, so it is captured wherever it appears in
			// the message, including inside SYSTEMS.
			if("ApplicationId".equalsIgnoreCase(localName)){
				applicationId = tempValue.toString();
			}else if(isSystemCredential){
				if("SYSTEM".equalsIgnoreCase(localName)){
					// Appends the object made at the matching SYSTEM start tag, which the child
					// end tags below have already filled.
					systemCredentialsVector.addElement(systemCredential);
				}else if("PORT_DESCR".equalsIgnoreCase(localName)){
					systemCredential.setPortDesc(tempValue.toString());
				}else if("PORT_NAME".equalsIgnoreCase(localName)){
					systemCredential.setPortName(tempValue.toString());
				}else if("PORT_TYPE".equalsIgnoreCase(localName)){
					systemCredential.setPortType(tempValue.toString());
				}else if("SYSTEM_DESCR".equalsIgnoreCase(localName)){
					systemCredential.setSystemDesc(tempValue.toString());
				}else if("SYSTEMS".equalsIgnoreCase(localName)){
					isSystemCredential = false;
				}
			}else if("data".equalsIgnoreCase(localName)){
				isFrameworkSettingsDataTag = false;
			}else{
				if(isFrameworkSettingsDataTag){
					// Each element closed inside data is stored under its local name, replacing
					// any earlier entry with the same name. For example, <Timeout>30</Timeout>
					// becomes Timeout=30. The ServerId entry seeded in parse can also be
					// overwritten this way.
					frameworkSettingsProperties.put(localName, tempValue.toString());
				}else if(isAppSettingsTag){
					if("VALUE".equalsIgnoreCase(localName)){
						if(tempSettingName != null && tempSettingName.length() > 0){
							// For <SETTING keyname="k"><VALUE>v</VALUE></SETTING> this stores k=v.
							// Because the name is then cleared, a second VALUE under the same
							// SETTING is skipped.
							appSettingsProperties.put(tempSettingName, tempValue.toString());							
							tempSettingName = "";
						}
					}else if("APPLICATION_SETTINGS".equalsIgnoreCase(localName)){
						isAppSettingsTag = false;
					}
				}else if(isAppUserSettingsTag){
					if("DESCRIPTION".equalsIgnoreCase(localName)){
						tempMobileUserSettings.setFieldDescription(tempValue.toString());
					}else if("DEFAULT".equalsIgnoreCase(localName)){
						tempMobileUserSettings.setDefault(tempValue.toString());
					}else if("CURRENT".equalsIgnoreCase(localName)){
						tempMobileUserSettings.setCurrent(tempValue.toString());
					}else if("MANDATORY".equalsIgnoreCase(localName)){
						// Only YES in any case gives true. Any other text, including an empty
						// element, gives false.
						if("YES".equalsIgnoreCase(tempValue.toString())){
							tempMobileUserSettings.setMandatory(true);
						}else{
							tempMobileUserSettings.setMandatory(false);
						}
					}else if("SECURE".equalsIgnoreCase(localName)){
						if("YES".equalsIgnoreCase(tempValue.toString())){
							tempMobileUserSettings.setSecure(true);
						}else{
							tempMobileUserSettings.setSecure(false);
						}
					}else if("SETTING".equalsIgnoreCase(localName)){
						// Adds the object made at the SETTING start tag, then clears it so the
						// next SETTING starts fresh.
						appUserSettingsProperties.add(tempMobileUserSettings);
						tempMobileUserSettings = null;
					}else if("APPLICATION_USER_SETTINGS".equalsIgnoreCase(localName)){
						isAppUserSettingsTag = false;
						tempMobileUserSettings = null;
					}
				}
			}
		}else if(messageType == MessageType.MESSAGE_TYPE_AUTHENTICATION && (messageSubType == MessageType.MESSAGE_SUBTYPE_AUTHENTICATION_AND_ACTIVATE || messageSubType == MessageType.MESSAGE_SUBTYPE_AUTHENTICATION || messageSubType == MessageType.MESSAGE_SUBTYPE_REGISTER_USER)){
			// The flag is cleared before the child checks below, so the InfoMessage end tag itself
			// never writes a field.
			if("InfoMessage".equalsIgnoreCase(localName)){
				infoMessageTagStarted = false;
			}
			if(infoMessageTagStarted){
				if("type".equalsIgnoreCase(localName)){
					infoMessage.setType(tempValue.toString());
				}else if("subtype".equalsIgnoreCase(localName)){
					infoMessage.setSubType(tempValue.toString());
				}else if("category".equalsIgnoreCase(localName)){
					infoMessage.setCategory(tempValue.toString());
				}else if("message".equalsIgnoreCase(localName)){
					infoMessage.setMessage(tempValue.toString());
				}
			}
		}
	}
	
	private void parse(byte[] responseBytes) throws ApplicationException{
		if(messageType == MessageType.MESSAGE_TYPE_SYSTEM && messageSubType == MessageType.MESSAGE_SUBTYPE_SYSTEM_ACTIVATION){
			// The framework settings table and the InfoMessage must exist before parsing, because
			// the callbacks write into them without creating them.
			frameworkSettingsProperties = new Hashtable<String, String>();
			if(serverId != null){
				// ServerId is seeded from the constructor argument, so the framework settings
				// contain it even if the XML does not.
				frameworkSettingsProperties.put("ServerId", serverId);
			}
		}else if(messageType == MessageType.MESSAGE_TYPE_AUTHENTICATION && (messageSubType == MessageType.MESSAGE_SUBTYPE_AUTHENTICATION || messageSubType == MessageType.MESSAGE_SUBTYPE_AUTHENTICATION_AND_ACTIVATE || messageSubType == MessageType.MESSAGE_SUBTYPE_REGISTER_USER)){
			infoMessage = new InfoMessage();
		}
		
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
			Logger.e("ParserConfigurationException caught while creating SAXParser object", parserConfigurationException);
			throw new ApplicationException(getClass().getName(),"parse","ParserConfigurationException caught while creating SAXParser object, "+parserConfigurationException.getMessage());
		} catch (SAXException saxException) {
			Logger.e("SAXException caught while creating SAXParser object", saxException);
			throw new ApplicationException(getClass().getName(),"parse","SAXException caught while creating SAXPArser object, "+saxException.getMessage());
		}
		
		// Parsing the message
		try{
			ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);
			// This object is both the handler and the result holder, so its fields are filled when
			// parse returns.
			saxParser.parse(bais, this);
		}catch(SAXException saxException){
			Logger.e("SAXException caught while parsing the message, ", saxException);
			throw new ApplicationException(getClass().getName(),"parse","SAXException caught while parsing the message, "+saxException.getMessage());
		}catch(IOException ioException){
			Logger.e("IOException caught while parsing the message, ", ioException);
			throw new ApplicationException(getClass().getName(),"parse","IOException caught while parsing the message, "+ioException.getMessage());
		}catch(ClassCastException classCastException){
			Logger.e("ClassCastException caught while parsing the message, ", classCastException);
		}catch(NullPointerException nullPointerException){
			Logger.e("NullPointerException caught while parsing the message, ", nullPointerException);
			throw new ApplicationException(getClass().getName(),"parse","NullPointerException caught while parsing the message, "+nullPointerException.getMessage());
		}catch(NumberFormatException numberFormatException){
			Logger.e("NumberFormatException caught while parsing the message, ", numberFormatException);
			throw new ApplicationException(getClass().getName(),"parser","NumberFormatException caught while parsing the message, "+numberFormatException.getMessage());
		}catch(Exception exception){
			Logger.e("Exception caught while parsing the message, ", exception);
			throw new ApplicationException(getClass().getName(),"parse","Exception caught while parsing the message, "+exception.getMessage());
		}
	}
	
	/**
	 * @return the systemCredentials
	 */
	public SystemCredential[] getSystemCredential() {
		// Copies the credentials into a new array in insertion order. The array is empty when none
		// were found or for other message types.
		SystemCredential[] systemCredentials = new SystemCredential[systemCredentialsVector.size()];
		for (int i = 0; i < systemCredentials.length; i++) {
			systemCredentials[i] = systemCredentialsVector.elementAt(i);
		}
		return systemCredentials;
	}
	
	public Hashtable<String, String> getFrameworkSettings(){
		// Returns null unless the message was a system activation. The table itself is returned,
		// not a copy.
		return frameworkSettingsProperties;
	}
	
	/**
	 * @return the applicationId
	 */
	public String getApplicationId() {
		return applicationId;
	}
	
	/**
	 * @return the infoMessage
	 */
	public InfoMessage getInfoMessage() {
		return infoMessage;
	}
	
	public Hashtable<String, String> getMobileAppSettings(){
		// Returns null until an APPLICATION_SETTINGS element has been parsed in a system
		// activation message.
		return appSettingsProperties;
	}
	
	public Vector<MobileUserSettings> getMobileAppUserSettings(){
		// Returns null until an APPLICATION_USER_SETTINGS element has been parsed in a system
		// activation message.
		return appUserSettingsProperties;
	}
}
