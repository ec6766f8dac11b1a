package com.milavel.himalaya.service.exception;

import com.milavel.exception.HotPotato;

/**
 * Used to delineate exceptions that warrant trying the operation again.
 *
 */
public class RetryException extends HotPotato {

    /**
     * Callers may repeat the failed operation after catching this.
     */
    public RetryException( Exception e ) {
        super( e );
    }
}
