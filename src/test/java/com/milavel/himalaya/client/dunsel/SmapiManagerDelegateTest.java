/*
 * Checks the delegate that the factory returns for a client. Messages sent to a served host are
 * received in the order they were sent. A receive keeps returning the same message until its
 * receipt is acknowledged. A send to an unserved host throws and leaves the delegate disconnected.
 */
package com.milavel.himalaya.client.dunsel;

import com.thomson.west.smapi.SMAPIException;
import com.thomson.west.smapi.SMAPIMessage;

import junit.framework.TestCase;

public class SmapiManagerDelegateTest extends TestCase {

    public void testSendReceiveAndAcknowledge() throws Exception {
        SmapiManagerDelegateInterface delegate = SmapiManagerDelegateFactory.getDelegate("client", "localhost", "");
        SMAPIMessage first = new SMAPIMessage("first");
        SMAPIMessage second = new SMAPIMessage("second");
        assertNotNull(delegate.send(first));
        assertNotNull(delegate.send(second));
        assertTrue(delegate.isConnected());
        assertEquals(2, delegate.getSendQueueDepth().intValue());
        assertEquals("localhost", delegate.getSendQueueName());
        assertEquals("localhost", delegate.getReceiveQueueName());

        // The second receive returns the same first message because its receipt has not been
        // acknowledged yet; acknowledging it drops it and leaves a receive depth of 1.
        assertSame(first, delegate.receive());
        assertSame(first, delegate.receive());
        delegate.acknowledgeReceipt();
        assertEquals(1, delegate.getReceiveQueueDepth().intValue());
        assertSame(second, delegate.receive());
        delegate.acknowledgeReceipt();
        assertEquals(0, delegate.getReceiveQueueDepth().intValue());
        assertNull(delegate.receive());
    }

    public void testSendToUnreachableHostGivesUpWithTheLastFailure() throws Exception {
        SmapiManagerDelegateInterface delegate = SmapiManagerDelegateFactory.getDelegate("client", "unreachable", "");
        try {
            delegate.send(new SMAPIMessage("lost"));
            fail("expected exception");
        } catch (SMAPIException e) {
            // The exception names the host, so the failure from this send is the one reported.
            assertEquals("host unreachable is not served", e.getMessage());
        }
        assertFalse(delegate.isConnected());
    }
}
