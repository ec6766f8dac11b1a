package com.milavel.himalaya.service;

import com.milavel.himalaya.client.HimalayaClientFactory;
import com.milavel.himalaya.service.exception.UnsupportedParameterException;
import com.milavel.himalaya.service.interfaces.ExecuteService;
import com.milavel.himalaya.service.interfaces.QueueControlService;
import com.milavel.himalaya.service.message.AddMessageHandler;
import com.milavel.himalaya.service.message.Message;
import com.milavel.himalaya.service.message.MessageBroker;
import com.milavel.himalaya.service.message.MessageStorageUnit;
import com.milavel.himalaya.service.message.MessageXmlCodec;
import com.milavel.tugboat.PreferenceReservoir;
import com.milavel.utilities.xml.ValidatingXmlParser;
import com.milavel.utilities.xml.XmlHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * The framework part of a Himalaya service: queues the messages posted to it, takes them off the
 * queue one at a time and hands each to run. A concrete service supplies run and getValidEvents.
 */
public abstract class HimalayaService implements ExecuteService, QueueControlService {

    /** The thread taking messages off the queue; null once stopped. */
    private volatile Thread processor = null;

    /**
     * Processes one message taken off the queue. A message returned goes on to the service its
     * receiver id names.
     */
    public abstract Message run(Message message) throws Exception;

    /**
     * The event ids this service accepts in a batch.
     */
    protected abstract int[] getValidEvents();

    /**
     * Puts the message on the queue.
     */
    public void execute(Message message) throws Exception {
        MessageBroker.add(message);
    }

    /**
     * Queues the messages of a posted MessageSet whose events are valid and writes a
     * MessageResultSet of receipts for all of them.
     */
    public void execute(InputStream in, OutputStream out) throws Exception {
        // Each valid event id becomes a key mapped to TRUE. An id that getValidEvents lists twice
        // ends up as one key.
        HashMap validEvents = new HashMap();
        int[] events = getValidEvents();
        for (int i = 0; i < events.length; i++) {
            validEvents.put(new Integer(events[i]), Boolean.TRUE);
        }
        ValidatingXmlParser parser = new ValidatingXmlParser(in, null);
        parser.setContentHandler(new AddMessageHandler(MessageBroker.getInstance(), validEvents, out));
        parser.parseXml();
    }

    /**
     * Cancels the queued messages of the document ids in a KeyValueSet and writes them out as a
     * MessageSet.
     */
    public void cancel(InputStream in, OutputStream out) throws Exception {
        final List documentIds = new ArrayList();
        ValidatingXmlParser parser = new ValidatingXmlParser(in, null);
        parser.setContentHandler(new XmlHandler() {
            // value is null outside a keyValue element, so text between other elements is not
            // collected.
            private StringBuffer value = null;

            public void startElement(String uri, String name, String qName, Attributes atts) {
                if (qName.equals("keyValue")) {
                    value = new StringBuffer();
                }
            }

            public void characters(char[] ch, int start, int length) {
                if (value != null) {
                    // A parser may split one element's text across several characters calls, so
                    // the chunks are appended.
                    value.append(ch, start, length);
                }
            }

            public void endElement(String uri, String name, String qName) {
                if (qName.equals("keyValue")) {
                    // trim drops the whitespace around the id that indentation or line breaks
                    // leave.
                    documentIds.add(value.toString().trim());
                    value = null;
                }
            }
        });
        parser.parseXml();

        // Nothing is cancelled or written until the whole request has parsed, so a malformed
        // request throws before any output.
        MessageXmlCodec codec = new MessageXmlCodec();
        out.write("<MessageSet>".getBytes());
        for (Iterator i = MessageBroker.cancel(documentIds).iterator(); i.hasNext();) {
            codec.encode((Message) i.next(), out);
        }
        out.write("</MessageSet>".getBytes());
    }

    /**
     * Suspends the queue for a SUSPEND_QUEUE message and resumes it for RESUME_QUEUE.
     */
    public void queueControl(Message message) throws Exception {
        if (message.getEventId() == Message.SUSPEND_QUEUE) {
            MessageBroker.suspend();
        } else if (message.getEventId() == Message.RESUME_QUEUE) {
            MessageBroker.resume();
        } else {
            throw new UnsupportedParameterException("eventId " + message.getEventId());
        }
    }

    /**
     * Starts taking messages off the queue on a thread of its own.
     */
    public synchronized void start() {
        // A second start replaces processor. The earlier thread then fails the loop check in
        // process and ends after its current message.
        processor = new Thread(this::process, getClass().getName());
        // As a daemon, the thread does not keep the JVM alive at shutdown.
        processor.setDaemon(true);
        processor.start();
    }

    /**
     * Stops taking messages off the queue.
     */
    public synchronized void stop() {
        if (processor != null) {
            processor.interrupt();
            // With processor cleared, the loop in process ends at its next check, and an exception
            // raised by the interrupt skips suspendFor.
            processor = null;
        }
    }

    /**
     * Runs each queued message and removes it. When that fails, the message is put back, the
     * queue suspended and the failure recorded where QueueManager shows it. A failure caused by
     * stop does not suspend the queue.
     */
    protected void process() {
        while (processor == Thread.currentThread()) {
            MessageStorageUnit unit = null;
            try {
                unit = MessageBroker.next();
                // A null from next ends this thread. Processing resumes only through another
                // start.
                if (unit == null) {
                    return;
                }
                Message result = run(unit.getMessage());
                if (result != null) {
                    HimalayaClientFactory.getClient(result.getReceiverId()).execute(result);
                }
                // Removal comes only after run and any forwarding have succeeded, so a failure in
                // either leaves the unit for suspendFor to restore.
                MessageBroker.remove(unit);
            } catch (Exception e) {
                if (processor == Thread.currentThread()) {
                    suspendFor(unit, e);
                }
            }
        }
    }

    private void suspendFor(MessageStorageUnit unit, Exception failure) {
        try {
            if (unit != null) {
                // unit is still null when next itself threw, so there is nothing to put back.
                MessageBroker.restore(unit);
            }
            MessageBroker.suspend();
            // String.valueOf turns a null failure message into "null", since escape cannot take
            // null.
            String error = "<error class=\"" + failure.getClass().getName()
                + "\" message=\"" + PropertyFileXmlWriter.escape(String.valueOf(failure.getMessage()))
                + "\" timestamp=\"" + new Date() + "\"/>";
            PreferenceReservoir registry = new PreferenceReservoir();
            // The stream found here only decides between update and insert, and it is closed
            // unread.
            InputStream existing = registry.find("suspendqueue", "failure.properties");
            if (existing != null) {
                existing.close();
                registry.update("suspendqueue", "failure.properties", new ByteArrayInputStream(error.getBytes()));
            } else {
                registry.insert("suspendqueue", "failure.properties", new ByteArrayInputStream(error.getBytes()));
            }
        } catch (Exception e) {
            // A failure while recording is printed and dropped, so the original failure is still
            // printed and the loop goes on.
            e.printStackTrace();
        }
        failure.printStackTrace();
    }
}
