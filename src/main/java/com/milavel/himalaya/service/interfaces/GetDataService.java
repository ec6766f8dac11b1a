package com.milavel.himalaya.service.interfaces;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Get data from the messaging system.
 *
 */
public interface GetDataService {

    /**
     * Reads the request and writes the matching data to the output stream.
     */
    public void get ( InputStream inputStream, OutputStream outputStream ) throws Exception;

}
