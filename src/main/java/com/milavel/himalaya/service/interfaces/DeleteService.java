package com.milavel.himalaya.service.interfaces;

import java.io.InputStream;

/**
 * Delete data from the messaging system.
 *
 */
public interface DeleteService {

    /**
     * Reads a description of what to delete from the stream.
     */
    public void delete ( InputStream inputStream ) throws Exception;

}
