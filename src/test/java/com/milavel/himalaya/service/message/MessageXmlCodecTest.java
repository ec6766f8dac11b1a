package com.milavel.himalaya.service.message;

import com.milavel.himalaya.service.message.testhelper.SimStackTraceException;
import com.milavel.himalaya.service.message.testhelper.StringUtility;

import junit.framework.TestCase;

public class MessageXmlCodecTest extends TestCase
{

    /**
     * Instances of this class verifiy the code that
     * encodes a Message to xml.
     *
     * @param name - name of test
     */
    public MessageXmlCodecTest(String name)
    {
        super(name);
    }

    /**
     * Verifies that the decoder takes a well formed
     * message and returns its payload with the empty
     * elements expanded.
     *
     * Get the payload as a string and check to make
     * sure it is the message we started with, with
     * the empty tag expanded.
     *
     * @throws Exception
     */
    public void testDecodeMessagePayloadWithExpandedEmptyElements() throws Exception {

        //This is what we send
        String notExpected = new StringBuffer().
                append("<LoadInfo>")
                .append("<DocUuid att1=\"val1\">docUuid23333444455556666777788889</DocUuid>")
                .append("<HostingEnvironment>WESTLAW</HostingEnvironment>")
                .append("<LoadStatus>Y</LoadStatus>")
                .append("<LoadLocation att2=\"val2\"/>")
                .append("</LoadInfo>").toString();

        //This is what we expect to get back
        String expected = new StringBuffer().
                append("<LoadInfo>")
                .append("<DocUuid att1=\"val1\">docUuid23333444455556666777788889</DocUuid>")
                .append("<HostingEnvironment>WESTLAW</HostingEnvironment>")
                .append("<LoadStatus>Y</LoadStatus>")
                .append("<LoadLocation att2=\"val2\"></LoadLocation>")
                .append("</LoadInfo>").toString();

        // The payload goes in without entity encoding, so the decoder sees it as child elements of
        // the property rather than as text. The spaces before the closing property tag become part
        // of the value.
        String encoded = new StringBuffer()
            .append("<Message documentId=\"docUuid23333444455556666777788889\" eventId=\"31\" senderId=\"Workflow\">")
            .append("   <property.set>")
            .append("      <property name=\"payload\">")
            .append( notExpected )
            .append("      </property>")
            .append("   </property.set>")
            .append("</Message>").toString();

        MessageXmlCodec codec = new MessageXmlCodec();
        Message message = codec.decode( encoded );
        String actual = (String)message.getProperty( "payload" );

        // Trimming drops the trailing spaces the padding added. The only other allowed difference
        // is that <LoadLocation att2="val2"/> comes back as a start and end tag pair.
        assertEquals(expected.trim(), actual.trim());
    }

    /**
     * Test to see if it encodes properly
     * and we should expect to get back
     *
     * @throws Exception
     */
    public void testEncodeIntialWFMessage()
            throws Exception {

        MessageXmlCodec encoder = new MessageXmlCodec();
        Message message = new Message( "12345", 9, new MessageTrackingInformation( "me" ));

        // With no properties the element is self-closing. Attributes are expected in name order,
        // and a later test places receiverId between eventId and senderId.
        String expected = "<Message documentId=\"12345\" eventId=\"9\" senderId=\"me\"/>";
        String actual = encoder.encode( message );

        assertEquals( expected, actual );
    }

    /**
     * Tests the creation of a message from the constructor that takes the error
     * and encoding its xml version properly.
     *
     * Verifies that the appropriate error properties are set and the tag is
     * correctly matching.
     */
    public void testEncodeWithErrorData()
        throws Exception {

        MessageXmlCodec encoder = new MessageXmlCodec();
        
        SimStackTraceException exception = new SimStackTraceException( "error message" );
        exception.setSimStackTrace("stack");
        
        Message message = new Message( "docId",
                                        1,
                                        new MessageTrackingInformation( "TestService" ),
                                        "001aworkflowIdaworkflowIdaworkflowId",
                                        exception );

        String actual = encoder.encode( message );

        // Only the exception class name and its message appear, joined by " - ". The simulated
        // stack text "stack" is not part of the expected output.
        String expected = "<Message documentId=\"docId\" eventId=\"1\" senderId=\"TestService\" workflowId=\"001aworkflowIdaworkflowIdaworkflowId\"><property.set><property name=\"error\">com.milavel.himalaya.service.message.testhelper.SimStackTraceException - error message</property></property.set></Message>";

        // Any entity-escaped timestamp value is masked on both sides, so a time-dependent value
        // cannot fail the comparison. The expected string shown contains none, so this changes
        // nothing on that side.
        expected = expected.replaceAll("timestamp=&quot;[^&]*", "timestamp=&quot;REMOVED");
        actual = actual.replaceAll("timestamp=&quot;[^&]*", "timestamp=&quot;REMOVED");

        assertEquals( expected, actual );
    }

    /**
     * Verify that what gets passed in via construtor, comes
     * back out from the encode method.
     *
     * @throws Exception
     */
    public void testEncodeFull()
        throws Exception {

        MessageXmlCodec encoder = new MessageXmlCodec();
        
        SimStackTraceException exception = new SimStackTraceException( "error message" );
        exception.setSimStackTrace("stack");
        
        Message message = new Message( "docId",
                                        1,
                                        new MessageTrackingInformation( "TestService" ),
                                        "001aworkflowIdaworkflowIdaworkflowId", 
                                        exception );

        message.setProperty( "Payload", "This is our PAYLOAD!" );

        String actual = encoder.encode( message );

        // The expected order puts "Payload" before "error". This matches a case-sensitive sort,
        // where 'P' (0x50) comes before 'e' (0x65).
        String expected = "<Message documentId=\"docId\" eventId=\"1\" senderId=\"TestService\" workflowId=\"001aworkflowIdaworkflowIdaworkflowId\"><property.set><property name=\"Payload\">This is our PAYLOAD!</property><property name=\"error\">com.milavel.himalaya.service.message.testhelper.SimStackTraceException - error message</property></property.set></Message>";

        expected = expected.replaceAll("timestamp=&quot;[^&]*", "timestamp=&quot;REMOVED");
        actual = actual.replaceAll("timestamp=&quot;[^&]*", "timestamp=&quot;REMOVED");

        assertEquals( expected, actual );
    }

    /**
     * Verify what is parsed in comes out.
     *
     * @throws Exception 
     */
    public void testEncodeFullWithReceiverId()
        throws Exception {

        MessageXmlCodec encoder = new MessageXmlCodec();
        
        SimStackTraceException exception = new SimStackTraceException( "error message" );
        exception.setSimStackTrace("stack");
        
        // documentId and senderId are both "12345". The two-argument tracking constructor supplies
        // receiverId, which is written between eventId and senderId.
        String expected = "<Message documentId=\"12345\" eventId=\"0\" receiverId=\"Receiver\" senderId=\"12345\" workflowId=\"001aworkflowIdaworkflowIdaworkflowId\"><property.set><property name=\"error\">com.milavel.himalaya.service.message.testhelper.SimStackTraceException - error message</property></property.set></Message>";

        Message message = new Message( "12345",
                                        0,
                                        new MessageTrackingInformation( "12345", "Receiver" ),
                                        "001aworkflowIdaworkflowIdaworkflowId", 
                                        exception );

        String actual = encoder.encode( message );

        expected = expected.replaceAll("timestamp=&quot;[^&]*", "timestamp=&quot;REMOVED");
        actual = actual.replaceAll("timestamp=&quot;[^&]*", "timestamp=&quot;REMOVED");

        assertEquals( expected, actual );
    }

    /**
     * Tests the decoding of the XML.  This verifies that our 
     * decoding scheme matches our encoding scheme.
     *
     * @throws Exception
     */
    public void testDecodeMessage()
        throws Exception {

        MessageXmlCodec encoder = new MessageXmlCodec();
        
        // The error text is entity-encoded before it is placed in the XML, and decode must hand
        // back the plain text.
        String encoded = "<Message documentId=\"888\" eventId=\"1\" senderId=\"TestService\"><property.set><property name=\"error\">"
               + encoder.encodeEntities( "error message" ) + "</property></property.set></Message>";

        Message message = encoder.decode( encoded );

        assertEquals( 1, message.eventId );
        assertEquals( "888", message.getDocumentId() );
        assertEquals( "error message", message.getProperty( "error" ));
        assertEquals( "TestService", message.getSenderId() );
        // A Message element without a workflowId attribute decodes to a null workflow id, not an
        // empty string.
        assertTrue( null ==  message.getWorkflowId());

        //TEST EMPTY DATA SET
        encoded= "<Message documentId=\"888\" eventId=\"6\" senderId=\"TestService\"/>";
        // A self-closing Message with no property.set must still decode all of its attributes.
        message = encoder.decode( encoded );

        assertEquals( 6, message.eventId);
        assertEquals( "888", message.getDocumentId());
        assertEquals( "TestService", message.getSenderId());
        assertTrue( null == message.getWorkflowId());

        //TEST THE WORKFLOWID
        encoded= "<Message documentId=\"888\" eventId=\"6\" senderId=\"TestService\" workflowId=\"999\"/>";
        message = encoder.decode( encoded );

        assertEquals( 6, message.eventId);
        assertEquals( "888", message.getDocumentId());
        assertEquals( "999", message.getWorkflowId());
        assertEquals( "TestService", message.getSenderId());
        
        //TEST THE PAYLOAD
        encoded = new StringBuffer()
            .append( "<Message documentId=\"888\" eventId=\"6\" senderId=\"TestService\" workflowId=\"999\">")
            .append( "<property.set>" )
                .append( "<property name=\"Payload\">" )
                    .append( encoder.encodeEntities( "This is our PAYLOAD!" ))
                .append( "</property>" )
            .append( "</property.set>" )
            .append( "</Message>" ).toString();

        message = encoder.decode( encoded );

        assertEquals( "This is our PAYLOAD!", message.getProperty( "Payload" ));
    }

    /**
     * This will test a return message to the workflow
     * that was actually sent due to a system error.
     *
     * @throws Exception
     */
    public void testEncoderWithSystemFailure() throws Exception {

        SimStackTraceException exception = new SimStackTraceException( "error message" );
        exception.setSimStackTrace("stack");

        Message m = new Message( "1234", 0, new MessageTrackingInformation( "dummy" ),
                "001aworkflowIdaworkflowIdaworkflowId",
                exception );

        MessageXmlCodec encoder = new MessageXmlCodec();
        String xml = encoder.encode( m );

        // "123" is a substring of the document id "1234", so this check passes on that id.
        assertTrue( xml, xml.indexOf( "123" ) > -1 );
        assertTrue( xml, xml.indexOf( "eventId=\"0\"" ) > -1 );
        assertTrue( xml, xml.indexOf( "dummy" ) > -1 );
        assertTrue( xml, xml.indexOf( "001aworkflowIdaworkflowIdaworkflowId" ) > -1 );

        Message m2 = encoder.decode( xml );

        //Compare the decoded values
        String expected = encoder.decodeEntities( m.toString() );
        // Entities are decoded on both sides, so only the underlying text is compared.
        String actual = encoder.decodeEntities( m2.toString() );

        //Strip carriage returns before comparing
        StringUtility su = new StringUtility();

        // Carriage returns are removed from the original side only. XML parsing normalises line
        // ends, so the decoded message cannot keep them.
        expected = su.replace( expected, "\r", "" );
        assertEquals( expected, actual );
    }


    /**
     * A property value from outside with an escaped ampersand, and non-ASCII text under a platform
     * charset that is not UTF-8 (see the surefire argLine), decode and encode again intact.
     */
    public void testDecodeEscapedAmpersandAndNonAsciiText() throws Exception {
        MessageXmlCodec codec = new MessageXmlCodec();
        Message message = codec.decode("<Message documentId=\"caf\u00e9\" eventId=\"6\"><property.set><property name=\"p\">a &amp; b &lt; c</property></property.set></Message>");
        assertEquals("caf\u00e9", message.getDocumentId());
        assertEquals("a & b < c", message.getProperty("p"));
        assertEquals(message, codec.decode(codec.encode(message)));
    }

    /**
     This test method verifies the necessary handling of encoding/decoding of the XML string
     surrounding reserved characters.  Reserved chars are &, <, and >.
     Reserved characters embedded within a string which is set as a message property,
     is  encoded for external interchange by the MessageXmlCodec.encode() method and decoded 
     by the MessageXmlCodec.decode() method.
     */
    public void testEncoderAndDecodePropertiesWithEntities() throws Exception {

        //Mock up a message
        String input = "<error message=\"&lt;error/&gt;\"/>";
        // The value mixes raw markup, double quotes and entity text such as &lt;. The round trip
        // must return it character for character.
        String expected = input;
        // This constructor takes no exception, so "failure" is the only property.
        Message message = new Message("1234", 19, new MessageTrackingInformation("dummy"), "001aworkflowIdaworkflowIdaworkflowId");
        message.setProperty("failure", input);

        System.out.println(message.getProperty("failure"));
        System.out.println(message.getProperties());

        //Encode to external interchange format for messaging transport
        MessageXmlCodec encoder = new MessageXmlCodec();
        String messageAsXml = encoder.encode(message);

        System.out.println(messageAsXml);

        //Decode to message object
        Message decodedMessage = encoder.decode(messageAsXml);

        String actual = decodedMessage.getProperty("failure");

        assertEquals( expected, actual );
    }

}
