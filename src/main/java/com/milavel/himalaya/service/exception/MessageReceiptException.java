package com.milavel.himalaya.service.exception;

import com.milavel.exception.HotPotato;

/**
 * Used to delineate exceptions that are caused by failure to read a message
 * completely.
 *
 */
public class MessageReceiptException extends HotPotato {

    /**
     * Wraps the exception that stopped the message from being read completely.
     */
    public MessageReceiptException( Exception e ) {
        super( e );
    }
}
