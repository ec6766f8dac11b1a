/*
 * Checks that a ReflectingPump reads back what the named method of the given object writes. It
 * also checks that an exception thrown by that method reaches the reader after the bytes written
 * before the throw.
 */
package com.milavel.himalaya.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

public class ReflectingPumpTest extends TestCase {

    /**
     * Both methods are public with the (InputStream, OutputStream) signature, which getMethod
     * needs to find them by name.
     */
    public static class Echo {
        public void upper(InputStream in, OutputStream out) throws IOException {
            out.write(new String(in.readAllBytes()).toUpperCase().getBytes());
        }

        public void fail(InputStream in, OutputStream out) throws IOException {
            out.write("partial".getBytes());
            throw new IOException("method failed");
        }
    }

    public void testReadsWhatTheMethodWrites() throws Exception {
        ReflectingPump pump = new ReflectingPump(new ByteArrayInputStream("abc".getBytes()), new Echo(), "upper");
        assertEquals("ABC", new String(pump.readAllBytes()));
    }

    public void testFailureOfTheMethodReachesTheReader() throws Exception {
        ReflectingPump pump = new ReflectingPump(new ByteArrayInputStream(new byte[0]), new Echo(), "fail");
        byte[] buffer = new byte[7];
        // The seven bytes written before the throw are still delivered in full.
        assertEquals(7, pump.read(buffer));
        assertEquals("partial", new String(buffer));
        try {
            // The second read fails with the method's own message, carried through the HotPotato
            // that run builds from the invocation's cause.
            pump.read(buffer);
            fail("expected exception");
        } catch (IOException e) {
            assertEquals("method failed", e.getMessage());
        }
    }
}
