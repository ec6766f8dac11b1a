package com.milavel.himalaya.client;

import com.milavel.himalaya.service.message.ServiceLocator;

import java.net.URL;
import java.util.HashMap;

/**
 * Manages HimalayaClients and hands then back to other methods and classes.
 */
public class HimalayaClientFactory {

	/**
	 * Returns the client bound to the service id, or a new RipTide client for the
	 * service's located url when nothing is bound.
	 * @param serviceId   the id of the service to return a client for.
	 * @return the client
	 * @exception Exception Exception object
	 */
	public static HimalayaClient getClient(String serviceId) throws Exception {
	    
		// A binding set through rebind always takes priority; only a service id with no binding
		// reaches ServiceLocator.
		Object client = fakeBindings.get(serviceId);
		URL url = null;
		if (null == client) {
			// Building the URL throws MalformedURLException if the located string is not a valid
			// URL, and no client is created in that case.
			url = new URL(ServiceLocator.getServiceUrl(serviceId));
			// A new client is built on each unbound call and is not cached, so two calls return
			// different instances.
			client = new HimalayaRipTideClient(url);
		}
		return (HimalayaClient)client;
	}
	
	/**
	 * Removes all fakeBindings from the factory.
	 */
	public static void clean() {
		// The bindings are static and shared by every caller in the class loader, so tests that
		// rebind should call this afterwards or later tests will see their fake clients.
		fakeBindings.clear();
	}	
	
	 /**
	 *  Binds a client to a service id, overriding the default lookup.
	 *
	 * @param  serviceId   the id of the service
	 * @param  client      the client to return for that service
	 */
	public static void rebind(String serviceId, HimalayaClient client) {
		// A second rebind for the same id replaces the earlier client.
		fakeBindings.put(serviceId, client);
	}
	
	private static HashMap fakeBindings = new HashMap();
}
