package com.milavel.himalaya.service.exception;

import com.milavel.exception.HotPotato;

/**
 * Used to delineate exceptions that are caused by attempts to access the
 * database.
 *
 */
public class DatabaseAccessException extends HotPotato {

    /**
     * Wraps the exception thrown by the failed database access.
     */
    public DatabaseAccessException( Exception e ) {
        super( e );
    }
}
