package com.milavel.himalaya.service.interfaces;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Search data from the messaging system.
 *
 */
public interface SearchService {

    /**
     * Reads the search request and writes the results to the output.
     */
    public void search ( InputStream inputStream, OutputStream outputStream ) throws Exception;

}
