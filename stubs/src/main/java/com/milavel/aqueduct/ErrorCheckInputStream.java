/*
 * Stand-in for the outside library class com.milavel.aqueduct.ErrorCheckInputStream, written from
 * its callers: passes a response stream through, and makes a failed exchange reach its reader as
 * an IOException: a failure while reading, or the faucet's own failure once the stream ends.
 */
package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;

public class ErrorCheckInputStream extends InputStream {

    private final InputStream in;
    private final Faucet faucet;

    public ErrorCheckInputStream(InputStream in, Faucet faucet) {
        this.in = in;
        this.faucet = faucet;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int result;
        try {
            result = in.read(b, off, len);
        } catch (RuntimeException e) {
            throw new HotPotato(e);
        }
        if (result == -1) {
            faucet.checkError();
        }
        return result;
    }

    public void close() throws IOException {
        in.close();
    }
}
