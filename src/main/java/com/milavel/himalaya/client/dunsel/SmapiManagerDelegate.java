/*
 * Wraps one SMAPI manager so that send and receive reconnect and retry on failure. The constructor
 * gets a manager from SMAPIManagerFactory, builds the client id and reads the retry limit from the
 * properties bundle. Send and receive then call ensureConnected before each try, and on an
 * SMAPIException they swap in a new manager for the next try. The queue queries connect once with
 * no retry, while acknowledgeReceipt and cancelConnect act on whatever manager is current. Every
 * method that touches the manager is synchronized on the delegate, so no call sees another call's
 * swap half done.
 */
package com.milavel.himalaya.client.dunsel;

import com.thomson.west.smapi.SMAPIException;
import com.thomson.west.smapi.SMAPIManager;
import com.thomson.west.smapi.SMAPIManagerFactory;
import com.thomson.west.smapi.SMAPIMessage;
import com.milavel.himalaya.service.exception.ConfigurationException;
import com.milavel.tugboat.Tugboat;

import java.util.ResourceBundle;

public class SmapiManagerDelegate implements SmapiManagerDelegateInterface {

	public SmapiManagerDelegate( String clientId, String hostId ) throws ConfigurationException {

		// An empty priority leaves the client id equal to clientId.
		this( clientId, hostId, "" );
	}

	public SmapiManagerDelegate( String clientId, String hostId, String priority ) throws ConfigurationException {

		smapi = SMAPIManagerFactory.getSMAPIManager();

		// The priority is appended straight onto the client id, so clientId "A" with priority "1"
		// connects as "A1".
		this.clientId = new StringBuffer().append( clientId ).append( priority ).toString();

		this.hostId = hostId;

		getSmapiManagerDelegateProperties();
	}

	public void getSmapiManagerDelegateProperties() throws ConfigurationException {

		try {

			ResourceBundle properties = Tugboat.getBundle( "properties.SmapiManagerDelegate" );

			// Any failure here becomes a ConfigurationException, whether the bundle or key is
			// missing or the value is not an integer, so the constructor fails instead of leaving
			// the limit at zero.
			queueConnectAttemptLimit = Integer.parseInt(	properties.getString( "queue.connect.attempt.limit" ) );
		}
		catch( Exception exception ) {

			throw new ConfigurationException( exception );
		}
	}

	public synchronized void ensureConnected() throws SMAPIException {

		// A manager that reports connected but stopped is reconnected too.
		if ( !smapi.isConnected() || smapi.isConnectionStopped() ) {

			smapi.connect( clientId, hostId );
		}
	}

	public synchronized boolean isConnected() {

		return smapi.isConnected();
	}

	public synchronized String send( SMAPIMessage smapiMessage ) throws SMAPIException {

		boolean smapiManagerConnected = false;
		int attemptCounter = 0;
		String sendReturnValue = null;
		SMAPIException smapiException = null;

		// Retry with a fresh manager until the send succeeds or the attempt limit is reached
		while ( !smapiManagerConnected && attemptCounter < queueConnectAttemptLimit ) {

			try {

				ensureConnected();
				sendReturnValue = smapi.send( smapiMessage );
				smapiManagerConnected = true;
			} catch ( SMAPIException exception ) {

				smapiException = exception;
				// The failed manager is dropped, and the next pass connects the fresh one through
				// ensureConnected. With a limit of 3 and three failures, the loop ends and the
				// last exception is thrown.
				smapi = SMAPIManagerFactory.getSMAPIManager();
				attemptCounter++;
			}
		}

		if ( !smapiManagerConnected ) {

			throw smapiException;
		}

		return sendReturnValue;
	}

	public synchronized SMAPIMessage receive() throws SMAPIException {

		boolean smapiManagerConnected = false;
		int attemptCounter = 0;
		SMAPIMessage receiveReturnValue = null;
		SMAPIException smapiException = null;

		// Retry with a fresh manager until the receive succeeds or the attempt limit is reached
		while ( !smapiManagerConnected && attemptCounter < queueConnectAttemptLimit ) {

			try {

				ensureConnected();
				receiveReturnValue = smapi.receive();
				smapiManagerConnected = true;
			} catch ( SMAPIException exception ) {

				smapiException = exception;
				smapi = SMAPIManagerFactory.getSMAPIManager();
				attemptCounter++;
			}
		}

		if ( !smapiManagerConnected ) {

			throw smapiException;
		}

		return receiveReturnValue;
	}

	public synchronized void acknowledgeReceipt() throws SMAPIException {

		smapi.acknowledgeReceipt();
	}

	public synchronized void cancelConnect() throws SMAPIException {

		smapi.cancelConnect();
	}

	/**
	 * Unlike send and receive, these queue queries make no retry.
	 */
	public synchronized Integer getSendQueueDepth() throws SMAPIException {

		ensureConnected();
		return smapi.getSendQueueDepth();
	}

	public synchronized Integer getReceiveQueueDepth() throws SMAPIException {

		ensureConnected();
		return smapi.getReceiveQueueDepth();
	}

	public synchronized String getReceiveQueueName() throws SMAPIException {

		ensureConnected();
		return smapi.getReceiveQueueName();
	}

	public synchronized String getSendQueueName() throws SMAPIException {

		ensureConnected();
		return smapi.getSendQueueName();
	}

	private SMAPIManager smapi = null;
	private String clientId = null;
	private String hostId = null;
	private int queueConnectAttemptLimit;
}
