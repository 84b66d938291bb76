/*
 * Turns application metadata, given as JSON or XML text, into ApplicationMeta, BusinessEntityMeta,
 * StructureMeta, FieldMeta and IndexMeta records, which callers read through the getters after
 * construction. All parsing runs in the constructor: application first, then each business entity,
 * then its structures and their fields, with indexes collected alongside. Every record is stamped
 * with the app name read first. Structure and field parsing share gidVector to gather GID columns,
 * and when the entity is saved these become an extra index named after the structure.
 */
package com.cynodex.parser;

import com.cynodex.core.FrameworkVersion;
import com.cynodex.database.DataTypes;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.ApplicationMeta;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.FieldMeta;
import com.cynodex.model.IndexMeta;
import com.cynodex.model.StructureMeta;
import com.cynodex.utils.FrameworkHelper;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationMetaDataParser {

    private ApplicationMeta applicationMeta;
    private Vector<BusinessEntityMeta> businessEntityMetas = new Vector<BusinessEntityMeta>();
    private Vector<StructureMeta> structureMetas = new Vector<StructureMeta>();
    private Vector<FieldMeta> fieldMetas = new Vector<FieldMeta>();
    private Vector<IndexMeta> indexMetas = new Vector<IndexMeta>();
    /**
     * Set first by parseXml or parseJson, then copied into every entity, structure and field
     * record made afterwards.
     */
    private String appName;
    /**
     * Scratch list of GID field names for the structure being parsed. The structure parser resets
     * it, the field parser appends to it, and the structure parser then reads it back to build the
     * GID index.
     */
    private Vector<String> gidVector;

    /**
     * Text that starts with "{" and ends with "}" takes the JSON path and anything else goes to
     * XML, so " {...}" with a leading space is parsed as XML. Any exception thrown inside either
     * path is logged and rethrown as an ApplicationException carrying the cause's message. That
     * includes a NullPointerException from a missing required XML attribute and a JSONException
     * from a missing JSON key. A null argument fails at the prefix test, outside both try blocks.
     */
    public ApplicationMetaDataParser(String metaData) throws ApplicationException {
        
        if (metaData.startsWith("{") && metaData.endsWith("}")) {
            try {
        		// Json Parsing
                JSONObject jsonObject = new JSONObject(metaData);
                parseJson(jsonObject);

            } catch (Exception applicationException) {
                Logger.e("ApplicationException caught while parsing meta data Json.", applicationException);
                throw new ApplicationException(getClass().getName(), "Constructor",
                        "ApplicationException caught while parsing meta data Json: " + applicationException.getMessage());
            }
        } else {
            try {
                // XML Parsing
                Document document = FrameworkHelper.getDocumentRoot(new ByteArrayInputStream(metaData.getBytes()));
                parseXml(document);
            } catch (Exception applicationException) {
                Logger.e("ApplicationException caught while parsing meta data Xml.", applicationException);
                throw new ApplicationException(getClass().getName(), "Constructor",
                        "ApplicationException caught while parsing meta data Xml: " + applicationException.getMessage());
            }
        }
    	
    }

    /**
     * These getters hand back the parser's own Vectors rather than copies, so a caller's changes
     * show in later calls.
     */
    public ApplicationMeta getApplicationMeta() {
        return applicationMeta;
    }

    public Vector<BusinessEntityMeta> getBusinessEntityMetas() {
        return businessEntityMetas;
    }

    public Vector<StructureMeta> getStructureMetas() {
        return structureMetas;
    }

    public Vector<FieldMeta> getFieldMetas() {
        return fieldMetas;
    }

    public Vector<IndexMeta> getIndexMetas() {
        return indexMetas;
    }

    /**
     * The root element must carry name and description attributes. If one is missing, getNamedItem
     * returns null and the getNodeValue after it throws, which the constructor wraps. version is
     * optional and defaults to an empty string.
     */
    private void parseXml(Document document) {

        Element objRoot = document.getDocumentElement();

        appName = objRoot.getAttributes().getNamedItem("name").getNodeValue();
        String applicationDescription = objRoot.getAttributes().getNamedItem("description").getNodeValue();
        String applicationVersion = "";

        Node applicationVersionNode = objRoot.getAttributes().getNamedItem("version");
        if (applicationVersionNode != null) {
            applicationVersion = applicationVersionNode.getNodeValue();
        }

        // The installation date is stored as milliseconds since the epoch, written as decimal
        // text.
        Date date = new Date();

        this.applicationMeta = new ApplicationMeta();
        this.applicationMeta.setName(appName);
        this.applicationMeta.setDescription(applicationDescription);
        this.applicationMeta.setVersion(applicationVersion);
        this.applicationMeta.setFrameworkVersion(FrameworkVersion.getFrameworkVersion());
        this.applicationMeta.setInstallationDate(String.valueOf(date.getTime()));

        NodeList nodeList = objRoot.getChildNodes();
        Node node = null;
        int noOfNodeList = nodeList.getLength();
        // Only direct element children of the root whose local name is BusinessEntity, in any
        // letter case, are parsed. Text nodes, comments and other elements at root level are
        // skipped.
        for (int i = 0; i < noOfNodeList; i++) {
            node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {

                if ("BusinessEntity".equalsIgnoreCase(node.getLocalName())) {

                    parseBEMeta(node);
                }
            }

        }
    }

    /**
     * name and description are required. attachments, onConflict and save are optional and default
     * to false, SERVER_WINS and true.
     */
    private void parseBEMeta(Node nodeBE) {
        String beName = nodeBE.getAttributes().getNamedItem("name").getNodeValue();
        String beDesc = nodeBE.getAttributes().getNamedItem("description").getNodeValue();
        Node attachmentNode = nodeBE.getAttributes().getNamedItem("attachments");
        String attachments = "false";

        if (attachmentNode != null) {
            attachments = nodeBE.getAttributes().getNamedItem("attachments").getNodeValue();
        }

        Node onConflictNode = nodeBE.getAttributes().getNamedItem("onConflict");
        String onConflict = "SERVER_WINS";

        if (onConflictNode != null) {
            onConflict = nodeBE.getAttributes().getNamedItem("onConflict").getNodeValue();
        }
        
        Node saveBENode = nodeBE.getAttributes().getNamedItem("save");
        boolean saveBE = true;
        if(saveBENode != null) {
           String saveBEAttr = nodeBE.getAttributes().getNamedItem("save").getNodeValue();
           // Any save value other than "false" in some letter case, for example "no", keeps the
           // entity saved.
           saveBE = !"false".equalsIgnoreCase(saveBEAttr);
        } 
        
        BusinessEntityMeta businessEntityMeta = new BusinessEntityMeta();
        businessEntityMeta.setAppName(this.appName);
        businessEntityMeta.setBeName(beName);
        businessEntityMeta.setDescription(beDesc);
        // attachments is compared case-sensitively, so only "true" turns it on and "TRUE" leaves
        // it off.
        boolean attachmentsRequired = "true".equals(attachments) ? true : false;
        businessEntityMeta.setAttachments(attachmentsRequired);
        businessEntityMeta.setConflictRule(onConflict);
        businessEntityMeta.setSAVE_BE(saveBE);
        // The entity, with its SAVE_BE flag already set, is listed before its children are parsed,
        // because parseStructureMeta reads that flag.
        this.businessEntityMetas.addElement(businessEntityMeta);

        NodeList nodeList = null;
        nodeList = nodeBE.getChildNodes();

        int noOfNodeList = nodeList.getLength();

        for (int i = 0; i < noOfNodeList; i++) {

            Node nodeStructure = nodeList.item(i);

            if (nodeStructure.getNodeType() == Node.ELEMENT_NODE) {

                String nodeName = nodeStructure.getLocalName();

                // header and item children both become structures and differ only in the header
                // flag. Index children become explicit indexes, and other elements are ignored.
                if ("header".equalsIgnoreCase(nodeName)) {
                    parseStructureMeta(nodeStructure, businessEntityMeta,true);
                } else if ("item".equalsIgnoreCase(nodeName)) {
                    parseStructureMeta(nodeStructure, businessEntityMeta,false);
                } else if ("Index".equalsIgnoreCase(nodeName)) {
                    parseIndexMeta(nodeStructure);
                }
            }
        }

    }

    private void parseStructureMeta(Node nodeStructure, BusinessEntityMeta businessEntity, boolean isHeader) {


        String structureName = nodeStructure.getAttributes().getNamedItem("name").getNodeValue();

        // Structures whose name ends in "_attachment", in any case, are skipped whole, for example
        // "Order_Attachment". No structure, field or GID index records are made for them.
        if (structureName != null && (structureName.toLowerCase().endsWith("_attachment"))) {
            return;
        }

        // description and className are required attributes here.
        String structureDesc = nodeStructure.getAttributes().getNamedItem("description").getNodeValue();
        String className = nodeStructure.getAttributes().getNamedItem("className").getNodeValue();

        StructureMeta structure = new StructureMeta();
        structure.setAppName(this.appName);
        structure.setBeName(businessEntity.getBeName());
        structure.setStructName(structureName);
        structure.setDecription(structureDesc);
        structure.setClassName(className);
        structure.setIsHeader(isHeader);
        this.structureMetas.addElement(structure);

        // gidVector must be reset before parseFieldMeta appends to it, or GID names from the
        // previous structure would carry into this one's index.
        gidVector = new Vector<String>();
        parseFieldMeta(nodeStructure, structure);
        // For an unsaved entity the structure and its fields are still recorded, but no GID index
        // is made.
        if(!businessEntity.getSAVE_BE()) {
            return;
        }
        int noOfGids = gidVector.size();
        String[] gids = new String[noOfGids];
        for (int i = 0; i < noOfGids; i++) {
            gids[i] = gidVector.elementAt(i);
        }

        // For example, structure CUSTOMER with GID fields ID then CODE yields index
        // CUSTOMER_GID_INDEX on {ID, CODE}. With no GID fields, no index is added.
        if (noOfGids > 0) {
            IndexMeta indexMeta = new IndexMeta();
            indexMeta.setIndexName(structureName + "_GID_INDEX");
            indexMeta.setStructureName(structureName);
            indexMeta.setFieldName(gids);
            this.indexMetas.addElement(indexMeta);
        }

    }

    private void parseFieldMeta(Node nodeStructure, StructureMeta item) {
        NodeList lstNodes = nodeStructure.getChildNodes();
        Node objNode = null;
        int noOfNodeList = lstNodes.getLength();

        for (int i = 0; i < noOfNodeList; i++) {

            objNode = lstNodes.item(i);
            // Non-element children such as whitespace text have no local name, so they fail this
            // match and are skipped.
            if ("Field".equalsIgnoreCase(objNode.getLocalName())) {

                NamedNodeMap objAttributes = objNode.getAttributes();
                // name, description and sqlType are required. isGid and mandatory may be absent
                // and then stay null.
                String name = objAttributes.getNamedItem("name").getNodeValue();
                String description = objAttributes.getNamedItem("description").getNodeValue();
                String fieldType = objAttributes.getNamedItem("sqlType").getNodeValue();
                String gidField = null;
                String mandatoryField = null;
                boolean isGid = false;
                boolean mandatory = false;

                if(objAttributes.getNamedItem("isGid") != null) {
                    gidField = objAttributes.getNamedItem("isGid").getNodeValue();
                }
                if(objAttributes.getNamedItem("mandatory") != null) {
                    mandatoryField = objAttributes.getNamedItem("mandatory").getNodeValue();
                }

                // A type that DataTypes accepts is upper-cased, and any other type is replaced by
                // TEXT, so an unknown sqlType still yields a column.
                if (DataTypes.checkDataType(fieldType)) {
                    fieldType = fieldType.toUpperCase();
                } else {
                    fieldType = "TEXT";
                }

                // equalsIgnoreCase treats null as not matching, so an absent attribute makes the
                // flag false.
                isGid = "true".equalsIgnoreCase(gidField);
                mandatory = "true".equalsIgnoreCase(mandatoryField);

                FieldMeta fieldMeta = new FieldMeta();
                fieldMeta.setAppName(this.appName);
                fieldMeta.setBeName(item.getBeName());
                fieldMeta.setStructName(item.getStructName());
                fieldMeta.setFieldName(name);
                fieldMeta.setDescription(description);
                fieldMeta.setSqlType(fieldType);
                fieldMeta.setIsGid(isGid);
                // mandatory is stored as the text "true" or "false".
                fieldMeta.setMandatory(String.valueOf(mandatory));
                this.fieldMetas.addElement(fieldMeta);

                // GID names are appended in document order, which sets the column order of the
                // structure's GID index.
                if (isGid) {
                    gidVector.addElement(name);
                }
            }
        }
    }

    /**
     * name, structureName and description attributes are required. Column names come from the name
     * attribute of each Field child, in document order.
     */
    private void parseIndexMeta(Node node) {

        IndexMeta indexMeta = new IndexMeta();

        String indexName = node.getAttributes().getNamedItem("name").getNodeValue();
        String structureName = node.getAttributes().getNamedItem("structureName").getNodeValue();
        String description = node.getAttributes().getNamedItem("description").getNodeValue();

        indexMeta.setIndexName(indexName);
        indexMeta.setStructureName(structureName);
        indexMeta.setDescription(description);

        NodeList listNodes = node.getChildNodes();
        Node objNode = null;
        int noOfNodeList = listNodes.getLength();
        Vector<String> fieldNameVector = new Vector<String>();

        for (int i = 0; i < noOfNodeList; i++) {
            objNode = listNodes.item(i);
            if ("Field".equalsIgnoreCase(objNode.getLocalName())) {
                fieldNameVector.addElement(parseIndexField(objNode));
            }
        }

        int noOfFields = fieldNameVector.size();

        // An Index element with no Field children is dropped without error.
        if (noOfFields == 0) {
            return;
        }

        String[] fieldNames = new String[noOfFields];

        for (int i = 0; i < noOfFields; i++) {
            fieldNames[i] = fieldNameVector.elementAt(i);
        }

        indexMeta.setFieldName(fieldNames);

        this.indexMetas.addElement(indexMeta);
    }

    private String parseIndexField(Node node) {
        return node.getAttributes().getNamedItem("name").getNodeValue();
    }
    
     /**
      * name, description and version are all required here, unlike the XML path where version is
      * optional. getString throws when one is missing.
      */
     private void parseJson(JSONObject jsonObject) throws Exception {

      
        this.appName = jsonObject.getString("name");
        String applicationDescription = jsonObject.getString("description");
        String applicationVersion = jsonObject.getString("version");

        this.applicationMeta = new ApplicationMeta();
        this.applicationMeta.setName(appName);
        this.applicationMeta.setDescription(applicationDescription);
        this.applicationMeta.setVersion(applicationVersion);
        this.applicationMeta.setFrameworkVersion(FrameworkVersion.getFrameworkVersion());
        this.applicationMeta.setInstallationDate(String.valueOf(new Date().getTime()));
        
        // Keys are handled in the order keys() yields, which org.json does not tie to the text
        // order. The three already read are skipped, and Index must be an array of index objects.
        // Every other key is taken as a business entity name whose value must be an object, for
        // example {"Customer": {...}}.
        Iterator<String> keys = jsonObject.keys();
		
		while(keys.hasNext()){
            
            String key = keys.next();
            
            switch (key) {
                case "name":
					break;
				case "description":
					break;
				case "version":
					break;
                case "Index":
                    parseIndexMetaJson(jsonObject.getJSONArray(key));
                    break;
                default:
                    parseBEJson(key, jsonObject.getJSONObject(key));
                    break;
            } 
            
        }
     }
     
     private void parseBEJson(String beName, JSONObject beJsonObject) throws Exception {
         
         BusinessEntityMeta businessEntityMeta = new BusinessEntityMeta();
         businessEntityMeta.setAppName(this.appName);
         businessEntityMeta.setBeName(beName);
         businessEntityMeta.setAttachments(false);
         businessEntityMeta.setConflictRule("SERVER_WINS");
         // Defaults, save included, are set before the loop because structures are parsed inside
         // it and read SAVE_BE, and a structure key may come before the save key.
         businessEntityMeta.setSAVE_BE(beJsonObject.optBoolean("save", true));
        
         Iterator<String> keys = beJsonObject.keys();
         
         while(keys.hasNext()){
             String key = keys.next();
             switch (key){
                 case "description":
                     businessEntityMeta.setDescription(beJsonObject.getString(key));
                     break;
                case "attachments":
                     businessEntityMeta.setAttachments(beJsonObject.getBoolean(key));
                     break;
                 case "onConflict":
                     businessEntityMeta.setConflictRule(beJsonObject.getString(key));
                     break;
                 case "save":
                    businessEntityMeta.setSAVE_BE(beJsonObject.getBoolean(key));
                    break; 
                 // Any key not named above is a structure, so its value must be a JSON object or
                 // getJSONObject throws.
                 default:
                     parseStructureMetaJson(key, beJsonObject.getJSONObject(key), businessEntityMeta);
             }
         }
         
         // Unlike the XML path, the entity is listed only after all its structures are parsed.
         this.businessEntityMetas.addElement(businessEntityMeta);
     }
     
     private void parseStructureMetaJson(String structureName, JSONObject structureJsonObject, BusinessEntityMeta businessEntityMeta) throws Exception {
         
         // optBoolean gives false when attachment is absent, so only an explicit true skips the
         // structure and its fields.
         if (structureJsonObject.optBoolean("attachment") == true) {
            return;
         }
         
         StructureMeta structure = new StructureMeta();
         structure.setAppName(this.appName);
         structure.setBeName(businessEntityMeta.getBeName());
         structure.setStructName(structureName);
         // An absent header key likewise makes the structure an item.
         structure.setIsHeader(structureJsonObject.optBoolean("header"));
         
         Iterator<String> keys = structureJsonObject.keys();
         
         while(keys.hasNext()){
             String key = keys.next();
             
             switch (key){
                 case "header":
                     break;
                 case "attachment":
                     break;
                 case "description":
                     structure.setDecription(structureJsonObject.getString(key));
                     break;
                 case "className":
                     structure.setClassName(structureJsonObject.getString(key));
                     break;
                 // Any other key is read as an array of field objects, and gidVector is reset for
                 // each such key. If a structure has several arrays, only the GID names from the
                 // last one reached feed the index.
                 default:
                     gidVector = new Vector<String>();
                     parseFieldMetaJson(structureJsonObject.getJSONArray(key), structure);
                     break;
             }
         }
         
         // The structure is listed after its fields. For an unsaved entity, no GID index follows.
         this.structureMetas.addElement(structure);
         if (businessEntityMeta.getSAVE_BE() == false) {
             return;   
         }
         
        int noOfGids = gidVector.size();
        String[] gids = new String[noOfGids];
        for (int i = 0; i < noOfGids; i++) {
            gids[i] = gidVector.elementAt(i);
        }

        // Named and built the same way as in parseStructureMeta, for example CUSTOMER_GID_INDEX.
        if (noOfGids > 0) {
            IndexMeta indexMeta = new IndexMeta();
            indexMeta.setIndexName(structureName + "_GID_INDEX");
            indexMeta.setStructureName(structureName);
            indexMeta.setFieldName(gids);
            this.indexMetas.addElement(indexMeta);
        }
     }
     
    /**
     * Each element needs name, tableName and Fields, and description defaults to an empty string.
     * Unlike the XML path, an empty Fields array still produces an index, with no columns.
     */
    private void parseIndexMetaJson(JSONArray indexJsonArray) throws Exception {
        
        for(int i = 0; i < indexJsonArray.length(); i++){
            
            JSONObject indexJsonObject = indexJsonArray.getJSONObject(i);
            
            IndexMeta indexMeta = new IndexMeta();
            indexMeta.setIndexName(indexJsonObject.getString("name"));
            indexMeta.setStructureName(indexJsonObject.getString("tableName"));
            indexMeta.setDescription(indexJsonObject.optString("description"));
                
            JSONArray fieldsArray = indexJsonObject.getJSONArray("Fields");

            String[] fieldNames = new String[fieldsArray.length()];

            for(int j = 0 ; j < fieldsArray.length(); j++){
                fieldNames[j] = fieldsArray.getString(j);
            }

            indexMeta.setFieldName(fieldNames);

            this.indexMetas.addElement(indexMeta);
        }
    }
    
    
    /**
     * name and sqlType are required. sqlType is stored as given, without the DataTypes check and
     * upper-casing used on the XML path. description defaults to empty, and isGid and mandatory
     * default to false.
     */
    private void parseFieldMetaJson(JSONArray fieldJsonArray, StructureMeta structure) throws Exception {
        
        for(int i = 0; i < fieldJsonArray.length(); i++){
            
            JSONObject fieldJsonObject = fieldJsonArray.getJSONObject(i);
            
            FieldMeta fieldMeta = new FieldMeta();
            fieldMeta.setAppName(appName);
            fieldMeta.setBeName(structure.getBeName());
            fieldMeta.setStructName(structure.getStructName());
            fieldMeta.setFieldName(fieldJsonObject.getString("name"));
            fieldMeta.setDescription(fieldJsonObject.optString("description"));
            fieldMeta.setSqlType(fieldJsonObject.getString("sqlType"));
            fieldMeta.setIsGid(fieldJsonObject.optBoolean("isGid"));
            fieldMeta.setMandatory(String.valueOf(fieldJsonObject.optBoolean("mandatory")));
            this.fieldMetas.addElement(fieldMeta);
            
            // The GID flag is read back from the record just built, and its name is appended to
            // gidVector, which the caller reset for this array.
            if(fieldMeta.isGid() == true){
                gidVector.addElement(fieldMeta.getFieldName());
            }
        }
    }


}
