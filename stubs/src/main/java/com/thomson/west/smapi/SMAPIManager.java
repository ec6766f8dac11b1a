/*
 * Stand-in for the SMAPI message-queue middleware's com.thomson.west.smapi.SMAPIManager, which
 * can't be had here: a plain in-JVM queue per host. The hosts served are those the system property
 * smapi.hosts lists, comma separated ("localhost" by default). A message sent through a host is
 * received through it and stays at the head of its queue until it is acknowledged.
 */
package com.thomson.west.smapi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SMAPIManager {

    private static final Map queues = new HashMap();
    private static int sent = 0;

    private String hostId = null;
    private LinkedList queue = null;
    private boolean received = false;

    public synchronized void connect(String clientId, String hostId) throws SMAPIException {
        if (!Arrays.asList(System.getProperty("smapi.hosts", "localhost").split(",")).contains(hostId)) {
            throw new SMAPIException("host " + hostId + " is not served");
        }
        synchronized (queues) {
            queue = (LinkedList) queues.get(hostId);
            if (queue == null) {
                queues.put(hostId, queue = new LinkedList());
            }
        }
        this.hostId = hostId;
    }

    public synchronized boolean isConnected() {
        return queue != null;
    }

    public synchronized boolean isConnectionStopped() {
        return false;
    }

    public synchronized void cancelConnect() {
        queue = null;
        received = false;
    }

    private LinkedList connected() throws SMAPIException {
        if (queue == null) {
            throw new SMAPIException("not connected");
        }
        return queue;
    }

    /** Puts the message at the tail of the host's queue and answers its id. */
    public synchronized String send(SMAPIMessage message) throws SMAPIException {
        LinkedList queue = connected();
        synchronized (queue) {
            queue.addLast(message);
        }
        synchronized (queues) {
            return hostId + "-" + (++sent);
        }
    }

    /** The message at the head of the host's queue, or null when it is empty. */
    public synchronized SMAPIMessage receive() throws SMAPIException {
        LinkedList queue = connected();
        synchronized (queue) {
            received = !queue.isEmpty();
            return received ? (SMAPIMessage) queue.getFirst() : null;
        }
    }

    /** Takes the message last received off the queue. */
    public synchronized void acknowledgeReceipt() throws SMAPIException {
        LinkedList queue = connected();
        if (!received) {
            throw new SMAPIException("no message received to acknowledge");
        }
        synchronized (queue) {
            queue.removeFirst();
        }
        received = false;
    }

    public synchronized Integer getSendQueueDepth() throws SMAPIException {
        return depth();
    }

    public synchronized Integer getReceiveQueueDepth() throws SMAPIException {
        return depth();
    }

    private Integer depth() throws SMAPIException {
        LinkedList queue = connected();
        synchronized (queue) {
            return Integer.valueOf(queue.size());
        }
    }

    public synchronized String getSendQueueName() throws SMAPIException {
        connected();
        return hostId;
    }

    public synchronized String getReceiveQueueName() throws SMAPIException {
        connected();
        return hostId;
    }
}
