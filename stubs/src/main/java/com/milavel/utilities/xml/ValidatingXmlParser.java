/*
 * Stand-in for the outside library class com.milavel.utilities.xml.ValidatingXmlParser, written
 * from its callers: a SAX parse of a document into a content handler. With a document type
 * declaration (DocTypeHelper.convert) the document is validated against that DTD, read from the
 * class path under dtd/; with null it is parsed without validation. External entities are not
 * fetched.
 */
package com.milavel.utilities.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ValidatingXmlParser {

    private final InputStream in;
    private final String docType;
    private ContentHandler handler = new DefaultHandler();

    public ValidatingXmlParser(InputStream in, String docType) {
        this.in = in;
        this.docType = docType;
    }

    public ValidatingXmlParser(String xml, String docType) {
        this(new ByteArrayInputStream(xml.getBytes()), docType);
    }

    public void setContentHandler(ContentHandler handler) {
        this.handler = handler;
    }

    public void parseXml() throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(docType != null);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.setEntityResolver((publicId, systemId) -> {
            String name = systemId.substring(systemId.lastIndexOf('/') + 1);
            InputStream dtd = ValidatingXmlParser.class.getClassLoader().getResourceAsStream("dtd/" + name);
            return new InputSource(dtd != null ? dtd : new ByteArrayInputStream(new byte[0]));
        });
        reader.setErrorHandler(new DefaultHandler() {
            public void error(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        InputStream document = in;
        if (docType != null) {
            document = new SequenceInputStream(new ByteArrayInputStream(docType.getBytes()), in);
        }
        reader.parse(new InputSource(document));
    }
}
