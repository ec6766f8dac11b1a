/*
 * Checks a MessageResult reply during SAX parsing: startElement records the documentId, eventId
 * and result attributes of a MessageResult element, and endElement, which the parser calls later
 * for the same element, rejects it with an exception unless the recorded result is exactly
 * "received".
 */
package com.milavel.himalaya.service.message;

import com.milavel.exception.SAXException;
import com.milavel.utilities.xml.XmlHandler;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * Parses a <code>MessageResult</code> element and fails unless its result is "received".
 *
 */
public class MessageResultHandler extends XmlHandler {

	public void startElement(String uri, String loc, String raw, Attributes atts) throws SAXException {

		try {
			if (raw.equals("MessageResult")) {
				this.documentId = atts.getValue("documentId");
				this.eventId = atts.getValue("eventId");
				this.result = atts.getValue("result");
			}
		} catch (Exception x) {
			throw new SAXException(x);
		}
	}

	public void endElement(String uri, String loc, String raw) throws org.xml.sax.SAXException {

		try {
			if (raw.equals("MessageResult")) {
				// A missing result attribute leaves result null, which also fails this check;
				// other elements are ignored by both methods.
				if (!"received".equals(this.result)) {
					throw new SAXException(
						new StringBuffer()
							.append("result=").append(this.result)
							.append(" eventId=").append(this.eventId)
							.append(" documentId=").append(this.documentId)
							.toString());
				}
			}
		} catch (Exception x) {
			throw new SAXException(x);
		}
	}

	private String documentId = null;
	private String eventId = null;
	private String result = null;
	private List sent = null;
}
