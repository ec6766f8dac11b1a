/*
 * Declares a single operation that reads from an input stream and writes to an output stream.
 */
package com.milavel.himalaya.service.interfaces;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Standardize data in the database.
 *
 */
public interface StandardizeDataService {

    public void standardize( InputStream inputStream, OutputStream outputStream ) throws Exception;
   
}
