/*
 * Stand-in for the outside library class com.milavel.utilities.xml.EntityEncodedInputStream,
 * written from its callers and the tests that pin it down: reads another stream with every "&"
 * (the start of an entity) written as "$#" and every "$" doubled, so the text holds no entity
 * that an XML round trip would resolve. EntityEncoding.decode undoes it.
 */
package com.milavel.utilities.xml;

import java.io.IOException;
import java.io.InputStream;

public class EntityEncodedInputStream extends InputStream {

    private final InputStream in;
    private int pending = -1;

    public EntityEncodedInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (pending != -1) {
            int b = pending;
            pending = -1;
            return b;
        }
        int b = in.read();
        if (b == '&') {
            pending = '#';
            return '$';
        }
        if (b == '$') {
            pending = '$';
        }
        return b;
    }

    public void close() throws IOException {
        in.close();
    }
}
