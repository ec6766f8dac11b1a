package com.milavel.himalaya.service.exception;

import com.milavel.exception.HotPotato;

/**
 * Used to delineate exceptions that are caused by an invalid handshake.
 *
 */
public class HandshakeException extends HotPotato {

    /**
     * A handshake check failed; the reason says which check.
     */
    public HandshakeException( String reason ) {
        super( reason );
    }
}
