package com.milavel.himalaya.service.exception;

import com.milavel.exception.HotPotato;

/**
 * Used to delineate exceptions that should get no further action.
 *
 */
public class IgnoreException extends HotPotato {

    /**
     * Callers treat this cause as needing no further action.
     */
    public IgnoreException( Exception e ) {
        super( e );
    }
}
