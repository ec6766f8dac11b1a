package com.milavel.himalaya.service.servlet;

import com.milavel.himalaya.service.message.MessageBroker;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resumes the queue and sends the browser back to the QueueManager page, answering GET and POST
 * as SuspendQueue does.
 */
public class UnsuspendQueue extends SuspendQueue {

    protected void doIt(final HttpServletRequest request,
        final HttpServletResponse response) throws ServletException,
        IOException {
        // The queue is resumed before the page goes out, so the QueueManager page loaded next
        // shows it running.
        MessageBroker.resume();
        PrintWriter webWriter = new PrintWriter(response.getOutputStream());
        // A refresh delay of 0 sends the browser on at once. The relative URL resolves against the
        // current servlet path.
        webWriter.write("<html><head><meta HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; URL=");
        webWriter.write("com.milavel.himalaya.service.servlet.QueueManager");
        webWriter.write("\"></head>");
        webWriter.write("<body></body></html>");
        // The writer is never closed here, so flush is what pushes the page into the response.
        webWriter.flush();
    }
}
