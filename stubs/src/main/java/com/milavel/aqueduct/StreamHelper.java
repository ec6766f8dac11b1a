/*
 * Stand-in for the outside library class com.milavel.aqueduct.StreamHelper, written from its
 * callers: reads a stream to its end as text in the platform charset, the one the callers'
 * String.getBytes() use.
 */
package com.milavel.aqueduct;

import java.io.IOException;
import java.io.InputStream;

public class StreamHelper {

    public static String toString(InputStream in) throws IOException {
        return new String(in.readAllBytes());
    }
}
