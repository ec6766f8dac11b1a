package com.milavel.himalaya.service.exception;

import com.milavel.exception.HotPotato;

/**
 * Used to delineate exceptions that are caused by a parameter
 * not being supported by the server.
 *
 */
public class UnsupportedParameterException extends HotPotato {

    /**
     * Wraps the exception raised while the parameter was being handled.
     */
    public UnsupportedParameterException( Exception e ) {
        super( e );
    }


    /**
     * The message is the name of the parameter the server does not support.
     */
    public UnsupportedParameterException( String parameter ) {
        super( parameter );
    }
}
