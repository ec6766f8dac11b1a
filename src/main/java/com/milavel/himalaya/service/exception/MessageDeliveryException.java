package com.milavel.himalaya.service.exception;

import com.milavel.exception.HotPotato;

/**
 * Used to delineate exceptions that are caused by failure to deliver a
 * message.
 *
 */
public class MessageDeliveryException extends HotPotato {

    /**
     * Wraps the exception that stopped the message from being delivered.
     */
    public MessageDeliveryException( Exception e ) {
        super( e );
    }
}
