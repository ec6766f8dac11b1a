/*
 * Builds on the queue framework a service whose run only counts and prints each message, and whose
 * data operations answer from the request alone: the read operations copy the input between
 * Document tags, while add, checkIn and delete read the input to its end and answer nothing.
 * Because run always returns null, no processed message is passed on to another service.
 */
package com.milavel.himalaya.service.example;

import com.milavel.himalaya.service.HimalayaService;
import com.milavel.himalaya.service.interfaces.AddService;
import com.milavel.himalaya.service.interfaces.DeleteService;
import com.milavel.himalaya.service.interfaces.EditDataService;
import com.milavel.himalaya.service.interfaces.GetDataService;
import com.milavel.himalaya.service.interfaces.SearchService;
import com.milavel.himalaya.service.interfaces.StandardizeDataService;
import com.milavel.himalaya.service.interfaces.UpdateDataService;
import com.milavel.himalaya.service.message.Message;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The example service the web app binds by default. Each operation does the plainest thing with
 * its input: the data operations answer the request wrapped as a Document, and queued messages
 * are counted.
 */
public class ExampleService extends HimalayaService
    implements AddService, DeleteService, EditDataService, GetDataService,
        SearchService, StandardizeDataService, UpdateDataService {

    /**
     * Count of messages run so far, raised on the queue thread that calls run, so the first
     * message prints as number 1.
     */
    private int processed = 0;

    /**
     * Counts the message; nothing is passed on.
     */
    public Message run(Message message) {
        processed++;
        System.out.println("ExampleService processed message " + processed + ": " + message);
        return null;
    }

    /**
     * Batch messages with any other event id get a receipt but are not queued.
     */
    protected int[] getValidEvents() {
        return new int[] { Message.NEW_DOCUMENT, Message.UPDATE_DOCUMENT, Message.DELETE_DOCUMENT, Message.COMPLETED };
    }

    /**
     * Reading the stream to its end takes in the whole posted body even though none of it is kept.
     */
    public void add(InputStream in) throws Exception {
        in.readAllBytes();
    }

    public void checkIn(InputStream in) throws Exception {
        in.readAllBytes();
    }

    public void delete(InputStream in) throws Exception {
        in.readAllBytes();
    }

    public void checkOut(InputStream in, OutputStream out) throws Exception {
        document(in, out);
    }

    public void get(InputStream in, OutputStream out) throws Exception {
        document(in, out);
    }

    public void standardize(InputStream in, OutputStream out) throws Exception {
        document(in, out);
    }

    public void update(InputStream in, OutputStream out) throws Exception {
        document(in, out);
    }

    public void search(InputStream in, OutputStream out) throws Exception {
        out.write("<Documents opCount=\"1\">".getBytes());
        document(in, out);
        out.write("</Documents>".getBytes());
    }

    /**
     * The request bytes are copied without parsing, so the answer is well-formed XML only if the
     * request was; a request of "q" answers <Document>q</Document>.
     */
    private void document(InputStream in, OutputStream out) throws Exception {
        out.write("<Document>".getBytes());
        in.transferTo(out);
        out.write("</Document>".getBytes());
    }
}
