/*
 * Runs the web app's servlets end to end. The server and its four contexts are built once and
 * shared through static fields, and every test first resumes the queue through UnsuspendQueue so
 * that a suspension left by an earlier test cannot hold messages back. Requests go through
 * HimalayaRipTideClient or the http helper, which requires status 200. Queue state is read
 * straight from DatabaseMessageStorage, and the workflow test reads the event log table over JDBC.
 * /Flaky holds an Execute that fails its first post.
 */
package com.milavel.himalaya.service;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.himalaya.client.HimalayaClient;
import com.milavel.himalaya.client.HimalayaRipTideClient;
import com.milavel.himalaya.service.message.DatabaseMessageStorage;
import com.milavel.himalaya.service.message.Message;
import com.milavel.himalaya.service.message.MessageTrackingInformation;
import com.milavel.himalaya.service.message.MessageXmlCodec;
import com.milavel.himalaya.service.servlet.Execute;
import com.milavel.tugboat.Tugboat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

import junit.framework.TestCase;

/**
 * Starts the web app from its web.xml in an embedded Jetty and uses each servlet through the
 * client and plain HTTP. Beside it, /NoBatch maps Execute only and /WorkflowService maps Execute
 * under a workflow service URL.
 */
public class ServiceWebAppTest extends TestCase {

    /**
     * Static, so the server starts once for all test methods; nothing here stops it.
     */
    private static Server server = null;
    private static String root = null;
    private static final String SERVLET = "com.milavel.himalaya.service.servlet.";

    protected void setUp() throws Exception {
        if (server == null) {
            // Port 0 lets the server pick a free port, which is read back into root after start.
            server = new Server(0);
            WebAppContext webApp = new WebAppContext("src/main/webapp", "/ExampleService");
            // With parent loader priority, the web app loads classes from the test classpath
            // first, so the servlets and this test share the same classes.
            webApp.setParentLoaderPriority(true);
            ServletContextHandler noBatch = new ServletContextHandler(null, "/NoBatch");
            // The mapping follows the /servlet/ plus full class name pattern that the http helper
            // and client build.
            noBatch.addServlet(Execute.class, "/servlet/" + SERVLET + "Execute");
            ServletContextHandler workflow = new ServletContextHandler(null, "/WorkflowService");
            workflow.addServlet(Execute.class, "/servlet/" + SERVLET + "Execute");
            ServletContextHandler flaky = new ServletContextHandler(null, "/Flaky");
            flaky.addServlet(new ServletHolder(new FailsOnce()), "/servlet/" + SERVLET + "Execute");
            server.setHandler(new HandlerList(webApp, noBatch, workflow, flaky));
            server.start();
            root = "http://localhost:" + server.getURI().getPort();
        }
        // Resumes the queue before every test, because several tests suspend it and the failure
        // path in HimalayaService does too.
        http("GET", "ExampleService", "UnsuspendQueue", null);
    }

    /** Execute that fails its first post. */
    static class FailsOnce extends Execute {
        /**
         * An instance field of the single servlet held by /Flaky. Only the first post to that
         * context in the whole run fails, and every later post goes through.
         */
        private boolean failed = false;

        public InputStream action(InputStream request) throws Exception {
            if (!failed) {
                failed = true;
                throw new IllegalStateException("first post fails");
            }
            return super.action(request);
        }
    }

    /**
     * Requests root/context/servlet/<full servlet class name>. For example, http("GET",
     * "ExampleService", "UnsuspendQueue", null) hits
     * /ExampleService/servlet/com.milavel.himalaya.service.servlet.UnsuspendQueue. The status
     * assert carries the servlet name, so a non-200 answer fails before the body is read.
     */
    private static String http(String method, String context, String servlet, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(root + "/" + context + "/servlet/" + SERVLET + servlet).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            // try-with-resources closes the request body before the response code is asked for.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes());
            }
        }
        assertEquals(servlet, 200, connection.getResponseCode());
        return StreamHelper.toString(connection.getInputStream());
    }

    private static HimalayaClient client(String context) throws Exception {
        // The client is given the context's servlet base URL ending in a slash.
        return new HimalayaRipTideClient(new URL(root + "/" + context + "/servlet/"));
    }

    private static Message message(String documentId) {
        return new Message(documentId, Message.NEW_DOCUMENT, new MessageTrackingInformation("test"));
    }

    /**
     * Posts a single message whose event id asks for suspend or resume; the first test shows the
     * answer is a received status.
     */
    private static String queueControl(int eventId) throws Exception {
        return http("POST", "ExampleService", "QueueControl",
            new MessageXmlCodec().encode(new Message("queue", eventId, new MessageTrackingInformation("test"))));
    }

    private static int queueLength() throws Exception {
        return new DatabaseMessageStorage().getQueueContents().size();
    }

    /**
     * Polls up to 100 times, 100 ms apart, which gives the queue thread about 10 s to run and
     * remove everything before the assert.
     */
    private static void awaitEmptyQueue() throws Exception {
        for (int i = 0; i < 100 && queueLength() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, queueLength());
    }

    public void testExecuteAndBatchAreQueuedThenProcessed() throws Exception {
        // With the queue suspended, the single message and the two-message batch stay queued long
        // enough to count all three. Resuming then lets ExampleService run and remove them.
        assertEquals("<service.response status=\"received\"/>", queueControl(Message.SUSPEND_QUEUE));
        HimalayaClient client = client("ExampleService");
        client.execute(message("one"));
        client.execute(Arrays.asList(new Message[] { message("two"), message("three") }));
        assertEquals(3, queueLength());

        queueControl(Message.RESUME_QUEUE);
        awaitEmptyQueue();
    }

    /**
     * A non-numeric eventId makes the posted batch fail on the server. The client still returns a
     * stream, and reading it raises an IOException starting with HTTP 500. Nothing is queued.
     */
    public void testFailedBatchReachesTheClientAsAnError() throws Exception {
        InputStream response = client("ExampleService").execute(
            new ByteArrayInputStream("<MessageSet><Message documentId=\"bad\" eventId=\"x\"/></MessageSet>".getBytes()));
        try {
            StreamHelper.toString(response);
            fail("expected exception");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("HTTP 500"));
        }
        assertEquals(0, queueLength());
    }

    /**
     * /NoBatch has no batch servlet, so the client posts each message separately and answers them
     * wrapped in Message.set, in the order posted.
     */
    public void testExecuteStreamFallsBackToOnePostPerMessage() throws Exception {
        MessageXmlCodec codec = new MessageXmlCodec();
        String one = codec.encode(message("first"));
        String two = codec.encode(message("second"));
        InputStream response = client("NoBatch").execute(new ByteArrayInputStream(("<MessageSet>" + one + two + "</MessageSet>").getBytes()));
        assertEquals("<Message.set>" + one + two + "</Message.set>", StreamHelper.toString(response));
        awaitEmptyQueue();
    }

    /**
     * The first post to /Flaky fails and the message is sent again, yet the answer holds it only
     * once and it is queued and processed.
     */
    public void testFallbackAnswersARetriedMessageOnce() throws Exception {
        String one = new MessageXmlCodec().encode(message("retried"));
        InputStream response = client("Flaky").execute(new ByteArrayInputStream(("<MessageSet>" + one + "</MessageSet>").getBytes()));
        assertEquals("<Message.set>" + one + "</Message.set>", StreamHelper.toString(response));
        awaitEmptyQueue();
    }

    /**
     * The read operations echo the request inside Document tags, and search adds a Documents
     * wrapper with opCount 1. add, checkIn and delete answer nothing this test reads, while a
     * plain POST to Add answers a success status.
     */
    public void testDataServlets() throws Exception {
        HimalayaClient client = client("ExampleService");
        String keys = "<KeyValueSet><keyValue contentType=\"java.lang.String\">doc</keyValue></KeyValueSet>";
        assertEquals("<Document>" + keys + "</Document>", StreamHelper.toString(client.get(new ByteArrayInputStream(keys.getBytes()))));
        assertEquals("<Document>" + keys + "</Document>", StreamHelper.toString(client.checkOut(new ByteArrayInputStream(keys.getBytes()))));
        assertEquals("<Document>" + keys + "</Document>", StreamHelper.toString(client.standardize(new ByteArrayInputStream(keys.getBytes()))));
        assertEquals("<Document>x</Document>", StreamHelper.toString(client.update(new ByteArrayInputStream("x".getBytes()))));
        assertEquals("<Documents opCount=\"1\"><Document>q</Document></Documents>", StreamHelper.toString(client.search(new ByteArrayInputStream("q".getBytes()))));
        client.add(new ByteArrayInputStream("<jobs/>".getBytes()));
        client.checkIn(new ByteArrayInputStream(keys.getBytes()));
        client.delete(new ByteArrayInputStream(keys.getBytes()));
        assertEquals("<service.response status=\"success\"/>", http("POST", "ExampleService", "Add", "<jobs/>"));
    }

    /**
     * With the queue suspended, the message is still queued when Cancel arrives. So the answer is
     * that message as MessageXmlCodec encodes it, and the queue ends empty.
     */
    public void testCancelAnswersTheQueuedMessages() throws Exception {
        queueControl(Message.SUSPEND_QUEUE);
        Message message = message("cancel-me");
        client("ExampleService").execute(message);
        String answer = http("POST", "ExampleService", "Cancel",
            "<KeyValueSet><keyValue contentType=\"java.lang.String\">cancel-me</keyValue></KeyValueSet>");
        assertEquals("<MessageSet>" + new MessageXmlCodec().encode(message) + "</MessageSet>", answer);
        assertEquals(0, queueLength());
    }

    /**
     * The QueueManager page must be text/html. SuspendQueue and UnsuspendQueue both answer with a
     * refresh to QueueManager, whose page switches between ACTIVE and SUSPENDED with the note for
     * an intentional suspension.
     */
    public void testQueueManagerSuspendAndUnsuspend() throws Exception {
        assertEquals("text/html", new URL(root + "/ExampleService/servlet/" + SERVLET + "QueueManager").openConnection().getContentType());
        assertTrue(http("GET", "ExampleService", "QueueManager", null).indexOf("ACTIVE") > 0);
        assertTrue(http("GET", "ExampleService", "SuspendQueue", null).indexOf("URL=" + SERVLET + "QueueManager") > 0);
        String page = http("GET", "ExampleService", "QueueManager", null);
        assertTrue(page, page.indexOf("SUSPENDED") > 0 && page.indexOf("Queue suspended intentionally.") > 0);
        assertTrue(http("GET", "ExampleService", "UnsuspendQueue", null).indexOf("URL=" + SERVLET + "QueueManager") > 0);
        assertTrue(http("GET", "ExampleService", "QueueManager", null).indexOf("ACTIVE") > 0);
    }

    /**
     * The report carries the service name and the property entries that PropertyFileXmlWriter
     * writes; one entry is checked by value.
     */
    public void testStatusCheck() throws Exception {
        String report = http("GET", "ExampleService", "StatusCheck", null);
        assertTrue(report, report.indexOf("<Name>ExampleService</Name>") > 0);
        assertTrue(report, report.indexOf("<property name=\"NEIGHBORHOOD_HISTORY_RESERVOIR\">com.milavel.himalaya.reservoir.EventLogReservoir</property>") > 0);
    }

    /**
     * After the queue drains, reads the document's htc.event_log row over JDBC, using connection
     * settings from the EventLogReservoir bundle. The stored event type is NEW_DOCUMENT's number
     * as text.
     */
    public void testWorkflowServiceClientWritesEventLog() throws Exception {
        client("WorkflowService").execute(message("history"));
        awaitEmptyQueue();
        ResourceBundle settings = Tugboat.getBundle("properties.EventLogReservoir");
        try (Connection connection = DriverManager.getConnection(settings.getString("url") + settings.getString("database"), settings.getString("user"), settings.getString("password"));
             PreparedStatement statement = connection.prepareStatement("select event_type from htc.event_log where document_id=?")) {
            statement.setString(1, "history");
            ResultSet rows = statement.executeQuery();
            assertTrue(rows.next());
            assertEquals(String.valueOf(Message.NEW_DOCUMENT), rows.getString(1));
        }
    }
}
