package com.milavel.himalaya.service.message;

import com.milavel.exception.SAXException;
import com.milavel.utilities.xml.XmlHandler;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A SAX Handler for reading messages from an XML stream.  Adds them to a given
 * MessageBroker and sends a response based on the eventId of each message.
 *
 */
public class AddMessageHandler extends XmlHandler {

    /**
     * Once this many messages have arrived, the valid ones are stored and receipts for all of them
     * are written. A smaller input, such as 9 messages, is handled only in endDocument.
     */
    private int batchSize = 1000; // the batch size is how many messages this handler will receive at once
                                  //  and cache before sending a receipt to the client.
    private MessageBroker messageBroker = null;
    /**
     * Keys are event ids boxed as Integer; only the keys are read. Messages whose event is absent
     * get a receipt but are never stored.
     */
    private HashMap validEvents = null;
    private OutputStream out = null;

    /**
     * Every message in the current batch, valid or not, in arrival order, so each one gets a
     * receipt.
     */
    private List allIncomingMessages = new ArrayList();
    /**
     * The subset passed to the broker. It is cleared together with allIncomingMessages so the two
     * batches stay in step.
     */
    private List validIncomingMessages = new ArrayList();

    /**
     * Properties of the message being parsed. They are encoded into the message at its end tag and
     * then cleared.
     */
    private HashMap properties = new HashMap();
    /**
     * True between a property start tag and its end tag. Nested elements inside are copied as
     * markup into the value.
     */
    private boolean isProperty = false;

    private Message message = null;
    private String currPropName = null;
    private StringBuffer currentPropertyValue = new StringBuffer();


    public AddMessageHandler( MessageBroker messageBroker, HashMap validEvents, OutputStream out ) {
        this.messageBroker = messageBroker;
        this.validEvents = validEvents;
        this.out = out;
    }


    /*
     * Writes out the beginning of the response XML for the receipts of messages sent to
     * the himalaya service.
     * @see com.milavel.utilities.xml.XmlHandler#startDocument()
     */
    public void startDocument() throws SAXException {
        try {
            // The opening tag is written before any receipt. endDocument writes the closing tag,
            // so the output is one well-formed result set.
            out.write( "<MessageResultSet>".getBytes() );
        } catch ( Exception e ) {
            throw new SAXException(e);
        }
    }


    /* 
     * Checks for Message element and makes sure that the message is valid any time it
     * finds one.  Also checks for properties contained inside of the message and includes
     * those within the Message object's properties.
     * @see com.milavel.utilities.xml.XmlHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        try {
            if( qName.equals( "Message" ) ) {
    
                String documentId = atts.getValue( "documentId" );
                String senderId = atts.getValue( "senderId" );
                // If eventId is missing or not numeric, parseInt throws, and the error reaches the
                // parser as a SAXException.
                int eventId = Integer.parseInt( atts.getValue( "eventId" ) );
                String workflowId = atts.getValue( "workflowId" );
                String receiverId = atts.getValue( "receiverId" );
    
                message = new Message();
                message.setDocumentId( documentId );
                message.setEvent( eventId );
                message.setSenderId( senderId );
                message.setReceiverId( receiverId );
    
                // workflowId is optional, but when present it must be 36 characters and begin with
                // three digits. Otherwise the whole parse fails.
                if( null != workflowId ) {
                    if (workflowId.length() != 36) {
                        throw new IllegalArgumentException("Invalid workflowId length: " + workflowId.length());
                    }
                    if ( !Character.isDigit( workflowId.charAt( 0 ) ) ||
                         !Character.isDigit( workflowId.charAt( 1 ) ) ||
                         !Character.isDigit( workflowId.charAt( 2 ) ) ){
                         
                        throw new IllegalArgumentException( "Invalid workflowId prefix: " + workflowId.substring( 0, 3 ) );
                    }
                    message.setWorkflowId( workflowId );
                }
    
            } else if( qName.equals( "property" ) && ! isProperty) {
                isProperty = true;
                currPropName = atts.getValue("name");
            } else if( isProperty ) {
                currentPropertyValue.append( writeBeginElement( qName, atts ) );
            }
        } catch ( Exception e ) {
            throw new SAXException(e);
        }
    }


    /*
     * Part of a property if inside a property element.  
     * @see com.milavel.utilities.xml.XmlHandler#characters(char[], int, int)
     */
    public void characters( char[] ch, int start, int length ) throws SAXException {
        try {
            if( isProperty ){
                // Text can arrive in several chunks, so it is appended rather than assigned.
                currentPropertyValue.append(ch, start, length);
            }
        } catch ( Exception e ) {
            throw new SAXException(e);
        }
    }


    /*
     * Adds the current message to the cache when receiving the end element event.
     * If the cache reaches the batch size then the service will save the cache
     * and send a response to the client.
     * @see com.milavel.utilities.xml.XmlHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            if( qName.equals( "Message" ) ) {
                // Each message is encoded only with the properties seen since the previous message
                // ended.
                if( properties != null && properties.size() > 0 ){
                    message.setProperties(new PropertySetHandler().encode(properties));
                    properties.clear();
                }
                allIncomingMessages.add( message );

                if (validEvents.containsKey( new Integer ( message.getEventId() ) ) )
                    validIncomingMessages.add( message );

                // Cleared so property events after this point cannot attach to a message that has
                // already been queued.
                message = null;

                // check to see if incoming message list size has reached the batchSize
                if( allIncomingMessages.size() == batchSize ) {
                    // Stored before any receipt is written, so a storage failure aborts the parse
                    // without acknowledging the batch.
                    messageBroker.privateAdd( validIncomingMessages );

                    // If we got a success, update the out MessageResultSet
                    for( Iterator i = allIncomingMessages.iterator(); i.hasNext(); ) {
                        Message messageTemp = (Message) i.next();
                        String result = "received";
                        // The event is checked again here so the receipt matches the earlier
                        // choice to store or skip the message.
                        if ( !validEvents.containsKey( new Integer ( messageTemp.getEventId() ) ) )
                            result = "invalid event id";

                        MessageResult messageResult =
                                new MessageResult(
                                    messageTemp.getDocumentId(),
                                    new Integer( messageTemp.getEventId() ),
                                    messageTemp.getSenderId(),
                                    result );

                        out.write( messageResult.toString().getBytes() );
                    }
                allIncomingMessages.clear();
                validIncomingMessages.clear();
                }
            }

            // An end tag nested inside a property closes its copied markup so the property value
            // stays well formed.
            if( isProperty && !qName.equals("property") ) {
                currentPropertyValue.append("</").append(qName).append(">");

            } else if( isProperty ) {
                // A property name that repeats within one message overwrites the earlier value.
                properties.put( currPropName, currentPropertyValue.toString() );
                currentPropertyValue = new StringBuffer();
                isProperty = false;
            }
        } catch ( Exception e ) {
            throw new SAXException(e);
        }
    }


    /*
     * Sends out closing MessageResultSet tag
     * @see com.milavel.utilities.xml.XmlHandler#endDocument()
     */
    public void endDocument() throws SAXException {
        try {
            // check to see if anything remains unsent
            if( allIncomingMessages.size() > 0 ) {
                messageBroker.privateAdd( validIncomingMessages );
    
                // If we got a success, update the out MessageResultSet
                for( Iterator i = allIncomingMessages.iterator(); i.hasNext(); ) {
                    Message messageTemp = (Message) i.next();
                    String result = "received";
                    if ( !validEvents.containsKey( new Integer ( messageTemp.getEventId() ) ) )
                        result = "invalid event id";
    
                    MessageResult messageResult =
                            new MessageResult(
                                messageTemp.getDocumentId(),
                                new Integer( messageTemp.getEventId() ),
                                messageTemp.getSenderId(),
                                result );
    
                    out.write( messageResult.toString().getBytes() );
                }
    
                allIncomingMessages.clear();
                validIncomingMessages.clear();
            }
    
            // The closing tag is written even when no messages arrived, giving an empty result
            // set.
            out.write( "</MessageResultSet>".getBytes() );
        } catch ( Exception e ) {
            throw new SAXException(e);
        }
    }


    /**
     * Rebuilds a start tag from parsed attributes, their values escaped again. Attributes with a
     * null qualified name are skipped.
     */
    private String writeBeginElement( String qName, Attributes atts ) {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "<" ).append( qName );
        for( int i=0; atts != null && i <  atts.getLength(); i++ ){
            if ( null != atts.getQName(i) ) {
                buffer.append(" ")
                      .append( atts.getQName(i) )
                      .append( "=\"" )
                      .append( MessageXmlCodec.escapeAttribute( atts.getValue(i) ) )
                      .append( "\"" );
            }
        }
        buffer.append( ">" );
        return buffer.toString();
    }


    /**
     * Only <, > and " are replaced.
     */
    protected String encodeEntities( String xml ) {
        xml=xml.replaceAll("<", "&lt;");
        xml=xml.replaceAll("\"","&quot;");
        xml=xml.replaceAll(">", "&gt;");
        return xml;
    }

    /**
     * Reverses encodeEntities in the same order of replacements.
     */
    protected String decodeEntities( String xml ) {
        xml=xml.replaceAll("&lt;", "<");
        xml=xml.replaceAll("&quot;","\"");
        xml=xml.replaceAll("&gt;", ">");
        return xml;
    }

}
