/*
 * Suspends the message broker for GET and POST alike, then records the suspension as an XML error
 * entry and sends the browser on to the queue manager. The entry has a null class, a fixed message
 * and the current time. It is stored under "suspendqueue"/"failure.properties" in a
 * PreferenceReservoir, replacing any existing entry and inserting one otherwise. The response is
 * an HTML page that redirects through a meta refresh.
 */
package com.milavel.himalaya.service.servlet;

import com.milavel.himalaya.service.message.MessageBroker;
import com.milavel.tugboat.PreferenceReservoir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that suspends the current message queue.
 *
 */
public class SuspendQueue extends HttpServlet {

    /**
     * Handles get requests.
     */
    protected void doGet(final HttpServletRequest request,
        final HttpServletResponse response) throws ServletException,
        IOException {
        // GET and POST share one code path, so both suspend the queue.
        this.doIt(request, response);
    }

    /**
     * Handles post requests
     */
    protected void doPost(final HttpServletRequest request,
        final HttpServletResponse response) throws ServletException,
        IOException {
        this.doIt(request, response);
    }

    /**
     * Suspends the queue, records the suspension as a failure entry and
     * redirects the client to the queue manager.
     */
    protected void doIt(final HttpServletRequest request,
        final HttpServletResponse response) throws ServletException,
        IOException {
        // The queue is suspended before the record is stored, so if storing throws, the queue
        // stays suspended and the exception propagates.
        MessageBroker.suspend();
        PreferenceReservoir failedRegistry = new PreferenceReservoir();
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("<error class=\"");
        strBuff.append("null");
        strBuff.append("\" message=\"");
        strBuff.append("Queue suspended intentionally.");
        strBuff.append("\" timestamp=\"");
        strBuff.append(new Date(System.currentTimeMillis()).toString());
        strBuff.append("\"/>");
        // getBytes uses the platform default charset.
        InputStream streamForUpdate =
        new ByteArrayInputStream(strBuff.toString().getBytes());
        // find serves only as an existence check, and the stream it returns is closed at once.
        InputStream existsStream = failedRegistry.find("suspendqueue","failure.properties");
        if(null != existsStream) {
            existsStream.close();
            // Exceptions from update propagate, but insert failures below are only printed, so the
            // redirect is still written after a failed insert.
            failedRegistry.update("suspendqueue","failure.properties"
                , streamForUpdate);
        } else {
            try {
                failedRegistry.insert("suspendqueue","failure.properties"
                    , streamForUpdate);
            } catch (Exception ignore) {ignore.printStackTrace();}
        }
        OutputStream out = response.getOutputStream();
        PrintWriter webWriter = new PrintWriter(out);
        // CONTENT "0; URL=..." asks the browser to load the QueueManager address immediately.
        webWriter.write("<html><head><meta HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; URL=");
        webWriter.write("com.milavel.himalaya.service.servlet.QueueManager");
        webWriter.write("\"></head>");
        webWriter.write("<body></body></html>");
        // The writer is never closed, so this flush is what sends the page.
        webWriter.flush();
        return;
    }

}
