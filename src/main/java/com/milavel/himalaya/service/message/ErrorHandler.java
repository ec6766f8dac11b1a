/*
 * SAX handler that, for each element whose qualified name is error, copies its class, message and
 * timestamp attributes into public fields, so a later error element overwrites values from an
 * earlier one.
 */
package com.milavel.himalaya.service.message;

import com.milavel.utilities.xml.XmlHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ErrorHandler extends XmlHandler {
	public void startElement(String theUri, String theLocalName, String theQualifiedName, Attributes theAttributes) throws SAXException {
		if (theQualifiedName.equals("error")) {
			className = theAttributes.getValue("class");
			message = theAttributes.getValue("message");
			timestamp = theAttributes.getValue("timestamp");
		}
	}
	/**
	 * All three fields stay null until an error element arrives; an attribute missing from that
	 * element sets its field to null, since SAX getValue returns null for absent names.
	 */
	public String className = null;
	public String message = null;
	public String timestamp = null;
}
