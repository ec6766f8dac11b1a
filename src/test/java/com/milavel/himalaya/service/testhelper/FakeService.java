package com.milavel.himalaya.service.testhelper;

import com.milavel.himalaya.service.HimalayaService;
import com.milavel.himalaya.service.interfaces.AddService;
import com.milavel.himalaya.service.interfaces.EditDataService;
import com.milavel.himalaya.service.interfaces.GetDataService;
import com.milavel.himalaya.service.interfaces.SearchService;
import com.milavel.himalaya.service.message.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Implements the search, add, edit and get interfaces so it can be bound wherever any of them is
 * expected. Every operation throws UnsupportedOperationException, so only its type and
 * serializability are usable.
 */
public class FakeService extends HimalayaService
    implements Serializable,
        SearchService,
        AddService,
        EditDataService,
        GetDataService {
    /**
     * Not supported; always throws.
     * @param message the message to be worked on
     * @return never returns normally
     */
    public Message
        run(Message message) throws Exception {
        throw new UnsupportedOperationException("Not supported for testing");
    }

    /**
     * Searches; not supported, always throws.
     * @param xmlIn the XML document to use, passed in the stream
     * @param xmlOut the stream that receives the results
     */
    public void search(InputStream xmlIn, OutputStream xmlOut)
        throws Exception {
        throw new UnsupportedOperationException("Not supported for testing");
    }

    /**
     * Inserts; not supported, always throws.
     * @param xmlIn the XML document to use, passed in the stream
     */
    public void add(java.io.InputStream xmlIn) throws Exception {
        throw new UnsupportedOperationException("Not supported for testing");
    }

    /**
     * Checks out; not supported, always throws.
     * @param xmlIn the XML document to use, passed in the stream
     * @param xmlOut the stream that receives the results
     */
    public void checkOut(java.io.InputStream xmlIn,
        java.io.OutputStream xmlOut)
        throws Exception {
        throw new UnsupportedOperationException("Not supported for testing");
    }

    /**
     * Gets; not supported, always throws.
     * @param xmlIn the XML document to use, passed in the stream
     * @param xmlOut the stream that receives the results
     */
    public void get(java.io.InputStream xmlIn,
        OutputStream xmlOut)
        throws Exception {
        throw new UnsupportedOperationException("Not supported for testing");
    }

    /**
     * Checks in; not supported, always throws.
     * @param xmlIn the XML document to use, passed in the stream
     */
    public void checkIn(java.io.InputStream xmlIn) throws Exception {
        throw new UnsupportedOperationException("Not supported for testing");
    }

    /**
     * Public field that tests may set and read; this class never reads or writes it.
     */
    public String test = null;

    /**
     * Get an array of valid events; not supported, always throws.
     * @undocumented
     */
    protected int[] getValidEvents() {
        // Even the event lookup throws, so any code that asks this service for its valid events
        // fails.
        throw new UnsupportedOperationException("Not supported for testing");
    }
}
