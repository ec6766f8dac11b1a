/*
 * Hands out SMAPI delegates keyed by clientId + priority + hostId. It returns an instance bound
 * there with rebind when one exists, and otherwise builds a new SmapiManagerDelegate on each call;
 * clean drops all bindings.
 */
package com.milavel.himalaya.client.dunsel;

import com.milavel.himalaya.service.exception.ConfigurationException;

import java.util.HashMap;

public class SmapiManagerDelegateFactory {

	public static SmapiManagerDelegateInterface getDelegate( String clientId, String hostId, String priority ) throws ConfigurationException {

		Object theObject = fakeBindings.get( new StringBuffer().append( clientId ).append( priority ).append( hostId ).toString() );
		if ( null == theObject ) {

			// Unbound delegates are not stored, so two calls give two separate managers.
			theObject = new SmapiManagerDelegate( clientId, hostId, priority );
		}
		return (SmapiManagerDelegateInterface) theObject;
	}

	public static void clean() {

		fakeBindings.clear();
	}

	public static void rebind( String clientId, String hostId, String priority, SmapiManagerDelegateInterface smapiManagerDelegateInterface ) {

		fakeBindings.put( new StringBuffer().append( clientId ).append( priority ).append( hostId ).toString(), smapiManagerDelegateInterface );
	}


	private static HashMap fakeBindings = new HashMap();
}
