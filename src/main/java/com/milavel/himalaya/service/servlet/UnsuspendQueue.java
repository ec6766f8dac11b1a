package com.milavel.himalaya.service.servlet;

import com.milavel.himalaya.service.message.MessageBroker;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resumes the queue and sends the browser back to the QueueManager page.
 */
public class UnsuspendQueue extends HttpServlet {

    protected void doGet(final HttpServletRequest request,
        final HttpServletResponse response) throws ServletException,
        IOException {
        this.doIt(request, response);
    }

    protected void doPost(final HttpServletRequest request,
        final HttpServletResponse response) throws ServletException,
        IOException {
        this.doIt(request, response);
    }

    protected void doIt(final HttpServletRequest request,
        final HttpServletResponse response) throws ServletException,
        IOException {
        MessageBroker.resume();
        PrintWriter webWriter = new PrintWriter(response.getOutputStream());
        webWriter.write("<html><head><meta HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; URL=");
        webWriter.write("com.milavel.himalaya.service.servlet.QueueManager");
        webWriter.write("\"></head>");
        webWriter.write("<body></body></html>");
        webWriter.flush();
    }
}
