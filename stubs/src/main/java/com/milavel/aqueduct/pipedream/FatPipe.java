/*
 * Stand-in for the outside library class com.milavel.aqueduct.pipedream.FatPipe, written from its
 * callers: an in-memory pipe. What is written to its output stream is read from its input
 * stream, on another thread; the input ends once the output is closed.
 */
package com.milavel.aqueduct.pipedream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FatPipe {

    private final String name;
    private byte[] buffer = new byte[0];
    private int readPosition = 0;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean writerClosed = false;
    private boolean readerClosed = false;

    public FatPipe(String name) {
        this.name = name;
    }

    private final InputStream input = new InputStream() {
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (FatPipe.this) {
                while (readPosition == buffer.length) {
                    if (pending.size() > 0) {
                        buffer = pending.toByteArray();
                        pending.reset();
                        readPosition = 0;
                    } else if (writerClosed || readerClosed) {
                        return -1;
                    } else {
                        try {
                            FatPipe.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(name + " interrupted", e);
                        }
                    }
                }
                int count = Math.min(len, buffer.length - readPosition);
                System.arraycopy(buffer, readPosition, b, off, count);
                readPosition += count;
                return count;
            }
        }

        public void close() {
            synchronized (FatPipe.this) {
                readerClosed = true;
                FatPipe.this.notifyAll();
            }
        }
    };

    private final OutputStream output = new OutputStream() {
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (FatPipe.this) {
                if (writerClosed) {
                    throw new IOException(name + " is closed");
                }
                pending.write(b, off, len);
                FatPipe.this.notifyAll();
            }
        }

        public void close() {
            synchronized (FatPipe.this) {
                writerClosed = true;
                FatPipe.this.notifyAll();
            }
        }
    };

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }
}
