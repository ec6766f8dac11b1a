package com.milavel.himalaya.service.exception;

import com.milavel.exception.HotPotato;

/**
 * Used to delineate exceptions that are caused by attempts to transfer a
 * file.
 *
 */
public class FileTransferException extends HotPotato {

    /**
     * Wraps the exception thrown while the file was being transferred.
     */
    public FileTransferException( Exception e ) {
        super( e );
    }


    /**
     * Adds a reason alongside the cause, such as which transfer failed.
     */
    public FileTransferException( String reason, Exception e ) {
        super( reason, e );
    }

}
