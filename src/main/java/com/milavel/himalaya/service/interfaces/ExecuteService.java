package com.milavel.himalaya.service.interfaces;

import com.milavel.himalaya.service.message.Message;

/**
 * Allows for custom handling of certain events.
 *
 */
public interface ExecuteService {

    /**
     * Runs custom handling for a single message.
     */
    public void execute ( Message message ) throws Exception;

}
