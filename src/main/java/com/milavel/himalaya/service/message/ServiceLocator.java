package com.milavel.himalaya.service.message;

import com.milavel.tugboat.PreferenceClassLoader;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Service Locator 
 *
 */
public class ServiceLocator
{
	/*Service locator property file*/
	private static final String RESOURCE = "properties.locator";

	/**
	 * Constructor
	 */
	public ServiceLocator()
	{
		
	}
	
	/**
	 * Takes a service name from the locator property file
	 * and returns a URL
	 * 
	 * @param serviceName
	 */
	public static String getServiceUrl( String serviceName ) throws IOException
	{
	    ResourceBundle res = ResourceBundle.getBundle(
		         RESOURCE,
		         Locale.getDefault(),
		         new PreferenceClassLoader());
	    String serviceUrl = "";
	    //ActiveLevel specifies the environment
	    try
	    {
	    	// The environment-specific key is tried first: with active.level set to "dev",
	    	// TestService looks up "dev.TestService". If that lookup fails, including when
	    	// active.level is unset, the bare name is used.
	    	serviceUrl = res.getString( System.getProperty( "active.level" ) + "." + serviceName );
	    }
	    catch( Exception e )
	    {
	    	// A MissingResourceException from this fallback is not caught.
	    	serviceUrl = res.getString( serviceName );
	    }
	    return serviceUrl;
	}
	
}
