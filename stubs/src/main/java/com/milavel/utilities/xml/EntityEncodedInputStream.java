/*
 * Stand-in for the outside library class com.milavel.utilities.xml.EntityEncodedInputStream,
 * written from its callers: reads another stream with the XML reserved characters
 * replaced by their entities. EntityEncoding.decode undoes it.
 */
package com.milavel.utilities.xml;

import java.io.IOException;
import java.io.InputStream;

public class EntityEncodedInputStream extends InputStream {

    private final InputStream in;
    private byte[] pending = new byte[0];
    private int next = 0;

    public EntityEncodedInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (next < pending.length) {
            return pending[next++] & 0xff;
        }
        int b = in.read();
        String entity = b < 0 ? null : EntityEncoding.entityOf((char) b);
        if (entity == null) {
            return b;
        }
        pending = entity.getBytes("US-ASCII");
        next = 1;
        return pending[0];
    }

    public void close() throws IOException {
        in.close();
    }
}
