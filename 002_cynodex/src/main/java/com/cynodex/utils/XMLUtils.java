package com.cynodex.utils;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLUtils {

	/**
	 * @return the document as XML text, with the XML declaration
	 */
	public static String documentToString(Document document) throws TransformerException {
		return transform(document, false);
	}

	/**
	 * @return the document as XML text without the XML declaration, to be
	 *         embedded in another document
	 */
	public static String documentToFragmentString(Document document) throws TransformerException {
		return transform(document, true);
	}

	private static String transform(Document document, boolean omitXmlDeclaration) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
