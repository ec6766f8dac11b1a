package com.milavel.himalaya.service.interfaces;

import java.io.InputStream;

/**
 * Insert data into the messaging system.
 *
 */
public interface AddService {

    /**
     * Reads the data to insert from the stream; any failure propagates.
     */
    public void add ( InputStream inputStream ) throws Exception;

}
