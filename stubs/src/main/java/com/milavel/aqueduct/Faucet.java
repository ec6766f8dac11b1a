/*
 * Stand-in for the outside library type com.milavel.aqueduct.Faucet, written from its callers:
 * posts a request body to a URL and answers the response stream.
 */
package com.milavel.aqueduct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public interface Faucet {

    InputStream post(URL url, InputStream data) throws IOException;

    /** Throws the failure of the last exchange, if it failed. */
    void checkError() throws IOException;
}
