/*
 * Exercises Message construction, equality, property encoding and event-name mapping, plus a round
 * trip of each event type through MessageBroker storage and MessageXmlCodec. Messages are built
 * from a document id, a numeric event id, a MessageTrackingInformation and optionally a workflow
 * id and an exception, and the tests pin down which combinations the constructors accept or
 * reject. Properties go in through setProperty or setProperties and come out as a name-sorted
 * property.set XML string with entity-encoded values. testMessageType first drains the broker's
 * storage, then calls the private helper testMessage once per event id. Each of those calls adds,
 * fetches and removes one unit before encoding, validating and decoding the message.
 */
package com.milavel.himalaya.service.message;

import com.milavel.utilities.xml.DocTypeHelper;
import com.milavel.utilities.xml.ValidatingXmlParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * JUnit 3 style test case: its public void methods whose names begin with test are run by
 * reflection, and failures surface as the errors thrown by fail and the assert methods.
 */
public class MessageTest extends TestCase
{
	/**
	 * The name is the test method to run, handed to TestCase as JUnit 3 suites require.
	 */
	public MessageTest(String name)
	{
		super(name);
	}

	/**
	 * Reads stored property XML through the InputStream overload of setProperties and checks how
	 * dollar signs in older data decode.
	 */
	public void testEntityDecodingBackwardsCompatibility() throws Exception
	{
		Message message = new Message();
		// Property values are entity-decoded on read, so "&lt;data&gt;" comes back as "<data>". A
		// lone "$" in older stored data must still read back as "$".
		message.setProperties(new ByteArrayInputStream(
			"<property.set><property name=\"error\">&lt;data&gt;$&lt;/data&gt;</property></property.set>"
			.getBytes()));
		assertEquals("<data>$</data>", message.getProperty("error"));

		// A fresh Message is used so nothing loaded in the first case can carry over into this
		// one.
		message = new Message();
		message.setProperties(new ByteArrayInputStream(
			"<property.set><property name=\"error\">&lt;data&gt;$$&lt;/data&gt;</property></property.set>"
			.getBytes()));
		// A doubled "$$" in the stored text is expected to collapse to a single "$", so both the
		// lone and the doubled form of older data read back as the same value.
		assertEquals("<data>$</data>", message.getProperty("error"));
	}

	/**
	 * Checks toString's layout and that non-ASCII characters in a property value pass through
	 * unescaped while markup characters are entity-encoded.
	 */
	public void testMessageWithUTF8Chars()
	{
		String expected = new String ("eventId=6 documentId=1 workflowId=null senderId=sender receiverId=null properties=<property.set><property name=\"prop1\">&lt;Field&gt;&lt;Citation&gt;&lt;CitationVolume&gt;\u00dd1947\u00a8&lt;/CitationVolume&gt;&lt;PublicationDisplayName code=&quot;5156&quot;&gt;S.C.R.&lt;/PublicationDisplayName&gt;&lt;CitationPage&gt;543&lt;/CitationPage&gt;&lt;CitationSequenceNumber&gt;0&lt;/CitationSequenceNumber&gt;&lt;WestPublishedDate&gt;&lt;/WestPublishedDate&gt;&lt;CitationDisplayCode&gt;&lt;/CitationDisplayCode&gt;&lt;RenditionFamilyUuid&gt;&lt;/RenditionFamilyUuid&gt;&lt;/Citation&gt;&lt;/Field&gt;</property></property.set>");
		String prop1 = new String ("<Field><Citation><CitationVolume>\u00dd1947\u00a8</CitationVolume><PublicationDisplayName code=\"5156\">S.C.R.</PublicationDisplayName><CitationPage>543</CitationPage>"
			+"<CitationSequenceNumber>0</CitationSequenceNumber><WestPublishedDate></WestPublishedDate><CitationDisplayCode></CitationDisplayCode><RenditionFamilyUuid></RenditionFamilyUuid>"
			+"</Citation></Field>");
		// The three-argument constructor leaves the workflow id null, which is why the expected
		// text shows workflowId=null.
		Message actual = new Message("1", 6, new MessageTrackingInformation("sender"));
		actual.setProperty("prop1", prop1);
		// Both sides are trimmed, so leading or trailing whitespace around toString's output is
		// tolerated but any difference inside is not.
		assertEquals(expected.trim(), actual.toString().trim());
	}

	/**
	 * The test expects equals to treat two null workflow ids (and the null receiver seen in
	 * toString above) as matching rather than failing on them.
	 */
	public void testEqualWithSomeFieldsNull() throws Exception
	{
		Message one = new Message("1", 6, new MessageTrackingInformation("sender"));
		Message two = new Message("1", 6, new MessageTrackingInformation("sender"));
		assertEquals(one, two);
	}

	/**
	 * Messages with identical document id, event id, sender and workflow id must compare equal.
	 */
	public void testEqual() throws Exception
	{
        // Both use the same 36-character workflow id beginning with 001; a malformed id would
        // throw in the constructor before any comparison, as the testInvalidWorkflowId tests show.
        Message one = new Message("1", 6, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
        Message two = new Message("1", 6, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		assertEquals(one, two);
		// equals and hashCode are checked together, since equal objects must share a hash code to
		// behave correctly in hash-based collections.
		assertEquals(one.hashCode(), two.hashCode());
	}

	/**
	 * Both messages take the same Exception instance, yet two and three are also loaded with one's
	 * serialized properties before any comparison.
	 */
	public void testEqualWithException() throws Exception
	{
		Exception e = new IOException("test exception");
        Message one = new Message("1", 1, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
        Message two = new Message("1", 1, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		// Copying one's property XML into two replaces whatever error text two's constructor
		// generated, so the comparison does not depend on the constructor producing the same error
		// text twice.
		two.setProperties(one.getProperties());

        Message three = new Message("1", 1, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		three.setProperties(one.getProperties());

		// three was loaded from the same property XML as two, so these two must match field for
		// field.
		assertEquals(three, two);
		assertEquals(one.getProperty("error").replaceAll("\r\n", "\n"), two.getProperty("error").replaceAll("\r\n", "\n")); // compare with line endings normalized
		// two was loaded from exactly this string, so the test expects setProperties followed by
		// getProperties to reproduce it unchanged.
		assertEquals(one.getProperties(), two.getProperties());
		assertEquals(one, two);
	}

	/**
	 * Only the document id differs ("1" against "2"), and that difference alone is expected to
	 * make equals return false.
	 */
	public void testNotEqual() throws Exception
	{
        Message one = new Message("1", 6, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
        Message two = new Message("2", 6, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		assertTrue(!one.equals(two));
	}

	/**
	 * Round-trips one message through the broker's storage and then through MessageXmlCodec
	 * encoding, DTD validation and decoding. isException says whether the message was built with
	 * an exception; at the end the constructor is tried with that use reversed for the same event
	 * id.
	 */
	private void testMessage(Message message, String expectedEventName, MessageBroker broker, boolean isException) throws Exception
	{
		// A new codec per call keeps each message's encode and decode independent of the others.
		MessageXmlCodec codec = new MessageXmlCodec();

        // privateNextNoWait below is expected to return this same unit, because testMessageType
        // emptied the storage beforehand and every call removes what it fetched.
        broker.privateAdd(message);

        MessageStorageUnit msu = broker.privateNextNoWait();
		// Removing the unit at once leaves the storage empty again, so the next call's
		// privateNextNoWait sees only its own message.
		broker.privateRemove(msu);

        // Equality after storage means every field that equals compares, properties included,
        // survived the write and the read.
        assertEquals(message, msu.getMessage());
		String eventName = message.getEventName();
		// getEventName maps the numeric id to its name, for example 2 to CASE_METADATA_CHANGE and
		// 1601 to DL_DOC_LOADED_ERROR in the calls below.
		assertEquals(eventName, expectedEventName);

		// Validates the XML against the dtd.
		String xml = codec.encode(message);
		// The encoded XML is checked against the document type that DocTypeHelper.convert produces
		// for "Message"; parseXml is expected to throw if the encoding does not conform, which
		// fails the test.
		ValidatingXmlParser parser = new ValidatingXmlParser(xml, DocTypeHelper.convert("Message"));
		parser.parseXml();

		// Decoding the same XML must yield a message equal to the original, so encode and decode
		// have to agree on every field that equals compares.
		Message decodedMessage = codec.decode(xml);
		assertEquals(message, decodedMessage);

		// The message is rebuilt with the exception use reversed: without one when the original
		// had one, with one when it had none. If that construction does not throw and the event id
		// is below 1000, fail is reached; its AssertionFailedError is an Error rather than an
		// Exception, so the catch below does not swallow it. Ids of 1000 and up pass whether or
		// not the construction throws.
		try 
		{
		// Ensure that exception can be thrown
		if (isException) message = new Message("1", message.getEventId(), new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
        else 
		{
			// Ordinary events get an exception here; testContructors shows event 3 with an
			// exception throws IllegalArgumentException, so this construction is expected to throw
			// for them.
			Exception e = new Exception("test exception");
            message = new Message("1", message.getEventId(), new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		}

		// Since it didn't error it must be a badly defined event
		if (message.getEventId() < 1000) fail("expected exception");
		}
		catch (Exception f) { /* An exception is expected */ }
	}

	/**
	 * Drives testMessage over event ids 0 to 24, 52, 53 and the data-load ids between 1001 and
	 * 1919, pairing each with the name getEventName must return. Ids 0 and 1 and those in 1601 to
	 * 1619 and 1701 to 1719 are built with the exception argument; all others are built without
	 * it.
	 */
	public void testMessageType() throws Exception
	{
		DatabaseMessageStorage storage = new DatabaseMessageStorage("MessageTest", 100, "properties.OracleDatabaseMessageStorage");
		MessageBroker broker = new MessageBroker();
		// privateSetStorage has to run before any add or fetch so that every testMessage call
		// works against this storage.
		broker.privateSetStorage(storage);

		MessageStorageUnit msu = null;
		while ((msu=broker.privateNextNoWait()) != null) broker.privateRemove(msu);

		// Create common data to embed in each message type
		Exception e = new Exception("test exception");
		Message message = null;
		// Named flags make each testMessage call show whether its message carries an exception.
		boolean IS_EXCEPTION = true;
		boolean IS_NOT_EXCEPTION = false;

		// Event 0 is built with the shared exception e; testContructors shows events 0, 1 and 1601
		// accept an exception while event 3 does not.
		message = new Message("1", 0, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "SYSTEM_FAILURE", broker, IS_EXCEPTION);

		message = new Message("1", 1, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "ERROR", broker, IS_EXCEPTION);

		// From event 2 on, messages carry no exception, so testMessage's reverse construction
		// attaches one and expects the constructor to refuse it.
		message = new Message("1", 2, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "CASE_METADATA_CHANGE",broker,IS_NOT_EXCEPTION);


		message = new Message("1", 2, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		// A value that already holds entities: per testGetPropertiesWithEncoding its "&"
		// characters are stored as "$#", and this round trip checks that form survives storage,
		// DTD validation and decoding.
		message.setProperty("hello", "<tag>world&lt;&gt;</tag>");
		testMessage(message, "CASE_METADATA_CHANGE",broker,IS_NOT_EXCEPTION);

		message = new Message("1", 2, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");

		// A whole property.set is supplied as text, holding an entity-encoded error document with
		// nested class elements and tab-separated stack trace lines, to check that a long
		// multi-element value survives every step of the round trip.
		String xml = "<property.set>" +
					 "   <property name=\"strongbad\">&lt;error host=&quot;&quot; message=&quot;test exception&quot; timestamp=&quot;October 01, 2004 10:18:39.396&quot;&gt;" +
					 "&lt;class name=&quot;java.lang.Exception&quot;&gt;     &lt;class name=&quot;java.lang.Throwable&quot;&gt;          &lt;class name=&quot;java.lang.Object&quot;" +
					 "&gt;          &lt;/class&gt;     &lt;/class&gt;&lt;/class&gt;&lt;stack.trace&gt;java.lang.Exception: test exception" +
					 "\tat com.milavel.himalaya.service.message.MessageTest.testMessageType(MessageTest.java:59)" +
					 "\tat sun.reflect.NativeMethodAccessorImpl.invoke0(Native Method)" +
					 "\tat sun.reflect.NativeMethodAccessorImpl.invoke(NativeMethodAccessorImpl.java:39)" +
					 "\tat sun.reflect.DelegatingMethodAccessorImpl.invoke(DelegatingMethodAccessorImpl.java:25)" +
					 "\tat java.lang.reflect.Method.invoke(Method.java:324)" +
					 "\tat junit.framework.TestCase.runTest(TestCase.java:154)" +
					 "\tat junit.framework.TestCase.runBare(TestCase.java:127)" +
					 "\tat junit.framework.TestResult$1.protect(TestResult.java:106)" +
					 "\tat junit.framework.TestResult.runProtected(TestResult.java:124)" +
					 "\tat junit.framework.TestResult.run(TestResult.java:109)" +
					 "\tat junit.framework.TestCase.run(TestCase.java:118)" +
					 "\tat junit.framework.TestSuite.runTest(TestSuite.java:208)" +
					 "\tat junit.framework.TestSuite.run(TestSuite.java:203)" +
					 "\tat junit.swingui.TestRunner$16.run(TestRunner.java:623)" +
					 "&lt;/stack.trace&gt;&lt;/error&gt;" +
					 "</property>" +
					 "</property.set>";
		// This overload of setProperties takes the XML as a String, unlike the InputStream form
		// used in testEntityDecodingBackwardsCompatibility.
		message.setProperties(xml);
		testMessage(message, "CASE_METADATA_CHANGE", broker, IS_NOT_EXCEPTION);

		// Ids 3 to 24 are not visited in numeric order; each call stands alone because testMessage
		// leaves the storage empty when it returns.
		message = new Message("1", 3, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "TC_METADATA_CHANGE", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 4, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "TC_PRIMARY_CITE_CHANGE", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 5, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "TC_KILLED_STATUS", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 6, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "CASE_KILLED_STATUS", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 7, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "CASE_PRIMARY_CITE_CHANGE", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 8, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "TC_ON_WESTLAW", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 20, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESUME_QUEUE", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 9, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "CASE_ON_WESTLAW", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 10, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DELETE_DOCUMENT", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 11, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "NEW_DOCUMENT", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 12, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "UPDATE_DOCUMENT", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 13, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "NEEDS_REVIEW", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 14, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "NO_REVIEW", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 15, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "NOTHING_FOUND", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 16, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "COMPLETED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 17, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "HAS_RELATIONSHIPS", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 18, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "NO_RELATIONSHIPS", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 22, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_ERROR", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 24, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_SYSTEM_FAILURE", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 21, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "END_WORKFLOW", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 19, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "SUSPEND_QUEUE", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 23, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "REPUBLISH", broker,IS_NOT_EXCEPTION);

		//-- DATA LOAD EVENTS 1000-1999 --
		message = new Message("1", 1001, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		// From 1000 up, testMessage's reverse construction may succeed without failing the test,
		// because its fail call applies only below 1000.
		testMessage(message, "DL_DOC_LOADED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1002, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_KILLED_DOC", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1003, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_KILLED_LTC", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1004, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_KILLED_STATUS", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1005, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_METADATA_BUILD", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1006, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_METADATA_LTC", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1007, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_METADATA_UPDATE", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1008, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_OC_KILLED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1009, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_OC_LTC", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1010, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_OC_METADATA", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1011, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_OC_RELEASE", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1012, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "OC_DL_LOAD", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1014, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "OC_WL_ONLY", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1015, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "WLNV_TERMINATE_WORKFLOW", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1016, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "WLNV_TERMINATE_OC_WORKFLOW", broker,IS_NOT_EXCEPTION);

		//-- COMPLETED DATA LOAD EVENTS 1500-1599 --
		message = new Message("1", 1501, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		// Ids 1501 to 1512 are plain completion events, built without an exception like the 1001
		// to 1016 group above.
		testMessage(message, "DL_DOC_LOADED_COMPLETED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1502, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_KILLED_DOC_COMPLETED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1503, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_KILLED_LTC_COMPLETED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1504, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_METADATA_BUILD_COMPLETED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1505, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_METADATA_LTC_COMPLETED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1506, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_OC_KILLED_COMPLETED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1507, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_OC_LTC_COMPLETED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1508, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_OC_METADATA_COMPLETED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1509, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "DL_OC_RELEASE_COMPLETED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1510, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "OC_DL_LOAD_COMPLETED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1511, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "OC_WL_ONLY_COMPLETED", broker,IS_NOT_EXCEPTION);

		message = new Message("1", 1512, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "OC_METADATA_LOAD_COMPLETED", broker,IS_NOT_EXCEPTION);

		//-- DATA LOAD ERROR EVENTS 1600-1699 --
		message = new Message("1", 1601, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		// Ids 1601 to 1612 are error events and, like 0 and 1, take the shared exception e, whose
		// message the constructor puts into the error property.
		testMessage(message, "DL_DOC_LOADED_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1602, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_KILLED_DOC_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1603, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_KILLED_LTC_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1604, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_METADATA_BUILD_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1605, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_METADATA_LTC_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1606, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_OC_KILLED_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1607, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_OC_LTC_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1608, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_OC_METADATA_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1609, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_OC_RELEASE_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1610, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "OC_DL_LOAD_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1611, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "OC_WL_ONLY_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1612, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "OC_METADATA_LOAD_ERROR", broker, IS_EXCEPTION);

		//-- SYSTEM FAILURE DATA LOAD ERROR EVENTS 1700-1799 --
		message = new Message("1", 1701, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		// Ids 1701 to 1712 likewise take the exception; each name ends in _SYS_FAIL where the
		// matching 1600s name ends in _ERROR.
		testMessage(message, "DL_DOC_LOADED_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1702, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_KILLED_DOC_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1703, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_KILLED_LTC_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1704, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_METADATA_BUILD_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1705, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_METADATA_LTC_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1706, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_OC_KILLED_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1707, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_OC_LTC_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1708, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_OC_METADATA_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1709, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "DL_OC_RELEASE_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1710, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "OC_DL_LOAD_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1711, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "OC_WL_ONLY_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1712, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "OC_METADATA_LOAD_SYS_FAIL", broker, IS_EXCEPTION);

		//-- RESOLVED DATA LOAD ERROR EVENTS 1800-1899 --
		message = new Message("1", 1801, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		// The resolved counterparts in the 1800s are built without an exception, unlike the error
		// events they are named after.
		testMessage(message, "RESOLVED_DL_DOC_LOADED_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1802, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_KILLED_DOC_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1803, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_KILLED_LTC_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1804, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_METADATA_BUILD_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1805, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_METADATA_LTC_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1806, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_OC_KILLED_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1807, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_OC_LTC_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1808, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_OC_METADATA_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1809, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_OC_RELEASE_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1810, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_OC_DL_LOAD_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1811, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_OC_WL_ONLY_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1812, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_OC_METADATA_LOAD_ERROR", broker, IS_NOT_EXCEPTION);

		//-- RESOLVED SYSTEM FAILURE DATA LOAD ERROR EVENTS 1900-1999 --
		message = new Message("1", 1901, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		// The resolved system-failure events in the 1900s are also built without an exception.
		testMessage(message, "RESOLVED_DL_DOC_LOADED_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1902, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_KILLED_DOC_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1903, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_KILLED_LTC_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1903, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_KILLED_LTC_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1904, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_METADATA_BUILD_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1905, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_METADATA_LTC_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1906, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_OC_KILLED_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1907, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_OC_LTC_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1908, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_OC_METADATA_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1909, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_DL_OC_RELEASE_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1910, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_OC_DL_LOAD_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1911, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_OC_WL_ONLY_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1912, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_OC_METADATA_LOAD_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 23, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "REPUBLISH", broker,IS_NOT_EXCEPTION);

		//-- OTHER DATA LOAD ERROR EVENTS 1600-1699 --
		message = new Message("1", 1613, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		// Ids 1613 to 1619 extend the error range and take the exception just as 1601 to 1612 do.
		testMessage(message, "TNDX_ONLY_LOAD_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1614, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "TNDX_DUAL_LOAD_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1615, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "STAR_PAGE_ONLY_LOAD_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1616, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "STAR_PAGE_DUAL_LOAD_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1617, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "SUPERQUICK_WL_LOAD_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1618, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "SUPERQUICK_DUAL_LOAD_ERROR", broker, IS_EXCEPTION);

		message = new Message("1", 1619, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "OC_LTC_BAD_ERROR", broker, IS_EXCEPTION);

		//-- SYSTEM FAILURE ERROR EVENTS 1700-1799 --
		message = new Message("1", 1713, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		// Ids 1713 to 1719 extend the system-failure range in the same way.
		testMessage(message, "TNDX_ONLY_LOAD_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1714, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "TNDX_DUAL_LOAD_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1715, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "STAR_PAGE_ONLY_LOAD_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1716, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "STAR_PAGE_DUAL_LOAD_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1717, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "SUPERQUICK_WL_LOAD_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1718, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "SUPERQUICK_DUAL_LOAD_SYS_FAIL", broker, IS_EXCEPTION);

		message = new Message("1", 1719, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid", e);
		testMessage(message, "OC_LTC_BAD_SYS_FAIL", broker, IS_EXCEPTION);

		//-- RESOLVED DATA LOAD ERROR EVENTS 1800-1899 --
		message = new Message("1", 1813, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		// Ids 1813 to 1819 are their resolved forms, built without an exception.
		testMessage(message, "RESOLVED_TNDX_ONLY_LOAD_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1814, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_TNDX_DUAL_LOAD_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1815, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_STAR_PAGE_ONLY_LOAD_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1816, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_STAR_PAGE_DUAL_LOAD_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1817, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_SUPERQUICK_WL_LOAD_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1818, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_SUPERQUICK_DUAL_LOAD_ERROR", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1819, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_OC_LTC_BAD_ERROR", broker, IS_NOT_EXCEPTION);

		//-- RESOLVED SYSTEM FAILURE DATA LOAD ERROR EVENTS 1900-1999 --
		message = new Message("1", 1913, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		// Ids 1913 to 1919 resolve the matching system-failure events and carry no exception.
		testMessage(message, "RESOLVED_TNDX_ONLY_LOAD_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1914, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_TNDX_DUAL_LOAD_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1915, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_STAR_PAGE_ONLY_LOAD_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1916, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_STAR_PAGE_DUAL_LOAD_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1917, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_SUPERQUICK_WL_LOAD_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1918, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_SUPERQUICK_DUAL_LOAD_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		message = new Message("1", 1919, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		testMessage(message, "RESOLVED_OC_LTC_BAD_SYS_FAIL", broker, IS_NOT_EXCEPTION);

		//-- RELATIONSHIP_WARNING --
		message = new Message("1", 52, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		// Event 52 lies outside the 0 to 24 block but is still an ordinary event without an
		// exception, so the reverse construction in testMessage must throw.
		testMessage(message, "RELATIONSHIP_WARNING", broker,IS_NOT_EXCEPTION);

		//-- RETRY --
		message = new Message("1", 53, new MessageTrackingInformation("sender"), "001aworkflowidaworkflowidaworkflowid");
		// Event 53 closes the run; afterwards the storage is empty again because each testMessage
		// call removed its unit.
		testMessage(message, "RETRY", broker,IS_NOT_EXCEPTION);
	}

	/**
	 * Checks that a long exception message is kept whole in the error property; no broker or
	 * storage is involved.
	 */
	public void testErrorMessagePersistanceNoDatabase() throws Exception
	{
		// Event 0 accepts an exception, and the constructor writes the exception's message into
		// the error property.
		Message m = new Message("docId", 0, new MessageTrackingInformation("testSender"), "001aworkflowidaworkflowidaworkflowid", new Exception("Big System failure occurred. Everybody dies. Time to head for the hills and then duck and cover. The big one happened. Put you head between your knees and kiss your a__ goodbye. Stop, drop and roll. Eat drink and be merry for tommorrow we die. Bury me when the snow melts."));
		String error = m.getProperty("error");
		// indexOf greater than -1 means the full message text appears somewhere inside the
		// generated error property, which also holds other error details.
		assertTrue(error.indexOf("Big System failure occurred. Everybody dies. Time to head for the hills and then duck and cover. The big one happened. Put you head between your knees and kiss your a__ goodbye. Stop, drop and roll. Eat drink and be merry for tommorrow we die. Bury me when the snow melts.") > -1);
	}

	/**
	 * Checks each constructor form, its getters, and which event ids accept an exception.
	 */
	public void testContructors() throws Exception
	{
		Message m = new Message("docId", 3, new MessageTrackingInformation("test"), "001aworkflowidaworkflowidaworkflowid");
		assertEquals("001aworkflowidaworkflowidaworkflowid", m.getWorkflowId());
		assertEquals("docId", m.getDocumentId());
		assertEquals(3, m.getEventId());
		assertEquals("test", m.getSenderId());
		// Without an exception argument no error property exists, so getProperty returns null
		// rather than an empty string.
		assertEquals(null, m.getProperty("error"));

		m = new Message("docId", 3, new MessageTrackingInformation("test"));
		// The three-argument constructor leaves the workflow id null while still setting the
		// document, event and sender.
		assertEquals(null, m.getWorkflowId());
		assertEquals("docId", m.getDocumentId());
		assertEquals(3, m.getEventId());
		assertEquals("test", m.getSenderId());
		assertEquals(null, m.getProperty("error"));

		Exception e = new Exception("test exception");
		// Event 1 accepts an exception, and its message text ends up in the error property.
		m = new Message("docId", 1, new MessageTrackingInformation("sendId"), "001aworkflowidaworkflowidaworkflowid", e);
		assertEquals("001aworkflowidaworkflowidaworkflowid", m.getWorkflowId());
		assertEquals("docId", m.getDocumentId());
		assertEquals(1, m.getEventId());
		assertEquals("sendId", m.getSenderId());
		String errorData = m.getProperty("error");
		assertTrue(m.getProperty("error").indexOf("test exception") > -1);

		e = new Exception("test exception");
		// Event 1601, from the data-load error range, also accepts an exception.
		m = new Message("docId", 1601, new MessageTrackingInformation("sendId"), "001aworkflowidaworkflowidaworkflowid", e);
		assertEquals("001aworkflowidaworkflowidaworkflowid", m.getWorkflowId());
		assertEquals("docId", m.getDocumentId());
		assertEquals(1601, m.getEventId());
		assertEquals("sendId", m.getSenderId());
		errorData = m.getProperty("error");
		assertTrue(m.getProperty("error").indexOf("test exception") > -1);

		e = new Exception("test exception");
		// Event 0 accepts one as well.
		m = new Message("docId", 0, new MessageTrackingInformation("sendId"), "001aworkflowidaworkflowidaworkflowid", e);
		assertEquals("001aworkflowidaworkflowidaworkflowid", m.getWorkflowId());
		assertEquals("docId", m.getDocumentId());
		assertEquals(0, m.getEventId());
		assertEquals("sendId", m.getSenderId());
		errorData = m.getProperty("error");
		assertTrue(m.getProperty("error").indexOf("test exception") > -1);

		e = new Exception("test exception");
		try
		{
			// Event 3 is an ordinary event, so passing an exception is expected to throw
			// IllegalArgumentException; any other exception type escapes the catch and errors the
			// test.
			m = new Message("docId", 3, new MessageTrackingInformation("sendId"), "001aworkflowidaworkflowidaworkflowid", e);
			fail("expected exception");
		}
		catch (IllegalArgumentException ie)
		{
			assertTrue(true);
		}
	}

    /**
     * This is to test the invalid workflowId exception
     * for a workflowId of the wrong length.
     */
    public void testInvalidWorkflowIdBadLength()
    {
        try{
            // BadWorkflowId has 13 characters, while the ids accepted elsewhere, such as
            // 001aworkflowidaworkflowidaworkflowid, have 36, so the constructor is expected to
            // throw a RuntimeException.
            new Message("1", 13, new MessageTrackingInformation("Metadata", "Workflow"), "BadWorkflowId");
            fail("Excpected exception due to bad workflowID");
        } catch (RuntimeException e) {
            assertTrue(true);
        }
    }


    /**
     * This is to test the invalid workflowId exception
     * for a workflowId with a bad prefix.
     */
    public void testInvalidWorkflowIdBadPrefix()
    {
        try{
            // This id has 36 characters, the length of the accepted ids, but does not begin with
            // 001 as they do, so the expected rejection does not come from its length.
            new Message("1", 13, new MessageTrackingInformation("Metadata", "Workflow"), "ABCDEFGHIJKLMNOPQRSTUVWXYZZYXWVUTSRQ");
            fail("Excpected exception due to bad workflowID");
        } catch (RuntimeException e) {
            assertTrue(true);
        }
    }


    /**
     * This is to test the invalid workflowId exception,
     * but just the case with a null workflowId
     */
    public void testInvalidWorkflowIdNullWorkflowId()
    {
        try{
            // A null workflow id is accepted: no exception may escape, and any RuntimeException
            // sends the test to fail.
            new Message("1", 13, new MessageTrackingInformation("Metadata", "Workflow"), null);
            assertTrue(true);
        } catch (RuntimeException e) {
           fail("bad");
        }
    }


    /**
     * This is to test the invalid workflowId exception for a message
     * that takes the exception parameter
     */
    public void testInvalidWorkflowIdExceptionBadLength()
    {
        try{
            // The five-argument constructor is expected to apply the same length check; event 1
            // does accept an exception, so the failure can only come from the id.
            new Message("1", 1, new MessageTrackingInformation("Metadata", "Workflow"), "BadWorkflowId", new Exception("Boo!"));
            fail("Excpected exception due to bad workflowID");
        } catch (RuntimeException e) {
            assertTrue(true);
        }
    }

    /**
     * This is to test the invalid workflowId exception for a message
     * that takes the exception parameter
     */
    public void testInvalidWorkflowIdExceptionBadPrefix()
    {
        try{
            // The same 36-character id without the 001 start, passed through the five-argument
            // constructor on event 1.
            new Message("1", 1, new MessageTrackingInformation("Metadata", "Workflow"), "ABCDEFGHIJKLMNOPQRSTUVWXYZZYXWVUTSRQ", new Exception("Boo!"));
            fail("Excpected exception due to bad workflowID");
        } catch (RuntimeException e) {
            assertTrue(true);
        }
    }

    public void testGetMessageCount()
    {
    	// getMessageCount is expected to equal the number of entries in the static
    	// eventIdToNameMap, read directly here.
    	int length = Message.eventIdToNameMap.size();
    	assertTrue(length == Message.getMessageCount());
    }

    public void testGetProperties(){
    	// Properties are inserted as b, z, a, g, d but the expected XML lists a, b, d, g, z, so
    	// getProperties is expected to emit them sorted by name whatever the insertion order.
    	String expected = "<property.set><property name=\"aProp\">aVal</property><property name=\"bProp\">bVal</property><property name=\"dProp\">dVal</property><property name=\"gProp\">gVal</property><property name=\"zProp\">zVal</property></property.set>";

    	Message m = new Message("1", 8, new MessageTrackingInformation("MonkeyTyping"), "001aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
    	m.setProperty("bProp", "bVal");
    	m.setProperty("zProp", "zVal");
    	m.setProperty("aProp", "aVal");
    	m.setProperty("gProp", "gVal");
    	m.setProperty("dProp", "dVal");

		// getProperties returns the whole property.set as one string, with no whitespace between
		// the elements.
		String actual = m.getProperties();
	   	assertEquals(expected, actual);
    }

    public void testGetPropertiesWithEncoding(){
    	// Setting a value that already holds entities double-encodes it. Each pre-existing
    	// entity's "&" is rewritten to "$#" so it survives the second pass, and the real tags are
    	// then escaped. For example, "&lt;value" is stored as "$#lt;value", while "<xmlString"
    	// becomes "&lt;xmlString" and a quote becomes "&quot;".
    	String expected = "<property.set><property name=\"aProp\">aVal</property><property name=\"bProp\">&lt;bVal&gt;</property><property name=\"dProp\">dVal</property><property name=\"gProp\">gVal</property><property name=\"xmlProp\">&lt;xmlString=&quot;$#lt;value inside xml tag$#gt;&quot;&gt;</property><property name=\"zProp\">zVal</property></property.set>";

    	Message m = new Message("1", 8, new MessageTrackingInformation("MonkeyTyping"), "001aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
    	// <bVal> holds no entities, so only its angle brackets are escaped, giving &lt;bVal&gt;.
    	m.setProperty("bProp", "<bVal>");
    	m.setProperty("zProp", "zVal");
    	m.setProperty("aProp", "aVal");
    	m.setProperty("xmlProp", "<xmlString=\"&lt;value inside xml tag&gt;\">");
    	m.setProperty("gProp", "gVal");
    	m.setProperty("dProp", "dVal");

		String actual = m.getProperties();
	   	// Comparing the whole string checks the name order and that no raw "<" or pre-existing "&"
	   	// survives inside any stored value.
	   	assertEquals(expected, actual);
    }

    /**
     * getProperty is expected to undo the encoding that setProperty applies, returning the
     * original text including its own &lt; and &gt; entities.
     */
    public void testGetPropertyWithEncoding(){
    	String input = "<error message=\"&lt;error/&gt;\"/>";
    	// The expected value is the input itself: the "$#" stored for each pre-existing "&" and
    	// the escaped tags and quotes are all reversed on read.
    	String expected = input;

    	Message m = new Message("1", 8, new MessageTrackingInformation("MonkeyTyping"), "001aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
    	m.setProperty("testProperty", input);

	   	String actual = m.getProperty("testProperty");
	   	assertEquals(expected, actual);
    }


    /**
     * Checks that the error property is set from an exception for events 0 and 1, that a null
     * exception is allowed, and that setting an error property is refused for other events.
     */
    public void testErrorAsProperty() throws Exception{
    	//test that we can set property
    	Message m = new Message("1", 1, new MessageTrackingInformation("MonkeyTyping"), "001abcdefghijkabcdefghijkabcdefghijk",new Exception("This is my ERROR message!"));
    	assertTrue(m.getProperty("error").indexOf("This is my ERROR message!") > -1);

    	//same for event id 0
		m = new Message("1", 0, new MessageTrackingInformation("MonkeyTyping"), "001abcdefghijkabcdefghijkabcdefghijk",new Exception("This is my ERROR message!"));
    	assertTrue(m.getProperty("error").indexOf("This is my ERROR message!") > -1);

    	//test that passing in null exception is ok
    	Exception dummy =null;
    	// A null exception is accepted for event 0; the error property is then supplied explicitly
    	// through setProperties.
    	m = new Message("1", 0, new MessageTrackingInformation("MonkeyTyping"), "001abcdefghijkabcdefghijkabcdefghijk",dummy);
		m.setProperties("<property.set><property name=\"error\">This is my ERROR message!</property></property.set>");
    	assertTrue(m.getProperty("error").indexOf("This is my ERROR message!") > -1);

    	//test that we CAN NOT set property for other event id's(non 0,1)
    	try
    	{
	    	m = new Message("1", 11, new MessageTrackingInformation("MonkeyTyping"), "001abcdefghijkabcdefghijkabcdefghijk");
	    	// Event 11 is an ordinary event, and setting a property named "error" on it is
	    	// expected to throw; the catch takes any Exception, but fail's AssertionFailedError is
	    	// an Error and still fails the test.
	    	m.setProperty("error", "This is my ERROR message");
	    	fail("expected exception");
    	}
    	catch (Exception e)
    	{
    		assertTrue(true);
    	}
    }
}
