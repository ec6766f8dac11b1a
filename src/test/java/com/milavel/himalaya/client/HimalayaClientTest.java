/*
 * Tests HimalayaRipTideClient. Under JUnit 3 only the two methods whose names start with "test"
 * run, and both call execute(Message): one goes through a simulated client whose post count is
 * checked, and the other goes through an anonymous subclass that captures the posted body. The
 * xtest methods build clients from a service id or a URL and read each response stream in 10-byte
 * chunks, and several expect an IOException partway through.
 */
package com.milavel.himalaya.client;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.himalaya.service.message.Message;
import com.milavel.himalaya.service.message.MessageTrackingInformation;
import com.milavel.himalaya.service.message.MessageXmlCodec;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import junit.framework.TestCase;

/** Unit tests for HimalayaRipTideClient. */
public class HimalayaClientTest extends TestCase 
{
	/** Constructor for the HimalayaClientTest object */
	public HimalayaClientTest(String name)
	{
		super(name);
	}
	
	  /**
	 * Checks that execute retries posting until it succeeds.
	 *
	 * @exception  Exception  Exception object
	 */
	public void testExecuteRetry()
		throws Exception {
		SimSuccessfulRetryHimalayaRipTideClient client = new SimSuccessfulRetryHimalayaRipTideClient();
		Message message = new Message("1",6, new MessageTrackingInformation("me"));
		client.execute(message);
		// Passes only if the simulated client counted exactly five posts before execute returned
		// normally.
		assertEquals(5L, client.getPostCount());
	}
	 
	/**
	 * Non-ASCII text is posted as the codec encodes it, also where the platform charset is not
	 * UTF-8 (see the surefire argLine).
	 */
	public void testExecutePostsNonAsciiTextUnchanged() throws Exception {
		// A final local is used so the anonymous subclass below can capture it and append the
		// posted body.
		final StringBuffer posted = new StringBuffer();
		HimalayaRipTideClient client = new HimalayaRipTideClient() {
			// Overriding post keeps the test off the network: the body that execute would send is
			// read into posted, and a fixed status response is handed back to execute.
			protected InputStream post(String resourceUrl, InputStream data) throws Exception {
				posted.append(StreamHelper.toString(data));
				return new ByteArrayInputStream("<service.response status=\"received\"/>".getBytes());
			}
		};
		Message message = new Message("caf\u00e9", 6, new MessageTrackingInformation("me"));
		client.execute(message);
		// The expected value is the codec's own encoding of the same message, so the test checks
		// that the client does not alter the encoded text on its way to post.
		assertEquals(new MessageXmlCodec().encode(message), posted.toString());
	}

	/**
	 * JUnit 3 skips this method because its name does not start with "test"; when run, it expects
	 * execute to throw after more than one post.
	 */
	public void xtestExecuteFail()
		throws Exception {
		SimFailHimalayaRipTideClient client = new SimFailHimalayaRipTideClient();
		Message message = new Message("1",6, new MessageTrackingInformation("me"));
		try {
			client.execute(message);
			fail("expected exception");
		} catch( Exception e) {
			assertTrue(client.getPostCount() > 1);
		}
	}

	public void xtestServiceUrlLookup() throws Exception {
		String serviceId = "TestService";
		HimalayaRipTideClient client = new HimalayaRipTideClient(serviceId);
		assertEquals("http://dev.lookup-host.example/TestService/servlet/"
										,client.toString());	
	}

	public void xtestServiceException() throws Exception {
		String serviceId = "TestService";
		HimalayaRipTideClient client = new HimalayaRipTideClient(serviceId);
		// An empty body is sent to get. The loop reads until end of stream, requires an
		// IOException to interrupt the reading, and then compares the partial text read before it.
		InputStream response = client.get(new ByteArrayInputStream("".getBytes()));
		int bytesRead = 0;
		byte[] buffer = new byte[10];
		StringBuffer actual = new StringBuffer();
		try {
			while(-1 != bytesRead) {
				bytesRead = response.read(buffer);
				if(-1 != bytesRead) {
					// new String without a charset decodes each chunk with the platform default
					// charset; the expected text is ASCII, so chunk boundaries cannot split a
					// character.
					actual.append(new String(buffer, 0, bytesRead));
				}
			}
			fail("expected exception");
		} catch( IOException e) {
			String expected = "<document id=\"123\">test document";
			 assertEquals(expected, actual.toString());
		}
	}
	 
	public void xtestServiceOnLocalHost() throws Exception {
		HimalayaRipTideClient client = new HimalayaRipTideClient(
		 new URL("http://localhost:8080/TestService/servlet/"));
		InputStream response = client.search(new ByteArrayInputStream("hi".getBytes()));
		int bytesRead = 0;
		byte[] buffer = new byte[10];
		StringBuffer actual = new StringBuffer();
		while(-1 != bytesRead) {
			bytesRead = response.read(buffer);
			if(-1 != bytesRead) {
				actual.append(new String(buffer, 0, bytesRead));
			}
		}
		assertEquals("<search.result></search.result>", actual.toString());
	}
	 
	public void xtestServiceExceptionOnLocalHost() throws Exception {
		HimalayaRipTideClient client = new HimalayaRipTideClient(
		new URL("http://localhost:8080/TestService/servlet/")); 
		InputStream response = client.get(new ByteArrayInputStream("".getBytes()));
		int bytesRead = 0;
		byte[] buffer = new byte[10];
		StringBuffer actual = new StringBuffer();
		try {
			while(-1 != bytesRead) {
				bytesRead = response.read(buffer);
				if(-1 != bytesRead) {
					actual.append(new String(buffer, 0, bytesRead));
				}
			}
			fail("expected exception");
		} catch( IOException e) {
			assertEquals("<document id=\"123\">test document", actual.toString());	
		}
	}
	 
	public void xtestFailExecuteBatch() throws Exception {
		try {
			URL url = new URL("http://dev1.batch-host.example:8069/IrisService2/servlet/com.milavel.himalaya.service.servlet.ExecuteBatch");
			// Opening the endpoint directly first makes the test stop with FileNotFoundException,
			// which HttpURLConnection raises for a not-found response, before the client is used.
			url.openStream();
		} catch (FileNotFoundException e) {
			throw e;
		}		
		HimalayaRipTideClient client = new HimalayaRipTideClient(
		new URL("http://dev1.batch-host.example:8069/IrisService2/servlet/"));
		InputStream response = client.execute(new ByteArrayInputStream("<MessageSet/>".getBytes()));
		int bytesRead = 0;
		byte[] buffer = new byte[10];
		StringBuffer actual = new StringBuffer();
		try {
			while(-1 != bytesRead) {
				bytesRead = response.read(buffer);
				if(-1 != bytesRead) {
					actual.append(new String(buffer, 0, bytesRead));
				}
			}
			fail("expected exception");
		} catch( IOException e) {
			System.out.println(e.getMessage());
		}
	}
}
