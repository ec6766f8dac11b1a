package com.milavel.himalaya.service.interfaces;

import com.milavel.himalaya.service.message.Message;

/**
 * Provide control of the messaging queue.
 *
 */
public interface QueueControlService {

    /**
     * Applies the queue control action described by the message.
     */
    public void queueControl ( Message message ) throws Exception;

}
