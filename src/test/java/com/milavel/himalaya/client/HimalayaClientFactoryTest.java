package com.milavel.himalaya.client;

import com.milavel.himalaya.service.message.Message;

import java.io.InputStream;
import java.util.List;

import junit.framework.TestCase;

/**
 * Unit tests for HimalayaClientFactory
 */
public class HimalayaClientFactoryTest 
	extends TestCase 
	implements HimalayaClient
{

	/** Constructor for the HimalayaClientFactoryTest object */
	public HimalayaClientFactoryTest(String name) {
		super(name);
	}
	
	  /**
	 * Checks that an unbound service gets a RipTide client.
	 *
	 * @exception  Exception  Exception object
	 */
	public void testDefaultFactory() throws Exception {
		// No binding is set up for this id, so the factory falls through to ServiceLocator; the
		// test depends on that lookup giving a valid URL.
		String serviceId = "TestService";
		HimalayaClient client = HimalayaClientFactory.getClient(serviceId);
		assertTrue(client instanceof HimalayaRipTideClient);
	}

	/**
	 * Checks that a rebound client is returned for its service id.
	 *
	 * @exception  Exception  Exception object
	 */
	public void testReBinding() throws Exception {
		// The test case passes itself in as the client, so what comes back can be checked by its
		// type.
		HimalayaClientFactory.rebind("MyTest", this);
		HimalayaClient client = HimalayaClientFactory.getClient("MyTest");
		assertTrue(client instanceof HimalayaClientFactoryTest);
	}
	
	/**
	 * Checks that clean removes rebound clients.
	 *
	 * @exception  Exception  Exception object
	 */
	public void testClean() throws Exception {
		// Uses the same id as testDefaultFactory, so after clean() this case should return to the
		// default RipTide client.
		HimalayaClientFactory.rebind("TestService", this);
		HimalayaClient client = HimalayaClientFactory.getClient("TestService");
		assertTrue(client instanceof HimalayaClientFactoryTest);
		// Without this call the binding would stay in the static map and affect any later test
		// that asks for "TestService".
		HimalayaClientFactory.clean();
		client = HimalayaClientFactory.getClient("TestService");
		assertTrue(client instanceof HimalayaRipTideClient);
	}

	/**
	 * Not supported by this test client.
	 *
	 * @param  batchInput              ignored
	 * @exception  Exception           Exception object
	 */
	public void add(InputStream batchInput)
		throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this test client; it exists only so the class meets the HimalayaClient
	 * interface.
	 */
	public InputStream checkOut(InputStream xmlIn)
		throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this test client.
	 *
	 * @param  message                 ignored
	 * @exception  Exception           Exception object
	 */
	public void execute(Message message)
		throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this test client.
	 *
	 * @param  xmlIn       ignored
	 * @exception  Exception           Exception object
	 */
	public InputStream execute(InputStream xmlIn)
		throws Exception {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Not supported by this test client.
	 * @param		messageSet a set of messages 
	 * @throws		Exception 
	 */
	public void execute(List messageSet)
		throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this test client.
	 *
	 * @param  xmlIn         ignored
	 * @exception  Exception           Exception object
	 */
	public InputStream get(InputStream xmlIn)
		throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this test client.
	 *
	 * @param  xmlIn         ignored
	 * @exception  Exception           Exception object
	 */
	public InputStream search(InputStream xmlIn)
		throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this test client.
	 *
	 * @param  xmlIn         ignored
	 * @exception  Exception           Exception object
	 */
	public InputStream standardize(InputStream xmlIn)
		throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this test client.
	 */
	public void checkIn(InputStream xmlIn)
		throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this test client.
	 */
	public InputStream update(InputStream xmlIn)
		throws Exception {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Not supported by this test client.
	 */
	public void delete(InputStream xmlIn)
		throws Exception {
		throw new UnsupportedOperationException();
	}
}
