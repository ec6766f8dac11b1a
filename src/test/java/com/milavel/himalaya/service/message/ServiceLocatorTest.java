package com.milavel.himalaya.service.message;

import junit.framework.TestCase;

/**
 * Service Locator Test
 */
public class ServiceLocatorTest extends TestCase
{

	/**
	 * testGetServiceUrl needs a properties.locator bundle that maps TestService, with or without
	 * the active.level prefix, to the expected URL.
	 */
	public ServiceLocatorTest(String name) 
	{
		super(name);
	}
	
	/**
	 * Verifies that getServiceUrl returns the correct service url
	 * based on a given service name
	 * 
	 * @throws Exception
	 */
	public void testGetServiceUrl() throws Exception
	{
		//test reading the url by giving a service name parameter
		assertEquals("http://dev.services.example/TestService/servlet/", 
				ServiceLocator.getServiceUrl("TestService"));
	}
}
