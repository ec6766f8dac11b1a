/*
 * Stand-in for the outside library class com.milavel.aqueduct.pipedream.Pump, written from its
 * callers: an InputStream whose content a subclass's run(in, out) writes on its own thread, begun
 * by start(). A failure in run reaches the reader after what run wrote before it.
 */
package com.milavel.aqueduct.pipedream;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Pump extends InputStream {

    private InputStream in = null;
    private final FatPipe pipe = new FatPipe(getClass().getName());
    private volatile Throwable failure = null;

    public abstract void run(InputStream in, OutputStream out) throws IOException;

    public void setInputStream(InputStream in) {
        this.in = in;
    }

    public void start() {
        Thread thread = new Thread(() -> {
            OutputStream out = pipe.getOutputStream();
            try {
                run(in, out);
            } catch (Throwable t) {
                failure = t;
            } finally {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }, getClass().getName());
        thread.setDaemon(true);
        thread.start();
    }

    public int read() throws IOException {
        return check(pipe.getInputStream().read());
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return check(pipe.getInputStream().read(b, off, len));
    }

    private int check(int result) throws HotPotato {
        if (result == -1 && failure != null) {
            throw new HotPotato(failure);
        }
        return result;
    }

    public void close() throws IOException {
        pipe.getInputStream().close();
    }
}
