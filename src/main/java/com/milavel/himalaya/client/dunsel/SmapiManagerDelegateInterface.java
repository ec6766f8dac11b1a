/*
 * Declares the operations SmapiManagerDelegate implements, so SmapiManagerDelegateFactory.rebind
 * can put any other implementation in its place for a given client, priority and host.
 */
package com.milavel.himalaya.client.dunsel;

import com.thomson.west.smapi.SMAPIException;
import com.thomson.west.smapi.SMAPIMessage;

public interface SmapiManagerDelegateInterface {

	void ensureConnected() throws SMAPIException;

	boolean isConnected();

	/**
	 * Returns whatever the underlying SMAPI send returns.
	 */
	String send( SMAPIMessage theMessage ) throws SMAPIException;

	SMAPIMessage receive() throws SMAPIException;

	void acknowledgeReceipt() throws SMAPIException;

	void cancelConnect() throws SMAPIException;

	Integer getSendQueueDepth() throws SMAPIException;

	Integer getReceiveQueueDepth() throws SMAPIException;

	String getReceiveQueueName() throws SMAPIException;

	String getSendQueueName() throws SMAPIException;
}
