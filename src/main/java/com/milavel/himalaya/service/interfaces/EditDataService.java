/*
 * Declares an edit contract in which checkOut reads a request and writes a response, while checkIn
 * only reads input.
 */
package com.milavel.himalaya.service.interfaces;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Edit data in the messaging system.
 *
 */
public interface EditDataService {

    public void checkOut ( InputStream inputStream, OutputStream outputStream ) throws Exception;
    public void checkIn ( InputStream inputStream ) throws Exception;
   
}
