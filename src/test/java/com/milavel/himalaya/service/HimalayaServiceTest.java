/*
 * Drives a small HimalayaService subclass against the real MessageBroker and its database storage.
 * The batch and cancel tests go through the XML stream methods, and queue control is checked
 * through the stored suspended flag. The loop tests start the queue thread and wait on the list of
 * messages run. Each test begins and ends with the queue resumed and drained, so messages from one
 * test never reach the next, and tearDown also clears client bindings.
 */
package com.milavel.himalaya.service;

import com.milavel.himalaya.client.HimalayaClient;
import com.milavel.himalaya.client.HimalayaClientFactory;
import com.milavel.himalaya.service.message.DatabaseMessageStorage;
import com.milavel.himalaya.service.message.Message;
import com.milavel.himalaya.service.message.MessageBroker;
import com.milavel.himalaya.service.message.MessageStorageUnit;
import com.milavel.himalaya.service.message.MessageTrackingInformation;
import com.milavel.tugboat.PreferenceReservoir;
import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * The framework part of HimalayaService, through the real MessageBroker on the test database.
 */
public class HimalayaServiceTest extends TestCase {

    /** Runs messages as the test sets: records them, answers a message, or fails. */
    static class TestService extends HimalayaService {
        /**
         * Messages run, in order. It is also the monitor that run notifies and awaitRuns waits on,
         * so every access synchronizes on it.
         */
        final List ran = new ArrayList();
        Message answer = null;
        /**
         * When set, run records the message first and then throws, so awaitRuns still sees the run
         * before process suspends the queue.
         */
        Exception failure = null;

        public Message run(Message message) throws Exception {
            synchronized (ran) {
                ran.add(message);
                ran.notifyAll();
            }
            if (failure != null) {
                throw failure;
            }
            return answer;
        }

        protected int[] getValidEvents() {
            return new int[] { Message.NEW_DOCUMENT };
        }
    }

    private final TestService service = new TestService();

    protected void setUp() throws Exception {
        System.setProperty("tugboat.preferences", Files.createTempDirectory("preferences").toString());
        // An earlier test may leave the queue suspended, so the queue is resumed before draining,
        // as the failure test also does before its own takeNext.
        MessageBroker.resume();
        emptyQueue();
    }

    protected void tearDown() throws Exception {
        // Stopping first sets processor to null, so the loop in process and its catch stop acting
        // while the queue is drained.
        service.stop();
        HimalayaClientFactory.clean();
        MessageBroker.resume();
        emptyQueue();
    }

    /**
     * The loop body is empty because takeNext removes each unit itself.
     */
    private void emptyQueue() throws Exception {
        while (takeNext() != null) {
        }
    }

    /** Takes the next queued message off the queue and answers its document id. */
    private static String takeNext() throws Exception {
        // Removes the unit just as process would after a successful run.
        MessageStorageUnit unit = MessageBroker.nextNoWait();
        if (unit == null) {
            return null;
        }
        MessageBroker.remove(unit);
        return unit.getMessage().getDocumentId();
    }

    private static Message message(String documentId) {
        return new Message(documentId, Message.NEW_DOCUMENT, new MessageTrackingInformation("sender"));
    }

    private static boolean isSuspended() throws Exception {
        return ((Boolean) new DatabaseMessageStorage().getQueueProperties().get("is.suspended")).booleanValue();
    }

    /**
     * Waits up to 10 s, in 100 ms steps, for run to have recorded count messages. The closing
     * assertEquals fails with the actual count both on a timeout and when more messages ran than
     * expected.
     */
    private void awaitRuns(int count) throws Exception {
        synchronized (service.ran) {
            long end = System.currentTimeMillis() + 10000;
            while (service.ran.size() < count && System.currentTimeMillis() < end) {
                service.ran.wait(100);
            }
        }
        assertEquals(count, service.ran.size());
    }

    /**
     * The cancel test shows NEW_DOCUMENT encoded as eventId 11, the only valid event here. So both
     * messages get a receipt, but only "valid" is queued.
     */
    public void testBatchQueuesValidEventsAndAnswersReceipts() throws Exception {
        String batch = "<MessageSet><Message documentId=\"valid\" eventId=\"11\" senderId=\"me\"/>"
            + "<Message documentId=\"invalid\" eventId=\"12\" senderId=\"me\"/></MessageSet>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.execute(new ByteArrayInputStream(batch.getBytes()), out);

        String receipts = out.toString();
        assertTrue(receipts, receipts.startsWith("<MessageResultSet>") && receipts.endsWith("</MessageResultSet>"));
        assertTrue(receipts, receipts.matches(".*documentId=\"valid\"[^>]*result=\"received\".*"));
        assertTrue(receipts, receipts.matches(".*documentId=\"invalid\"[^>]*result=\"invalid event id\".*"));
        assertEquals("valid", takeNext());
        assertNull(takeNext());
    }

    public void testCancelAnswersTheCancelledMessages() throws Exception {
        service.execute(message("keep"));
        service.execute(message("drop"));
        String request = "<KeyValueSet><keyValue contentType=\"java.lang.String\">drop</keyValue></KeyValueSet>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.cancel(new ByteArrayInputStream(request.getBytes()), out);

        // The cancelled message comes back through MessageXmlCodec with the sender from its
        // tracking information, and the kept one stays queued.
        assertEquals("<MessageSet><Message documentId=\"drop\" eventId=\"11\" senderId=\"sender\"/></MessageSet>", out.toString());
        assertEquals("keep", takeNext());
        assertNull(takeNext());
    }

    public void testQueueControlSuspendsAndResumes() throws Exception {
        service.queueControl(new Message("q", Message.SUSPEND_QUEUE, new MessageTrackingInformation("me")));
        assertTrue(isSuspended());
        service.queueControl(new Message("q", Message.RESUME_QUEUE, new MessageTrackingInformation("me")));
        assertFalse(isSuspended());
    }

    public void testLoopRunsAndRemovesQueuedMessage() throws Exception {
        service.start();
        service.execute(message("work"));
        awaitRuns(1);
        assertEquals("work", ((Message) service.ran.get(0)).getDocumentId());
        // awaitRuns only waits for run itself; the sleep gives process time to call
        // MessageBroker.remove afterwards.
        Thread.sleep(500);
        assertNull(takeNext());
    }

    public void testAnswerGoesToTheReceiverService() throws Exception {
        final List forwarded = new ArrayList();
        // A proxy bound under the receiver id stands in for the next service. Its handler records
        // the first argument of every call, which for execute is the forwarded message.
        HimalayaClientFactory.rebind("NextService", (HimalayaClient) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] { HimalayaClient.class }, (proxy, method, args) -> {
                forwarded.add(args[0]);
                return null;
            }));
        // The tracking information names NextService as receiver, so process sends this answer to
        // HimalayaClientFactory.getClient("NextService").
        service.answer = new Message("next", Message.COMPLETED, new MessageTrackingInformation("me", "NextService"));
        service.start();
        service.execute(message("work"));
        awaitRuns(1);
        Thread.sleep(500);
        assertEquals(1, forwarded.size());
        assertEquals(service.answer, forwarded.get(0));
        assertNull(takeNext());
    }

    public void testFailureSuspendsQueueAndRecordsWhy() throws Exception {
        // The quotes must come back as &quot; in the recorded error, through
        // PropertyFileXmlWriter.escape in suspendFor.
        service.failure = new IllegalStateException("cannot process \"work\"");
        service.start();
        service.execute(message("work"));
        awaitRuns(1);
        Thread.sleep(1000);
        // Stopping before the resume below keeps the queue thread from taking the restored message
        // and failing again, so takeNext can still find it.
        service.stop();

        assertTrue(isSuspended());
        InputStream record = new PreferenceReservoir().find("suspendqueue", "failure.properties");
        String error = StreamHelper.toString(record);
        assertTrue(error, error.startsWith("<error class=\"java.lang.IllegalStateException\" message=\"cannot process &quot;work&quot;\""));
        MessageBroker.resume();
        // suspendFor restored the unit, so the message whose run failed is still queued.
        assertEquals("work", takeNext());
    }
}
