package com.milavel.himalaya.service.exception;

import com.milavel.exception.HotPotato;

/**
 * Used to delineate exceptions that are caused by a malformed or invalid
 * configuration file.
 *
 */
public class ConfigurationException extends HotPotato {

    /**
     * Wraps an exception raised while the configuration was being read or interpreted.
     */
    public ConfigurationException( Exception e ) {
        super( e );
    }


    /**
     * Use when no underlying exception exists, only a reason to report.
     */
    public ConfigurationException( String reason ) {
        super( reason );
    }
}
