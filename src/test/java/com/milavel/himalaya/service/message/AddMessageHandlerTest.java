/*
 * Drives AddMessageHandler end to end: each test parses an XML string with the handler as content
 * handler, lets a MessageBroker store accepted messages in a SimMessageStorage, and then checks
 * both what was stored and the receipt XML written to a byte stream. The three tests cover plain
 * acceptance, filtering by event id and nested property elements. Each test builds its own broker,
 * storage, map and stream, so no state carries from one test to the next.
 */
package com.milavel.himalaya.service.message;

import com.milavel.utilities.xml.ValidatingXmlParser;
import com.milavel.utilities.xml.XmlHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.TestCase;

public class AddMessageHandlerTest extends TestCase {

    /**
     * All nine messages carry event 3, which is in the valid set, so every one is stored and every
     * receipt says received.
     */
    public void testAddMessageHandler() throws Exception {

        // Nine messages stay below the handler's batch of 1000, so endElement never flushes;
        // endDocument sends all nine in one privateAdd call and writes their receipts in input
        // order.
        String in = "<MessageSet>" +
            "<Message documentId=\"Iad4e9b6034c211d9abe5ec754599669c\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"I31bc5930238511d9aaecedbddfbb95ea\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"I0d0b7d4417b011d998cacb08b39c0d39\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"I29f338870cc011d988aef7571abe020d\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"Icad0b816161911d998cacb08b39c0d39\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"Icad488ab161911d998cacb08b39c0d39\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"I4721f735213211d99ed3fa2ee7f6eba5\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"If75b28a542e911d9b191a8f6c39ba129\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"I3d5552a0390211d9abe5ec754599669c\" eventId=\"3\" senderId=\"test\"/>" +
            "</MessageSet>";

        // The MessageResultSet tags written by startDocument and endDocument frame one
        // MessageResult per input message, in the order received.
        String expectedResponse = "<MessageResultSet>" +
          "<MessageResult documentId=\"Iad4e9b6034c211d9abe5ec754599669c\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
          "<MessageResult documentId=\"I31bc5930238511d9aaecedbddfbb95ea\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
          "<MessageResult documentId=\"I0d0b7d4417b011d998cacb08b39c0d39\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
          "<MessageResult documentId=\"I29f338870cc011d988aef7571abe020d\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
          "<MessageResult documentId=\"Icad0b816161911d998cacb08b39c0d39\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
          "<MessageResult documentId=\"Icad488ab161911d998cacb08b39c0d39\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
          "<MessageResult documentId=\"I4721f735213211d99ed3fa2ee7f6eba5\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
          "<MessageResult documentId=\"If75b28a542e911d9b191a8f6c39ba129\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
          "<MessageResult documentId=\"I3d5552a0390211d9abe5ec754599669c\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
          "</MessageResultSet>";

        MessageBroker messageBroker = new MessageBroker();
        SimMessageStorage storage = new SimMessageStorage();
        // privateSetStorage routes the broker's privateAdd into the in-memory storage, which
        // getContents reads back below.
        messageBroker.privateSetStorage( storage );

        HashMap validEvents = new HashMap();
        // Only the keys of this map matter: the handler calls containsKey with the boxed event id,
        // so the value is a placeholder.
        validEvents.put(new Integer(3), new Object());

        // Receipts are written with getBytes in the platform charset, and out.toString decodes
        // with the same charset, so the ASCII text comes back unchanged.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlHandler handler = new AddMessageHandler( messageBroker, validEvents, out );

        ValidatingXmlParser parser =
                new ValidatingXmlParser(in, null);
        parser.setContentHandler(handler);
        // The assertions read results right after parseXml, relying on endDocument having flushed
        // the last partial batch and written the closing tag.
        parser.parseXml();


        List expected = new ArrayList();
        Message message = null;
        // The input has no receiverId or workflowId attributes, so the handler sets a null
        // receiver and skips the workflowId length and digit checks; the expected messages are
        // built from sender and event only.
        message = new Message("Iad4e9b6034c211d9abe5ec754599669c", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("I31bc5930238511d9aaecedbddfbb95ea", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("I0d0b7d4417b011d998cacb08b39c0d39", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("I29f338870cc011d988aef7571abe020d", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("Icad0b816161911d998cacb08b39c0d39", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("Icad488ab161911d998cacb08b39c0d39", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("I4721f735213211d99ed3fa2ee7f6eba5", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("If75b28a542e911d9b191a8f6c39ba129", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("I3d5552a0390211d9abe5ec754599669c", 3, new MessageTrackingInformation("test"));
        expected.add( message );

        List actual = storage.getContents();

        // List equality compares element by element with Message.equals, so both order and content
        // must match.
        assertEquals( expected, actual );
        // Compares the whole response string, so any change to MessageResult's text or to the
        // order of receipts fails here.
        assertEquals( expectedResponse, out.toString() );

    }


    /**
     * Mixes event ids 4 and 3 with only 3 valid: of nine messages, the three with event 4 get an
     * invalid event id receipt but are never stored, which leaves six in storage.
     */
    public void testValidEventFilter() throws Exception {

        // The root element is named differently from the first test; the handler matches qName
        // exactly against Message and property, so Message.set is ignored like any other wrapper.
        String in = "<Message.set>" +
            "<Message documentId=\"Iad4e9b6034c211d9abe5ec754599669c\" eventId=\"4\" senderId=\"test\"/>" +
            "<Message documentId=\"I31bc5930238511d9aaecedbddfbb95ea\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"I0d0b7d4417b011d998cacb08b39c0d39\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"I29f338870cc011d988aef7571abe020d\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"Icad0b816161911d998cacb08b39c0d39\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"Icad488ab161911d998cacb08b39c0d39\" eventId=\"4\" senderId=\"test\"/>" +
            "<Message documentId=\"I4721f735213211d99ed3fa2ee7f6eba5\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"If75b28a542e911d9b191a8f6c39ba129\" eventId=\"3\" senderId=\"test\"/>" +
            "<Message documentId=\"I3d5552a0390211d9abe5ec754599669c\" eventId=\"4\" senderId=\"test\"/>" +
            "</Message.set>";

        // Receipts still cover all nine messages, the invalid ones included, because they are
        // built from the full list and not from the filtered one.
        String expectedResponse = "<MessageResultSet>" +
                "<MessageResult documentId=\"Iad4e9b6034c211d9abe5ec754599669c\" eventId=\"4\" senderId=\"test\" result=\"invalid event id\"/>" +
                "<MessageResult documentId=\"I31bc5930238511d9aaecedbddfbb95ea\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
                "<MessageResult documentId=\"I0d0b7d4417b011d998cacb08b39c0d39\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
                "<MessageResult documentId=\"I29f338870cc011d988aef7571abe020d\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
                "<MessageResult documentId=\"Icad0b816161911d998cacb08b39c0d39\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
                "<MessageResult documentId=\"Icad488ab161911d998cacb08b39c0d39\" eventId=\"4\" senderId=\"test\" result=\"invalid event id\"/>" +
                "<MessageResult documentId=\"I4721f735213211d99ed3fa2ee7f6eba5\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
                "<MessageResult documentId=\"If75b28a542e911d9b191a8f6c39ba129\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
                "<MessageResult documentId=\"I3d5552a0390211d9abe5ec754599669c\" eventId=\"4\" senderId=\"test\" result=\"invalid event id\"/>" +
                "</MessageResultSet>";

        MessageBroker messageBroker = new MessageBroker();
        SimMessageStorage storage = new SimMessageStorage();
        messageBroker.privateSetStorage( storage );

        HashMap validEvents = new HashMap();
        validEvents.put(new Integer(3), new Object());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlHandler handler = new AddMessageHandler( messageBroker, validEvents, out );

        ValidatingXmlParser parser =
                new ValidatingXmlParser(in, null);
        parser.setContentHandler(handler);
        parser.parseXml();


        // Only the six event-3 messages, in input order, because the invalid ones were left out of
        // the list passed to privateAdd.
        List expected = new ArrayList();
        Message message = null;
        message = new Message("I31bc5930238511d9aaecedbddfbb95ea", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("I0d0b7d4417b011d998cacb08b39c0d39", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("I29f338870cc011d988aef7571abe020d", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("Icad0b816161911d998cacb08b39c0d39", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("I4721f735213211d99ed3fa2ee7f6eba5", 3, new MessageTrackingInformation("test"));
        expected.add( message );
        message = new Message("If75b28a542e911d9b191a8f6c39ba129", 3, new MessageTrackingInformation("test"));
        expected.add( message );

        List actual = storage.getContents();

        assertEquals( expected, actual );
        assertEquals( expectedResponse, out.toString() );

    }


    /**
     * Checks that a property nested inside a Message reaches the stored message.
     */
    public void testMessageWithProperties() throws Exception {

        // Trace: property.set is ignored because it is neither Message nor property and no
        // property is open; property opens capture under the name special; characters append data;
        // closing property stores special=data; closing Message encodes the map onto the message
        // and clears it.
        String in = "<Message.set>" +
        "<Message documentId=\"I31bc5930238511d9aaecedbddfbb95ea\" eventId=\"3\" senderId=\"test\">" +
            "<property.set><property name=\"special\">data</property></property.set></Message>" +
        "</Message.set>";

        // The response does not echo properties, only one receipt for the single message.
        String expectedResponse = "<MessageResultSet>" +
            "<MessageResult documentId=\"I31bc5930238511d9aaecedbddfbb95ea\" eventId=\"3\" senderId=\"test\" result=\"received\"/>" +
            "</MessageResultSet>";

        MessageBroker messageBroker = new MessageBroker();
        SimMessageStorage storage = new SimMessageStorage();
        messageBroker.privateSetStorage( storage );

        HashMap validEvents = new HashMap();
        validEvents.put(new Integer(3), new Object());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlHandler handler = new AddMessageHandler( messageBroker, validEvents, out );

        ValidatingXmlParser parser =
                new ValidatingXmlParser(in, null);
        parser.setContentHandler(handler);
        parser.parseXml();

        List expected = new ArrayList();
        Message message = null;
        message = new Message("I31bc5930238511d9aaecedbddfbb95ea", 3, new MessageTrackingInformation("test"));
        // Expects the property set encoded by PropertySetHandler to compare equal with one set
        // through setProperty.
        message.setProperty("special", "data");
        expected.add( message );

        List actual = storage.getContents();

        assertEquals( expected, actual );
        assertEquals( expectedResponse, out.toString() );

    }

}
