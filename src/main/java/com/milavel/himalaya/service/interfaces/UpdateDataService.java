package com.milavel.himalaya.service.interfaces;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Update data from the messaging system.
 *
 */
public interface UpdateDataService {

    /**
     * Reads the update request and writes the outcome to the output.
     */
    public void update( InputStream inputStream, OutputStream outputStream ) throws Exception;

}
