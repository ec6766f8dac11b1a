package com.milavel.himalaya.service.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Encodes and decodes Himalaya messages into xml.
 *
 */
public class MessageXmlCodec extends DefaultHandler {

	/**
	 * Decodes an <code>InputStream</code> into a message and returns the
	 * decoded message.
	 *
	 * @param in
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public Message decode(InputStream in) throws IOException, SAXException, ParserConfigurationException {

		// Properties and the property parse state are reset on each decode, but message is not.
		properties = new HashMap();
		isProperty = false;
		currentPropertyValue = new StringBuffer();

		SAXParserFactory spf = SAXParserFactory.newInstance();
		// do not resolve external entities
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser sp = spf.newSAXParser();

		sp.parse(new InputSource(in), this);

		if (properties != null && properties.size() > 0) {
			// The collected property map is re-encoded to a string and replaces anything the
			// message held before.
			message.setProperties(new PropertySetHandler().encode(properties));	
		}

		return message;
	}

	/**
	 * Decodes a <code>String</code> into a message and returns the
	 * decoded message.
	 *
	 * @param xml
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public Message decode(String xml) throws IOException, SAXException, ParserConfigurationException {

		// UTF-8, which the parser reads when the XML declares no other encoding.
		InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		return decode(in);
	}

	/**
	 * Encodes a message and writes it to an <code>OutputStream</code>.
	 *
	 * @param m
	 * @param out
	 * @throws Exception
	 */
	public void encode(Message m, OutputStream out) throws Exception {

		out.write("<Message".getBytes());

		if (m.getDocumentId() != null) {
			out.write(new StringBuffer().append(" documentId=\"").append(escapeAttribute(m.getDocumentId())).append("\"").toString().getBytes());
		}

		// eventId is written on every message because decode parses it with Integer.parseInt and
		// fails when it is missing.
		out.write(new StringBuffer().append(" eventId=\"").append(m.getEventId()).append("\"").toString().getBytes());

		if (m.getReceiverId() != null) {
			out.write(new StringBuffer().append(" receiverId=\"").append(escapeAttribute(m.getReceiverId())).append("\"").toString().getBytes());
		}

		if (m.getSenderId() != null) {
			out.write(new StringBuffer().append(" senderId=\"").append(escapeAttribute(m.getSenderId())).append("\"").toString().getBytes());
		}

		if (m.getWorkflowId() != null) {
			out.write(new StringBuffer().append(" workflowId=\"").append(escapeAttribute(m.getWorkflowId())).append("\"").toString().getBytes());
		}

		String properties = m.getProperties();

		// A null property string throws NullPointerException here; an empty string gives a
		// self-closing element.
		if(!properties.equals("")) {
			out.write(">".getBytes());
			out.write(properties.getBytes());
			out.write("</Message>".getBytes());
		} else {
			out.write("/>".getBytes());
		}
	}

	/**
	 * Encodes a message and returns the encoded message.
	 *
	 * @param m
	 * @return String representing the encoded message.
	 * @throws Exception
	 */
	public String encode(Message m) throws Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		this.encode(m, out);
		out.flush();

		return out.toString();
	}

	/**
	 * Executed upon SAX parsing a xml start element
	 *
     * @param uri
     * @param name
     * @param qName
     * @param atts
     * @throws SAXException
	 *
	 * @see javax.xml.parsers.SAXParser
	 */
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {

		try {

			if (qName.equals("Message")) {

				String documentId = atts.getValue("documentId");
				String senderId = atts.getValue("senderId");
				// A missing or non-numeric eventId throws, and the failure is wrapped as a
				// SAXException.
				int eventId = Integer.parseInt(atts.getValue("eventId"));
				String workflowId = atts.getValue("workflowId");
				String receiverId = atts.getValue("receiverId");

				message = new Message();
				message.setDocumentId(documentId);
				message.setEvent(eventId);
				message.setSenderId(senderId);
				message.setReceiverId(receiverId);
				message.setWorkflowId(workflowId);

			} else if (qName.equals("property") && !isProperty) {

				isProperty = true;

				currPropName = atts.getValue("name");

			} else if (isProperty) {

				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					writeBeginElement(qName, atts, os);
					currentPropertyValue.append(os.toString());
				} catch (IOException x) {
					throw new SAXException(x);
				}
			}

		} catch (Exception x) {
			throw new SAXException(x);
		}
	}

	/*====================================================================================
	CHARACTERS
	=================================================================================== */

	/**
	 * Executed upon SAX parsing xml characters within an element
	 *
	 * @param ch
     * @param start
     * @param length
     * @throws SAXException
	 *
	 * @see javax.xml.parsers.SAXParser
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {

		try {

			if (isProperty) {

				currentPropertyValue.append(ch, start, length);
			}
		} catch (Exception x) {

			throw new SAXException(x);
		}
	}

	/*====================================================================================
	END ELEMENT
	=================================================================================== */

	/**
	 * Executed upon SAX parsing the xml end of an element
	 *
     * @param uri
     * @param localName
     * @param qName
     * @throws SAXException
	 *
	 * @see javax.xml.parsers.SAXParser
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (isProperty && !qName.equals("property")) {
			// End tags of nested elements are written back so the captured value stays
			// well-formed.
			currentPropertyValue.append("</" + qName + ">");
		} else if (isProperty) {

			// The map stores the raw buffer, without the wrapping property tag. A property with no
			// name is stored under a null key.
			properties.put(currPropName, currentPropertyValue.toString());
			currentPropertyValue = new StringBuffer();
			isProperty = false;
		}
	}

	private void writeBeginElement(String qName, Attributes atts, OutputStream out) throws java.io.IOException {

		out.write("<".getBytes());
		out.write(qName.getBytes());
		// Attributes without a qualified name are skipped.
		for (int i = 0; (atts != null) && (i < atts.getLength()); i++) {
			if (null != atts.getQName(i)) {
				out.write(" ".getBytes());
				out.write(atts.getQName(i).getBytes());
				out.write("=\"".getBytes());
				// Escaped again because the parser has already decoded the entities in attribute
				// values.
				out.write(escapeAttribute(atts.getValue(i)).getBytes());
				out.write("\"".getBytes());
			}
		}

		out.write(">".getBytes());
	}

	static String escapeAttribute(String value) {

		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected String encodeEntities(String xml) {

		// Ampersands are not escaped, so these two methods do not undo each other for text holding
		// &amp; or other entities.
		xml = xml.replaceAll("<", "&lt;");
		xml = xml.replaceAll("\"", "&quot;");
		xml = xml.replaceAll(">", "&gt;");

		return xml;
	}

	protected String decodeEntities(String xml) {

		xml = xml.replaceAll("&lt;", "<");
		xml = xml.replaceAll("&quot;", "\"");
		xml = xml.replaceAll("&gt;", ">");

		return xml;
	}

	private HashMap properties = null;
	private boolean isProperty = false;
	private Message message = null;
	private String currPropName = null;
	private StringBuffer currentPropertyValue = new StringBuffer();
}
